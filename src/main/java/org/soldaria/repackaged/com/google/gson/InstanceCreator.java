/*
 * Contract for producing an instance of T when asked for a given reflective Type.
 */
package org.soldaria.repackaged.com.google.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {

  public T createInstance(Type type);

}
