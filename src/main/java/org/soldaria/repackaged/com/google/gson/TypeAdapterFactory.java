/*
 * Contract that takes a Gson instance and a TypeToken and returns a TypeAdapter for that token's
 * type.
 */
package org.soldaria.repackaged.com.google.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
