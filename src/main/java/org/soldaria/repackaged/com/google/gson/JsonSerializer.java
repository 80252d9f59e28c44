/*
 * Contract for turning a T into a JsonElement, given its declared Type and a context for
 * serializing nested values.
 */
package org.soldaria.repackaged.com.google.gson;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {

  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);

}
