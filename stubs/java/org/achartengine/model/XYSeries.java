/*
 * Stand-in for the AChartEngine chart renderer (org.achartengine), which is not rebuilt: it keeps
 * the series it is given and draws nothing. Written from the app's callers
 * (TemperatureGraphUtility, ChartUtility).
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled series of (x, y) points.
 */
public class XYSeries {
	private final List<double[]> mPoints = new ArrayList<double[]>();

	/**
	 * Drops the title, which AChartEngine keeps for getTitle.
	 */
	public XYSeries(String title) {
	}

	public void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public int getItemCount() {
		return mPoints.size();
	}
}
