/*
 * Stand-in for the AChartEngine chart renderer (org.achartengine), which is not rebuilt: it keeps
 * the data and settings it is given and draws plain lines. Written from the app's callers
 * (TemperatureGraphUtility, ChartUtility).
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled series of (x, y) points.
 */
public class XYSeries {
	private final String mTitle;
	private final List<double[]> mPoints = new ArrayList<double[]>();

	public XYSeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public int getItemCount() {
		return mPoints.size();
	}

	public double getX(int index) {
		return mPoints.get(index)[0];
	}

	public double getY(int index) {
		return mPoints.get(index)[1];
	}
}
