/*
 * An ImageView that keeps the coordinates of its latest touch event for later reads and notifies
 * one listener once its size is known. onSizeChanged sets a flag that is never cleared, so a
 * listener set after the first layout is called at once from setOnSizeAvailableListener instead of
 * waiting for another resize.
 */
package org.soldaria.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.soldaria.OnSizeAvailableListener;

public class PlanningView extends ImageView {

    private OnSizeAvailableListener mOnSizeAvailableListener;

    private boolean isSizeAvailable = false;

    private float mLastX;

    private float mLastY;

    public PlanningView(Context context) {
        super(context);
    }

    public PlanningView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlanningView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("soldaria.devel", String.format("onTouchEvent: %f %f", event.getX(), event.getY()));
        mLastX = event.getX();
        mLastY = event.getY();
        // The base class still handles every event; the stored point is that of the last event of
        // any action, such as down, move or up.
        return super.onTouchEvent(event);
    }

    public float getLastX() {
        return mLastX;
    }

    public float getLastY() {
        return mLastY;
    }

    public void setOnSizeAvailableListener(OnSizeAvailableListener onSizeAvailableListener) {
        mOnSizeAvailableListener = onSizeAvailableListener;
        if (isSizeAvailable) {
            // The listener fires here only if a size change has already happened; otherwise it
            // waits for onSizeChanged.
            mOnSizeAvailableListener.onSizeAvailable();
        }
    }

    public void removeOnSizeAvailableListener() {
        mOnSizeAvailableListener = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Because the flag stays set, removing and later re-adding a listener fires the new one
        // immediately.
        isSizeAvailable = true;

        if (mOnSizeAvailableListener != null) {
            mOnSizeAvailableListener.onSizeAvailable();
        }
    }

}
