/*
 * Contract mapping a reflected Java field to the name string used in its place.
 */
package org.soldaria.repackaged.com.google.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {

  public String translateName(Field f);

}
