/*
 * Field annotation kept at runtime so reflection can read its required string value, which gives
 * the field's name in serialized form.
 */
package org.soldaria.repackaged.com.google.gson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SerializedName {

  public String value();

}
