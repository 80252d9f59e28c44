/*
 * Stand-in for the AChartEngine chart renderer (org.achartengine), which is not rebuilt: it keeps
 * the data and settings it is given and draws plain lines. Written from the app's callers
 * (TemperatureGraphUtility, ChartUtility).
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Typeface;

/**
 * The settings of one chart and the renderers of its series, in the order of the dataset's series.
 */
public class XYMultipleSeriesRenderer {
	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	private String mChartTitle = "";
	private String mXTitle = "";
	private String mYTitle = "";
	private double mXMin;
	private double mXMax;
	private double mYMin;
	private double mYMax;
	private int mAxesColor;
	private int mLabelsColor;
	private float mLabelsTextSize = 10;
	private int mXLabels;
	private int mYLabels;
	private Typeface mTextTypeface;
	private boolean mShowLegend = true;
	private boolean mApplyBackgroundColor;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public void setChartTitle(String title) {
		mChartTitle = title;
	}

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public void setXAxisMin(double min) {
		mXMin = min;
	}

	public double getXAxisMin() {
		return mXMin;
	}

	public void setXAxisMax(double max) {
		mXMax = max;
	}

	public double getXAxisMax() {
		return mXMax;
	}

	public void setYAxisMin(double min) {
		mYMin = min;
	}

	public double getYAxisMin() {
		return mYMin;
	}

	public void setYAxisMax(double max) {
		mYMax = max;
	}

	public double getYAxisMax() {
		return mYMax;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public int getAxesColor() {
		return mAxesColor;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public void setLabelsTextSize(float textSize) {
		mLabelsTextSize = textSize;
	}

	public void setXLabels(int xLabels) {
		mXLabels = xLabels;
	}

	public void setYLabels(int yLabels) {
		mYLabels = yLabels;
	}

	public void setTextTypeface(Typeface typeface) {
		mTextTypeface = typeface;
	}

	public void setShowLegend(boolean showLegend) {
		mShowLegend = showLegend;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}
}
