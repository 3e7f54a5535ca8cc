/*
 * Draws the vertical axis labels and dashed horizontal grid lines at mNumSteps evenly spaced
 * values across the visible Y window. drawAxis and drawChartLines compute the window and the y
 * positions the same way, so each label lines up with its line. Labels are right-aligned 5 dp in
 * from the right edge and clamped so they stay inside the height. The top label is replaced by
 * mLabel when mLabel is set.
 */
package no.fenvavex.android.bikecomputer.ui.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import java.text.DecimalFormat;

public class AxisY extends ChartView.Axis {

    /** Align the axis labels to the left. */
    public boolean mAlignLeft = true;

    /** Extra space at bottom */
    public float mMarginBottom;

    /** Extra space at top */
    public float mMarginTop;

    /** Paint used to draw the horizontal lines on the chart. */
    public Paint mLinePaint;

    /** Path to which the horizontal lines are added when drawing. */
    private final Path mLinePath;

    /**
     * Constructor.
     */
    public AxisY(ChartView chartView) {
        super(chartView);
        // Four fixed steps put labels at the bottom, one third, two thirds and the top of the
        // visible range.
        mNumSteps = 4; // fixed
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mDecimalFormat = new DecimalFormat("#"); // no digits
        mLinePath = new Path();
        mLinePaint = new Paint();
        // As an ARGB colour, Integer.MAX_VALUE is 0x7fffffff, which is half-transparent white.
        mLinePaint.setColor(Integer.MAX_VALUE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(mChartView.mDisplayDensity * 0.5f);
        // The dash and gap lengths are the density rounded to whole pixels; for example, a density
        // of 2.625 gives 3 px on and 3 px off.
        int dashes = Math.round(mChartView.mDisplayDensity);
        mLinePaint.setPathEffect(new DashPathEffect(new float[] { dashes, dashes }, 0));
    }

    @Override
    protected void drawAxis(Canvas canvas, float width, float height) {
        float range = mStats.mMaxValue - mStats.mMinValue;
        float minValueSquish = mStats.mMinValue + mChartView.mViewMinRelativeY * range;
        float maxValueSquish = mStats.mMinValue + mChartView.mViewMaxRelativeY * range;
        float axisLen = maxValueSquish - minValueSquish;
        if (axisLen > 0.5f) {
            float scale = height / axisLen;
            // Steps span the whole window: a window of 300 with four steps gives a step of 100.
            float stepValue = axisLen / (mNumSteps - 1);
            for (int i = 0; i < mNumSteps; i++) {
                float valueSquish = i * stepValue;
                float value = minValueSquish + valueSquish;
                // Screen y grows downwards, so step 0 lands at y = height (the bottom) and the
                // last step at y = 0.
                int y = Math.round(height - valueSquish * scale);
                String valueLabel;
                if (mLabel != null && i == mNumSteps - 1) {
                    valueLabel = mLabel;
                } else {
                    valueLabel = formatValue(value);
                }
                mTextPaint.getTextBounds(valueLabel, 0, valueLabel.length(), mTempBounds);
                // exactCenterY is negative for text drawn above its baseline, so subtracting it
                // centres the label vertically on the line.
                float yLabel = y - mTempBounds.exactCenterY();
                // Clamp so the text's top stays at or below 0 and its bottom stays at or above
                // height; otherwise the top and bottom labels would be cut in half.
                yLabel = Math.max(yLabel, - mTempBounds.top);
                yLabel = Math.min(yLabel, height - mTempBounds.bottom);
                canvas.drawText(valueLabel, width - mChartView.mDisplayDensity * 5f, yLabel,
                        mTextPaint);
            }
        }
    }

    public void drawChartLines(Canvas canvas, float width, float height) {
        float range = mStats.mMaxValue - mStats.mMinValue;
        float minValueSquish = mStats.mMinValue + mChartView.mViewMinRelativeY * range;
        float maxValueSquish = mStats.mMinValue + mChartView.mViewMaxRelativeY * range;
        float axisLen = maxValueSquish - minValueSquish;
        if (axisLen > 0.5f) {
            // Rewind clears the lines added on the previous draw; without it, lines would pile up
            // on every frame.
            mLinePath.rewind();

            float scale = height / axisLen;
            float stepValue = axisLen / (mNumSteps - 1);
            for (int i = 0; i < mNumSteps; i++) {
                float valueSquish = i * stepValue;
                int y = Math.round(height - valueSquish * scale);
                mLinePath.moveTo(0, y);
                mLinePath.lineTo(width, y);
            }

            canvas.drawPath(mLinePath, mLinePaint);
        }
    }

}
