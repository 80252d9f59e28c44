/*
 * Stand-in for the AChartEngine chart renderer (org.achartengine), which is not rebuilt: it keeps
 * the series it is given and draws nothing. Written from the app's callers
 * (TemperatureGraphUtility, ChartUtility).
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * How one XY series is drawn: its colour, line width and point style.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

	/**
	 * Both setters keep nothing, whereas AChartEngine stores the values.
	 */
	public void setPointStyle(PointStyle style) {
	}

	public void setLineWidth(float lineWidth) {
	}
}
