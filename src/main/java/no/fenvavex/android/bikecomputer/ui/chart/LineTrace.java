/*
 * Draws a trace as an antialiased line with a translucent fill down to the bottom of the plot.
 * Each frame it picks the data inside the visible X window by binary search. When there are more
 * points than about one per three pixels, it downsamples them into reusable buffers. It then
 * rebuilds two reused paths.
 */
package no.fenvavex.android.bikecomputer.ui.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import ds.system.math.MathTools;

public class LineTrace extends ChartView.Trace {

	public Paint mLinePaint = new Paint();
	public Paint mFillPaint = new Paint();
	private final Path mLinePath = new Path();
	private final Path mFillPath = new Path();
	private int mMaxSamples;
	private float[] mBufferX;
	private float[] mBufferY;
	
	
	public LineTrace(ChartView chartView) {
		super(chartView);
		mLinePaint.setColor(0xFF66CBE6);
		mLinePaint.setAntiAlias(true);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(1.5f * mChartView.mDisplayDensity);
		mFillPaint.setColor(0x3066CBE6);
	}
	
	
	/**
	 * Example: a 900 px plot allows 297 samples. The buffers only ever grow, so they are reused
	 * across frames and sizes.
	 */
	private void initSampleBuffer(float width) {
		mMaxSamples = Math.round(0.33f * width);
		
		if (mBufferX == null || mBufferX.length < mMaxSamples) {
			mBufferX = new float[mMaxSamples];
		}
		
		if (mBufferY == null || mBufferY.length < mMaxSamples) {
			mBufferY = new float[mMaxSamples];
		}
	}
	
	
	@Override
	protected void drawTrace(Canvas canvas, float width, float height) {
		initSampleBuffer(width);
		
		float dValueX = mAxisX.mStats.mMaxValue - mAxisX.mStats.mMinValue;
		float viewMinValueX = mAxisX.mStats.mMinValue + mChartView.mViewMinRelativeX * dValueX;
		float viewMaxValueX = mAxisX.mStats.mMinValue + mChartView.mViewMaxRelativeX * dValueX;
		float dValueY = mAxisY.mStats.mMaxValue - mAxisY.mStats.mMinValue;
		float viewMinValueY = mAxisY.mStats.mMinValue + mChartView.mViewMinRelativeY * dValueY;
		float viewMaxValueY = mAxisY.mStats.mMinValue + mChartView.mViewMaxRelativeY * dValueY;
		float scaleX = width / (viewMaxValueX - viewMinValueX);
		float scaleY = height / (viewMaxValueY - viewMinValueY);
		// One point before and up to two after the visible range are kept so the line runs past
		// the plot edges and is clipped there. Example: x values 0..99 with a 10..20 window give
		// indices 10 to 22.
		int i0 = Math.max(0, findNearestIndexByValueX(viewMinValueX) - 1);
		int i1 = Math.min(mDataX.length, findNearestIndexByValueX(viewMaxValueX) + 2);
		float[] xBuffer = mDataX;
		float[] yBuffer = mDataY;
		
		if (i1 - i0 > mMaxSamples) {
			// The downsampled arrays are indexed from 0, so the range is reset to match them.
			xBuffer = MathTools.downsample(mDataX, i0, i1 - i0, mBufferX, 0, mMaxSamples);
			yBuffer = MathTools.downsample(mDataY, i0, i1 - i0, mBufferY, 0, mMaxSamples);
			i0 = 0;
			i1 = mMaxSamples;
		}
		
		// Force the x values to be non-decreasing
		float minValue = -1;
		// When no downsampling happened, xBuffer is mDataX itself, so this loop writes into the
		// trace's own data.
		for (int i = 0; i < xBuffer.length; i++) {
			float value = xBuffer[i];
			if (value < minValue) {
				xBuffer[i] = minValue;
			} else {
				minValue = value;
			}
		}
		
		mLinePath.rewind();
		mFillPath.rewind();
		
		float x = 0;
		for (int i = i0; i < i1; i++) {
			x = scaleX * (xBuffer[i] - viewMinValueX);
			float y = height - scaleY * (yBuffer[i] - viewMinValueY);
			// The first point is drawn at x 0 instead of its own x. The fill starts at the
			// bottom-left corner so it forms a closed area under the line.
			if (i == i0) {
				mFillPath.moveTo(0, height);
				mFillPath.lineTo(0, y);
				mLinePath.moveTo(0, y);
			}
			mLinePath.lineTo(x, y);
			mFillPath.lineTo(x, y);
		}
		// Drops the fill back to the bottom at the last x, closing the area under the line.
		mFillPath.lineTo(x, height);
		
		// The fill is drawn first so the line stays visible on top of it.
		canvas.drawPath(mFillPath, mFillPaint);
		canvas.drawPath(mLinePath, mLinePaint);
	}
}
