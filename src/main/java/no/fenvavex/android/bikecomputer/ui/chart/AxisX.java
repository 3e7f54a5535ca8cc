/*
 * Draws the horizontal axis labels for the part of the data range that is currently visible. The
 * visible window comes from mapping mStats through the chart view's relative X bounds. The label
 * spacing is found in one of two ways: when mNumSteps is 0, a step is doubled up from 0.25 until
 * the window holds no more than eight steps; otherwise the window is split evenly. Each label is
 * centred on its x position and measured into the shared mTempBounds.
 */
package no.fenvavex.android.bikecomputer.ui.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

public class AxisX extends ChartView.Axis {

    /** Align the axis labels to the bottom. */
    public boolean mAlignBottom = true;

    /** Extra space on left side */
    public float mMarginLeft;

    /** Extra space on right side */
     public float mMarginRight;

    /**
     * Constructor.
     */
    public AxisX(ChartView chartView) {
        super(chartView);
        mNumSteps = 0; // dynamic
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void drawAxis(Canvas canvas, float width, float height) {
        float range = mStats.mMaxValue - mStats.mMinValue;
        float minValue = mStats.mMinValue + mChartView.mViewMinRelativeX * range;
        float maxValue = mStats.mMinValue + mChartView.mViewMaxRelativeX * range;

        float axisLen = maxValue - minValue;
        if (axisLen > 0.5f) {
            float stepValue;
            if (mNumSteps == 0) {
                stepValue = 0.25f; // min step
                // Doubling gives round steps: for a window of 10, the step goes 0.25, 0.5, 1, 2
                // and stops, because 2 × 8 = 16 is no longer below 10.
                while (axisLen > stepValue * 8) {
                    stepValue += stepValue;
                }
            } else {
                stepValue = axisLen / (mNumSteps - 1);
            }
            // First label value, aligned to a whole step
            float firstValue = (float) (Math.floor(minValue / stepValue) * stepValue);
            // Pixels per data unit. The first label may fall left of 0 because firstValue is
            // floored.
            float scale = width / axisLen;
            for (int i = 0;; i++) {
                float value = firstValue + i * stepValue;
                // Labels are drawn up to half a step past the right edge, so a label sitting just
                // at the border is not dropped.
                if (value > (maxValue + 0.5f * stepValue)) {
                    break;
                }
                float x = (value - minValue) * scale;

                String valueLabel = formatValue(value);
                mTextPaint.getTextBounds(valueLabel, 0, valueLabel.length(), mTempBounds);

                // The baseline sits one text height plus 5 dp below the top, keeping the label's
                // top about 5 dp down.
                canvas.drawText(valueLabel, x,
                        mTempBounds.height() + mChartView.mDisplayDensity * 5f, mTextPaint);
            }
        }
    }

}
