/*
 * Immutable holder of two public final values, read directly as first and second.
 */
package org.soldaria;

/**
 * Two values held together. Either may be null.
 */
public class Pair<F, S> {

	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
