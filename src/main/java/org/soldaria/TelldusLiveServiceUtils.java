/*
 * Declares a class with no fields or methods.
 */
package org.soldaria;

public class TelldusLiveServiceUtils {

}
