/*
 * Replacement for the DragArea drag-and-drop library (com.belveza.dragarea), which no registry
 * serves. Written from the app's caller (ImageFragment).
 */
package com.belveza.dragarea;

import android.view.View;

/**
 * Receives the drag events of one target view registered with DragArea.addDragListener.
 */
public interface OnDragListener {
	void onDrag(View target, DragEvent event);
}
