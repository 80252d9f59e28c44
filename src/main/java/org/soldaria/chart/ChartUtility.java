/*
 * Turns stored sensor history into AChartEngine time charts. createGraph loads one sensor field's
 * plots from SensorDatabase and hands a non-empty 24-hour history to TemperatureGraphUtility.
 * Otherwise it builds the chart itself: buildRenderer gives the series styles, setChartSettings
 * sets the axes, and buildSingleDateDataset fills the series from the loaded times and values.
 */
package org.soldaria.chart;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.soldaria.R;
import org.soldaria.SensorDatabase;
import org.soldaria.sensormonitoring.MonitoredSensorIdentity;
import org.soldaria.sensormonitoring.SensorPlots;
import org.soldaria.sensormonitoring.SensorRangePlots;

/**
 * Builds the sensor history charts.
 */
public class ChartUtility {

    /**
     * One series renderer per colour and point style, with sizes scaled by the screen density.
     */
    public static XYMultipleSeriesRenderer buildRenderer(DisplayMetrics metrics, int[] colors, PointStyle[] styles) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        // The label size follows the user's font scale: a scaledDensity of 2 gives 24 pixels.
        renderer.setLabelsTextSize(12 * metrics.scaledDensity);
        // styles needs at least as many entries as colors; colour i is paired with style i, and
        // one series renderer is added per colour.
        for (int i = 0; i < colors.length; i++) {
            XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
            seriesRenderer.setColor(colors[i]);
            seriesRenderer.setPointStyle(styles[i]);
            // 2 dp in pixels: a density of 1.5 gives a line width of 3.
            seriesRenderer.setLineWidth(2 * metrics.density);
            renderer.addSeriesRenderer(seriesRenderer);
        }
        return renderer;
    }

    public static void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
            String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor,
            int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
    }

    public static XYMultipleSeriesDataset buildSingleDateDataset(String title, List<Date> times, List<Double> values) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        TimeSeries series = new TimeSeries(title);
        // Times and values are paired by index, so values must be at least as long as times; extra
        // values are ignored. An empty times list gives one empty series.
        for (int i = 0; i < times.size(); i++) {
            series.add(times.get(i), values.get(i));
        }
        dataset.addSeries(series);
        return dataset;
    }

    /**
     * The chart of one sensor field: graph type 1 is the last 24 hours, 2 the last month and 3
     * the daily minimum and maximum of the last ten days. A field without history gives an empty
     * chart.
     */
    public static View createGraph(Context ctx, int graphType, MonitoredSensorIdentity id) {
        SensorDatabase db = new SensorDatabase(ctx);
        // Any graphType other than 2 or 3 loads the 24-hour plots.
        SensorPlots plots;
        if (graphType == 2) {
            plots = db.get1mPlots(id.getId(), id.getField());
        } else if (graphType == 3) {
            plots = db.get10dRangePlots(id.getId(), id.getField());
        } else {
            plots = db.get24hPlots(id.getId(), id.getField());
        }
        // The database is closed before any chart is built; everything below uses only the loaded
        // plots.
        db.close();
        // Only type 1 with data leaves here. An empty 24-hour history falls through to the generic
        // chart below, with both x bounds at 0 and "HH:mm" labels.
        if (graphType == 1 && plots.size > 0) {
            return TemperatureGraphUtility.create24hGraph(ctx, id);
        }

        String label = ctx.getString(R.string.temperature);
        // Range plots carry a second list of values, drawn as a second series in the second
        // colour.
        boolean isRange = plots instanceof SensorRangePlots;
        XYMultipleSeriesRenderer renderer = isRange
                ? buildRenderer(ctx.getResources().getDisplayMetrics(), new int[] { 0xFF80FFFF, 0xFFFF8080 },
                        new PointStyle[] { PointStyle.POINT, PointStyle.POINT })
                : buildRenderer(ctx.getResources().getDisplayMetrics(), new int[] { 0xFF80FFFF },
                        new PointStyle[] { PointStyle.POINT });
        // With no points both x bounds are 0; otherwise the first and last stored times, in
        // milliseconds, bound the axis.
        double xMin = plots.size > 0 ? plots.times.get(0).getTime() : 0;
        double xMax = plots.size > 0 ? plots.times.get(plots.lastIndex).getTime() : 0;
        // The y axis gets a margin of 5 on each side: a minimum of 12 and a maximum of 20 give an
        // axis from 7 to 25.
        setChartSettings(renderer, "", ctx.getString(R.string.time), label, xMin, xMax,
                plots.getMinValue() - 5, plots.getMaxValue() + 5, Color.GRAY, Color.LTGRAY);
        XYMultipleSeriesDataset dataset = buildSingleDateDataset(label, plots.times, plots.values);
        if (isRange) {
            // The second series comes from a temporary dataset built on the same times; only its
            // first series is kept.
            dataset.addSeries(buildSingleDateDataset(label, plots.times,
                    ((SensorRangePlots) plots).secondValues).getSeriesAt(0));
        }
        // Type 1 labels hours and minutes; every other type labels day and month.
        return ChartFactory.getTimeChartView(ctx, dataset, renderer, graphType == 1 ? "HH:mm" : "dd/MM");
    }
}
