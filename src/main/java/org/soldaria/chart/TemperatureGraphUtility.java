/*
 * Builds an Android chart view of a sensor's readings from the last 24 hours. It reads the plots
 * from the local sensor database and closes the database before drawing. It then configures a
 * single-series time-chart renderer and hands a one-series dataset of the timestamps and values to
 * the chart factory, which labels the time axis as hours and minutes.
 */
package org.soldaria.chart;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.soldaria.R;
import org.soldaria.SensorDatabase;
import org.soldaria.Typefaces;
import org.soldaria.sensormonitoring.MonitoredSensorIdentity;
import org.soldaria.sensormonitoring.SensorPlots;

public class TemperatureGraphUtility {
    public static View create24hGraph(Context context, MonitoredSensorIdentity sensor) {
        SensorDatabase db = new SensorDatabase(context);
        // Expects at least one plot, because the first and last timestamps become the X axis
        // bounds below.
        SensorPlots plots = db.get24hPlots(sensor.getId(), sensor.getField());
        db.close();
        String label = context.getString(R.string.temperature);
        // The colour and point style arrays each hold one entry, matching the single series in the
        // dataset.
        XYMultipleSeriesRenderer renderer = ChartUtility.buildRenderer(context.getResources().getDisplayMetrics(),
                new int[] {  0xFF80FFFF  },
                new PointStyle[] {  PointStyle.POINT });
        // The Y range runs from the lowest value minus 5 to the highest value plus 5. For example,
        // values of 18.0 to 21.0 give 13.0 to 26.0.
        ChartUtility.setChartSettings(renderer, "", context.getString(R.string.time), label,
                plots.times.get(0).getTime(), plots.times.get(plots.lastIndex).getTime(),
                plots.getMinValue() - 5, plots.getMaxValue() + 5, Color.GRAY,
                Color.LTGRAY);
        renderer.setXLabels(5);
        renderer.setYLabels(10);
        renderer.setTextTypeface(Typefaces.getTypeface(context));
        renderer.setShowLegend(false);
        renderer.setApplyBackgroundColor(false);
        // Value labels are switched on for every series renderer the renderer holds, so each
        // plotted point shows its reading.
        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
            seriesRenderer.setDisplayChartValues(true);
        }
        return ChartFactory.getTimeChartView(context, ChartUtility.buildSingleDateDataset(label,
                plots.times, plots.values), renderer, "HH:mm");
    }
}
