/*
 * Stand-in for the AChartEngine chart renderer (org.achartengine), which is not rebuilt: it keeps
 * the series it is given and draws nothing. Written from the app's callers
 * (TemperatureGraphUtility, ChartUtility).
 */
package org.achartengine.model;

import java.util.Date;

/**
 * A series whose x values are dates, kept as milliseconds.
 */
public class TimeSeries extends XYSeries {

	public TimeSeries(String title) {
		super(title);
	}

	public void add(Date x, double y) {
		add(x.getTime(), y);
	}
}
