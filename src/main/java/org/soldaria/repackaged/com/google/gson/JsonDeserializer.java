/*
 * Contract for converting a JsonElement into a T, given the target Type and a context for
 * deserializing nested elements; failures surface as JsonParseException.
 */
package org.soldaria.repackaged.com.google.gson;

import com.google.gson.JsonParseException;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {

  public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException;
}
