/*
 * Declares METHODS, a public int array that holds no entries.
 */
package org.soldaria.nfc;

public class PayloadMapper {
	
	public static final int[] METHODS = new int[] {
	};
	
}
