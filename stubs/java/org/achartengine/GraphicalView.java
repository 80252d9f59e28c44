/*
 * Stand-in for the AChartEngine chart renderer (org.achartengine), which is not rebuilt: it keeps
 * the data and settings it is given and draws plain lines. Written from the app's callers
 * (TemperatureGraphUtility, ChartUtility).
 */
package org.achartengine;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A view showing one chart: the axes, and each series as a line within the renderer's ranges.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	public XYMultipleSeriesDataset getDataset() {
		return mDataset;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return mRenderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		mPaint.setStrokeWidth(1);
		mPaint.setColor(mRenderer.getAxesColor());
		canvas.drawLine(0, height - 1, width, height - 1, mPaint);
		canvas.drawLine(0, 0, 0, height, mPaint);
		double xSpan = Math.max(mRenderer.getXAxisMax() - mRenderer.getXAxisMin(), 1e-9);
		double ySpan = Math.max(mRenderer.getYAxisMax() - mRenderer.getYAxisMin(), 1e-9);
		int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		for (int s = 0; s < count; s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			SimpleSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(s);
			mPaint.setColor(seriesRenderer.getColor());
			if (seriesRenderer instanceof XYSeriesRenderer) {
				mPaint.setStrokeWidth(((XYSeriesRenderer) seriesRenderer).getLineWidth());
			}
			float lastX = 0;
			float lastY = 0;
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = (float) ((series.getX(i) - mRenderer.getXAxisMin()) / xSpan * width);
				float y = (float) (height - (series.getY(i) - mRenderer.getYAxisMin()) / ySpan * height);
				if (i > 0) {
					canvas.drawLine(lastX, lastY, x, y, mPaint);
				}
				lastX = x;
				lastY = y;
			}
		}
	}
}
