/*
 * Sizes the drag shadow to the drawable's intrinsic size and draws the drawable as the shadow. The
 * touch point given at construction is passed on unchanged.
 */
package org.soldaria.dragndrop;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.belveza.dragarea.DragArea;

/**
 * Drag shadow that draws the given drawable, at its own size, instead of a picture of the dragged
 * view. The touch point is where the finger holds the shadow.
 */
public class DrawableDragShadowBuilder extends DragArea.DragShadowBuilder {
	private final Drawable mShadow;
	private final Point mTouchPoint;

	public DrawableDragShadowBuilder(View view, Drawable shadow, Point touchPoint) {
		super(view);
		mShadow = shadow;
		mTouchPoint = touchPoint;
	}

	@Override
	public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
		int width = mShadow.getIntrinsicWidth();
		int height = mShadow.getIntrinsicHeight();
		// The bounds must be set here because onDrawShadow draws within them. A drawable with no
		// intrinsic size reports -1 for both width and height.
		mShadow.setBounds(0, 0, width, height);
		shadowSize.set(width, height);
		// The values are copied into the framework's Point, since this callback reports through
		// its out-parameters.
		shadowTouchPoint.set(mTouchPoint.x, mTouchPoint.y);
	}

	@Override
	public void onDrawShadow(Canvas canvas) {
		mShadow.draw(canvas);
	}
}
