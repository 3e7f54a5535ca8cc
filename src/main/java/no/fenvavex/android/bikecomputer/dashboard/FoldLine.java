package no.fenvavex.android.bikecomputer.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

import no.fenvavex.android.bikecomputer.R;

/**
 * The fold marker of the dashboard preview: a dashed line across the view
 * with a small right-aligned label pill above it.
 */
public class FoldLine {
    /** Below this much overflow no fold is drawn. */
    private static final int MIN_OVERFLOW_DP = 32;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mLabelRect = new RectF();
    private final float mDensity;
    private final String mLabel;

    public FoldLine(Context context) {
        // Density converts the dp constants into pixels.
        mDensity = context.getResources().getDisplayMetrics().density;
        mLabel = context.getString(R.string.dashboard_previewFold);

        mLinePaint.setColor(0xCCFFFFFF);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(1.5f * mDensity);
        mLinePaint.setPathEffect(new DashPathEffect(
                new float[] { 6 * mDensity, 4 * mDensity }, 0));

        mLabelPaint.setColor(0xFFFFFFFF);
        mLabelPaint.setTextSize(10 * mDensity);

        mLabelBackgroundPaint.setColor(0xCC303030);
    }

    /** True when content taller than the viewport needs a fold line at all. */
    public boolean isNeeded(int contentHeight, int viewportHeight) {
        // Example: at density 2 the content must overflow by at least 64 px before a fold is
        // drawn.
        return contentHeight - viewportHeight >= MIN_OVERFLOW_DP * mDensity;
    }

    /**
     * Draws the line at y across the given width with its label pill
     * right-aligned above it; label size and offsets are scaled by zoom on top
     * of the display density.
     */
    public void draw(Canvas canvas, float y, int width, float zoom) {
        canvas.drawLine(0, y, width, y, mLinePaint);

        float textSize = 10 * mDensity * zoom;
        // The shared paint's size is reset on every draw, so the size set in the constructor only
        // holds until the first draw.
        mLabelPaint.setTextSize(textSize);
        float pad = 6 * mDensity * zoom;
        float textWidth = mLabelPaint.measureText(mLabel);
        float bottom = y - 3 * mDensity * zoom;
        // The pill's right edge sits one pad in from the view edge, and its width is the text plus
        // one pad on each side. Its bottom is 3 dp above the line.
        mLabelRect.set(width - textWidth - 3 * pad, bottom - textSize - pad,
                width - pad, bottom);
        // A radius of half the height gives fully rounded ends.
        canvas.drawRoundRect(mLabelRect, mLabelRect.height() / 2,
                mLabelRect.height() / 2, mLabelBackgroundPaint);
        // The baseline sits half a text size below the centre, nudged up 2 dp so the text looks
        // centred.
        canvas.drawText(mLabel, mLabelRect.left + pad,
                mLabelRect.centerY() + textSize / 2 - 2 * mDensity * zoom, mLabelPaint);
    }
}
