/*
 * Replacement for the DragArea drag-and-drop library (com.belveza.dragarea), which no registry
 * serves. Written from the app's caller (ImageFragment).
 */
package com.belveza.dragarea;

import android.os.Bundle;

/**
 * One step of a drag in a DragArea. The actions have the numbers of android.view.DragEvent; x and
 * y are the finger's position in DragArea coordinates.
 */
public class DragEvent {
	public static final int ACTION_DRAG_STARTED = 1;
	public static final int ACTION_DROP = 3;
	public static final int ACTION_DRAG_ENDED = 4;
	public static final int ACTION_DRAG_ENTERED = 5;
	public static final int ACTION_DRAG_EXITED = 6;

	private final int action;
	private final Bundle bundle;
	private final int x;
	private final int y;

	DragEvent(int action, Bundle bundle, int x, int y) {
		this.action = action;
		this.bundle = bundle;
		this.x = x;
		this.y = y;
	}

	public int getAction() {
		return action;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
