/*
 * Declares one callback, onRedraw, with no arguments or result.
 */
package org.soldaria;

public interface FragmentRedrawable {
	public void onRedraw();
}
