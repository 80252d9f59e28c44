/*
 * Stand-in for the AChartEngine chart renderer (org.achartengine), which is not rebuilt: it keeps
 * the data and settings it is given and draws plain lines. Written from the app's callers
 * (TemperatureGraphUtility, ChartUtility).
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * How one XY series is drawn: its colour, line width and point style.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private PointStyle mPointStyle = PointStyle.POINT;
	private float mLineWidth = 1;

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}

	public float getLineWidth() {
		return mLineWidth;
	}
}
