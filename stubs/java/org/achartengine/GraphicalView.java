/*
 * Stand-in for the AChartEngine chart renderer (org.achartengine), which is not rebuilt: it keeps
 * the series it is given and draws nothing. Written from the app's callers
 * (TemperatureGraphUtility, ChartUtility).
 */
package org.achartengine;

import org.achartengine.model.XYMultipleSeriesDataset;

import android.content.Context;
import android.view.View;

/**
 * A view holding the series of one chart.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;

	/**
	 * Draws nothing, whereas AChartEngine's view draws its chart.
	 */
	GraphicalView(Context context, XYMultipleSeriesDataset dataset) {
		super(context);
		mDataset = dataset;
	}

	public XYMultipleSeriesDataset getDataset() {
		return mDataset;
	}
}
