/*
 * Stand-in for the AChartEngine chart renderer (org.achartengine), which is not rebuilt: it keeps
 * the series it is given and draws nothing. Written from the app's callers
 * (TemperatureGraphUtility, ChartUtility).
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The series of one chart, in order.
 */
public class XYMultipleSeriesDataset {
	private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

	public void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public int getSeriesCount() {
		return mSeries.size();
	}

	public XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
