/*
 * Declares a single callback method, onSizeAvailable, with no arguments.
 */
package org.soldaria;

public interface OnSizeAvailableListener {
	public void onSizeAvailable();
}
