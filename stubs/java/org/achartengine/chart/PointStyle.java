/*
 * Stand-in for the AChartEngine chart renderer (org.achartengine), which is not rebuilt: it keeps
 * the series it is given and draws nothing. Written from the app's callers
 * (TemperatureGraphUtility, ChartUtility).
 */
package org.achartengine.chart;

/**
 * How the points of a series are marked.
 */
public enum PointStyle {
	/**
	 * Has only POINT, whereas AChartEngine also has X, CIRCLE, TRIANGLE, SQUARE and DIAMOND.
	 */
	POINT
}
