package org.soldaria.repackaged.com.google.gson.internal;

import java.io.IOException;

import com.google.gson.stream.JsonReader;

public abstract class JsonReaderInternalAccess {
  /**
   * Mutable static hook that stays null until assigned, so callers depend on that assignment
   * happening first.
   */
  public static JsonReaderInternalAccess INSTANCE;

  /**
   * Changes the type of the current property name token to a string value.
   */
  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
