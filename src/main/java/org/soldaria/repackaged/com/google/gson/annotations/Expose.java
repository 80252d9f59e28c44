/*
 * Field annotation kept at runtime so it can be read by reflection; its serialize and deserialize
 * flags both default to true, so a bare annotation enables both directions.
 */
package org.soldaria.repackaged.com.google.gson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Expose {

  public boolean serialize() default true;

  public boolean deserialize() default true;

}
