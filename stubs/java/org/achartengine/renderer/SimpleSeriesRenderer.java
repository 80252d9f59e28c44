/*
 * Stand-in for the AChartEngine chart renderer (org.achartengine), which is not rebuilt: it keeps
 * the data and settings it is given and draws plain lines. Written from the app's callers
 * (TemperatureGraphUtility, ChartUtility).
 */
package org.achartengine.renderer;

/**
 * How one series is drawn.
 */
public class SimpleSeriesRenderer {
	private int mColor;
	private boolean mDisplayChartValues;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setDisplayChartValues(boolean display) {
		mDisplayChartValues = display;
	}
}
