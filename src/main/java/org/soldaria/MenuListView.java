/*
 * Forwards every scroll-position change of the list to at most one listener, after ListView has
 * handled the change itself.
 */
package org.soldaria;

import android.content.Context;
import android.widget.ListView;

/**
 * A ListView that reports its scrolling, so the menu drawer can redraw its active-row indicator.
 */
public class MenuListView extends ListView {

	public interface OnScrollChangedListener {
		void onScrollChanged();
	}

	/**
	 * Setting another listener replaces this one, and null turns reporting off.
	 */
	private OnScrollChangedListener mOnScrollChangedListener;

	public MenuListView(Context context) {
		super(context);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		mOnScrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// super runs first so the listener sees the list's new scroll offsets.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedListener != null) {
			mOnScrollChangedListener.onScrollChanged();
		}
	}
}
