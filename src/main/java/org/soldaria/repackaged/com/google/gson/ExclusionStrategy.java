/*
 * Contract with two yes-or-no checks: one for skipping a field, described by its FieldAttributes,
 * and one for skipping a whole class.
 */
package org.soldaria.repackaged.com.google.gson;

import com.google.gson.FieldAttributes;

public interface ExclusionStrategy {

  public boolean shouldSkipField(FieldAttributes f);

  public boolean shouldSkipClass(Class<?> clazz);

}
