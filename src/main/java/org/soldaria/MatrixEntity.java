/*
 * Defines what the two-column grid needs from each item: a layout id chosen from shared
 * preferences (0 meaning none), a type id and id that together identify it for removal, binding
 * into a given view, long-click wiring, a query time and a display name.
 */
package org.soldaria;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import org.soldaria.activities.ProgressViewer;

public interface MatrixEntity {

	public int getItemLayoutId(SharedPreferences sharedPref);
	public int getItemTypeId();
	public Integer getId();
	public void setView(Activity context, SharedPreferences sharedPref, ProgressViewer progressViewer, View v);
	public void setView(Activity context, SharedPreferences sharedPref, ProgressViewer progressViewer, View v, View.OnLongClickListener longClickListener);
	public void setLongClickListener(SharedPreferences sharedPref, View.OnLongClickListener longClickListener, View view);
	public void removeLongClickListener(SharedPreferences sharedPref, View view);
	public long getQueryTime();
	public String getName();

}
