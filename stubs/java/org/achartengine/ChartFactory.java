/*
 * Stand-in for the AChartEngine chart renderer (org.achartengine), which is not rebuilt: it keeps
 * the series it is given and draws nothing. Written from the app's callers
 * (TemperatureGraphUtility, ChartUtility).
 */
package org.achartengine;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import android.content.Context;

/**
 * Creates chart views.
 */
public class ChartFactory {

	private ChartFactory() {
	}

	/**
	 * A chart whose x values are times in milliseconds; format is the pattern of the x labels,
	 * which this stand-in does not draw.
	 */
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		// Checks nothing, whereas AChartEngine rejects a null dataset or renderer, or series
		// counts that differ.
		return new GraphicalView(context, dataset);
	}
}
