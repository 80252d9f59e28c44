package org.soldaria.repackaged.com.google.gson.stream;

/**
 * A structure, name or value type in a JSON-encoded string.
 */
public enum JsonToken {
  BEGIN_ARRAY,
  END_ARRAY,
  BEGIN_OBJECT,
  END_OBJECT,
  NAME,
  STRING,
  NUMBER,
  BOOLEAN,
  NULL,
  /**
   * END_DOCUMENT means the input is exhausted, unlike NULL, which is a literal JSON null.
   */
  END_DOCUMENT,
}
