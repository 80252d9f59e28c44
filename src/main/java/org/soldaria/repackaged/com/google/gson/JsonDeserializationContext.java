/*
 * Context handed to deserializers so they can turn a nested JsonElement into a value of a
 * requested Type, throwing JsonParseException on failure.
 */
package org.soldaria.repackaged.com.google.gson;

import com.google.gson.JsonParseException;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {

  public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;

}
