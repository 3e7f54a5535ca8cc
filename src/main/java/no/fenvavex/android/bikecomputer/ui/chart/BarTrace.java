/*
 * Draws each data point in the visible X window as a bar, rising from the bottom of the chart to
 * the point's Y value. Each bar is a translucent fill with an outline drawn over it, and can
 * optionally carry its value as text above it. Values are mapped to pixels through the visible
 * windows of mAxisX and mAxisY. The loop is limited to indices near the visible range using
 * findNearestIndexByValueX. When mColor is set, its per-point colours overwrite the paints, and
 * text formatting is taken from the Y axis.
 */
package no.fenvavex.android.bikecomputer.ui.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draw a trace as a bar chart.
 */
public class BarTrace extends ChartView.Trace {

    /** Paint used to draw the lines. */
    public Paint mLinePaint;

    /** Paint used to fill the bars. */
    public Paint mFillPaint;

    /** Paint used to draw the text above the bar. */
    public Paint mTextPaint;

    /** Display the value as text above the bars. */
    public boolean mShowValueAsText;

    /** Reusable bounds for text measuring. */
    private final Rect mTempBounds = new Rect();

    /**
     * Constructor.
     */
    public BarTrace(ChartView chartView) {
        super(chartView);
        mLinePaint = new Paint();
        mLinePaint.setColor(0xff66cbe6);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(mChartView.mDisplayDensity * 1f);
        mFillPaint = new Paint();
        mFillPaint.setColor(0x3066cbe6);
        mTextPaint = new Paint();
        mTextPaint.setColor(0xffffffff);
        mTextPaint.setTextSize(mChartView.mDisplayDensity * 10f);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void drawTrace(Canvas canvas, float width, float height) {
        // X-value for the visible area
        float rangeX = mAxisX.mStats.mMaxValue - mAxisX.mStats.mMinValue;
        float minValueX = mAxisX.mStats.mMinValue + mChartView.mViewMinRelativeX * rangeX;
        float maxValueX = mAxisX.mStats.mMinValue + mChartView.mViewMaxRelativeX * rangeX;

        // Y-value for the visible area
        float rangeY = mAxisY.mStats.mMaxValue - mAxisY.mStats.mMinValue;
        float minValueY = mAxisY.mStats.mMinValue + mChartView.mViewMinRelativeY * rangeY;
        float maxValueY = mAxisY.mStats.mMinValue + mChartView.mViewMaxRelativeY * rangeY;

        float scaleX = width / (maxValueX - minValueX);
        float scaleY = height / (maxValueY - minValueY);

        // Cliping - find the visible data range
        int firstIndex = Math.max(0, findNearestIndexByValueX(minValueX) - 1);
        int lastIndex = Math.min(mDataX.length, findNearestIndexByValueX(maxValueX) + 2);

        // Half-width of each bar: 0.35 of the pixel span from the first to the last drawn point,
        // divided by the number of points. For example, 300 px over 10 points gives 10.5, so bars
        // are 21 px wide.
        float barWidth =
                0.35f * ((mDataX[lastIndex - 1] - minValueX) * scaleX - (mDataX[firstIndex] - minValueX) * scaleX)
                / (lastIndex - firstIndex);

        for (int i = firstIndex; i < lastIndex; i++) {
            if (mColor != null) {
                // The outline is forced opaque, and the fill keeps the point's RGB with alpha
                // 0x30. The paints are shared, so the colours stay set until the next point
                // changes them.
                mLinePaint.setColor(0xff000000 | mColor[i]);
                mFillPaint.setColor(0x30000000 | (mColor[i] & 0x00ffffff));
            }
            float x = (mDataX[i] - minValueX) * scaleX;
            float y = height - (mDataY[i] - minValueY) * scaleY;
            // The fill is drawn first so the outline stays visible on top of it.
            canvas.drawRect(x - barWidth, y, x + barWidth, height, mFillPaint);
            canvas.drawRect(x - barWidth, y, x + barWidth, height, mLinePaint);
            if (mShowValueAsText) {
                String valueLabel = formatValue(mDataY[i]);
                mTextPaint.getTextBounds(valueLabel, 0, valueLabel.length(), mTempBounds);
                // The baseline is one text height above the top of the bar, leaving a gap between
                // the value and the bar.
                canvas.drawText(valueLabel, x, y - mTempBounds.height(), mTextPaint);
            }
        }
    }

    /**
     * Uses the Y axis formatter, so bar values read the same as the axis labels.
     */
    protected String formatValue(float value) {
        return mAxisY.formatValue(value);
    }

}
