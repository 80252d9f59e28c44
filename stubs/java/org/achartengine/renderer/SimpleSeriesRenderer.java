/*
 * Stand-in for the AChartEngine chart renderer (org.achartengine), which is not rebuilt: it keeps
 * the series it is given and draws nothing. Written from the app's callers
 * (TemperatureGraphUtility, ChartUtility).
 */
package org.achartengine.renderer;

/**
 * How one series is drawn.
 */
public class SimpleSeriesRenderer {

	/**
	 * Both setters keep nothing, whereas AChartEngine stores the values.
	 */
	public void setColor(int color) {
	}

	public void setDisplayChartValues(boolean display) {
	}
}
