/*
 * Replacement for the DragArea drag-and-drop library (com.belveza.dragarea), which no registry
 * serves. Written from the app's caller (ImageFragment).
 */
package com.belveza.dragarea;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * A FrameLayout in which child views are dragged and dropped on registered target views. A drag
 * started by startDrag follows the finger until it is lifted: the shadow is drawn at the finger,
 * and the targets' listeners get the started, entered, exited, drop and ended events.
 */
public class DragArea extends FrameLayout {

	/**
	 * Gives the size and touch point of a drag shadow and draws it. The canvas handed to
	 * onDrawShadow has its origin at the shadow's top-left corner.
	 */
	public static abstract class DragShadowBuilder {
		private final View view;

		public DragShadowBuilder(View view) {
			this.view = view;
		}

		public final View getView() {
			return view;
		}

		public abstract void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint);

		public abstract void onDrawShadow(Canvas canvas);
	}

	private final List<View> targets = new ArrayList<View>();
	// OnDragListener is named in full: View.OnDragListener, inherited, would hide it.
	private final List<com.belveza.dragarea.OnDragListener> listeners = new ArrayList<com.belveza.dragarea.OnDragListener>();

	private boolean dragging;
	private Bundle dragData;
	private DragShadowBuilder shadowBuilder;
	private final Point shadowSize = new Point();
	private final Point shadowTouchPoint = new Point();
	private int dragX;
	private int dragY;
	private View currentTarget;

	public DragArea(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addDragListener(View target, com.belveza.dragarea.OnDragListener listener) {
		targets.add(target);
		listeners.add(listener);
	}

	/**
	 * Starts a drag carrying data; it runs until the current touch ends.
	 */
	public void startDrag(Bundle data, DragShadowBuilder shadow) {
		dragging = true;
		dragData = data;
		shadowBuilder = shadow;
		currentTarget = null;
		shadow.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
		for (int i = 0; i < targets.size(); i++) {
			listeners.get(i).onDrag(targets.get(i), new DragEvent(DragEvent.ACTION_DRAG_STARTED, dragData, dragX, dragY));
		}
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (dragging) {
			// The event that is taken from a child here does not reach onTouchEvent.
			handleDrag(event);
			return true;
		}
		trackFinger(event);
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dragging) {
			handleDrag(event);
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void handleDrag(MotionEvent event) {
		trackFinger(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			updateTarget();
			break;
		case MotionEvent.ACTION_UP:
			updateTarget();
			if (currentTarget != null) {
				dispatch(currentTarget, DragEvent.ACTION_DROP);
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		default:
			break;
		}
	}

	private void trackFinger(MotionEvent event) {
		dragX = (int) event.getX();
		dragY = (int) event.getY();
		if (dragging) {
			invalidate();
		}
	}

	private void updateTarget() {
		View target = findTarget(dragX, dragY);
		if (target != currentTarget) {
			if (currentTarget != null) {
				dispatch(currentTarget, DragEvent.ACTION_DRAG_EXITED);
			}
			currentTarget = target;
			if (target != null) {
				dispatch(target, DragEvent.ACTION_DRAG_ENTERED);
			}
		}
	}

	private void endDrag() {
		dragging = false;
		currentTarget = null;
		for (int i = 0; i < targets.size(); i++) {
			listeners.get(i).onDrag(targets.get(i), new DragEvent(DragEvent.ACTION_DRAG_ENDED, dragData, dragX, dragY));
		}
		dragData = null;
		shadowBuilder = null;
		invalidate();
	}

	private void dispatch(View target, int action) {
		int index = targets.indexOf(target);
		listeners.get(index).onDrag(target, new DragEvent(action, dragData, dragX, dragY));
	}

	/**
	 * The shown target under the point that is drawn on top: the one in the highest child of this
	 * area, and of two in the same child the one registered last.
	 */
	private View findTarget(int x, int y) {
		View found = null;
		int foundLayer = -1;
		Rect bounds = new Rect();
		for (View target : targets) {
			if (!target.isShown()) {
				continue;
			}
			bounds.set(0, 0, target.getWidth(), target.getHeight());
			offsetDescendantRectToMyCoords(target, bounds);
			int layer = indexOfChild(childContaining(target));
			if (bounds.contains(x, y) && layer >= foundLayer) {
				found = target;
				foundLayer = layer;
			}
		}
		return found;
	}

	private View childContaining(View descendant) {
		View view = descendant;
		ViewParent parent = view.getParent();
		while (parent != this && parent instanceof View) {
			view = (View) parent;
			parent = view.getParent();
		}
		return view;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragging && shadowBuilder != null) {
			int save = canvas.save();
			canvas.translate(dragX - shadowTouchPoint.x, dragY - shadowTouchPoint.y);
			canvas.clipRect(0, 0, shadowSize.x, shadowSize.y);
			shadowBuilder.onDrawShadow(canvas);
			canvas.restoreToCount(save);
		}
	}
}
