/*
 * Context letting a serializer turn nested objects into JsonElement trees, either with or without
 * an explicit source Type.
 */
package org.soldaria.repackaged.com.google.gson;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public interface JsonSerializationContext {

  public JsonElement serialize(Object src);

  public JsonElement serialize(Object src, Type typeOfSrc);

}
