/*
 * Contract for a no-argument factory whose construct call returns a T.
 */
package org.soldaria.repackaged.com.google.gson.internal;

public interface ObjectConstructor<T> {
  public T construct();
}
