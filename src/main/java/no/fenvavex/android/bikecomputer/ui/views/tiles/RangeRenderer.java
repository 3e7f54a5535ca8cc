/*
 * Shows a reading on a horizontal bar spanning a min-max range. onAttach adds a RangeBarView over
 * the decoration layer and must run before update, which dereferences mBar. Each update picks min,
 * max and average, from the training's own statistics when both its min and max exist, otherwise
 * from the live series for the host's sensor and rider, and passes them to setRange with the
 * current value. setRange turns the value and average into fractions of the range and formats the
 * end labels, so onDraw only has to map fractions onto the track.
 */
package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.dashboard.data.Series;
import no.fenvavex.android.bikecomputer.dashboard.data.TileHistory;
import no.fenvavex.android.bikecomputer.dashboard.tiles.SensorFormatter;
import no.fenvavex.android.bikecomputer.dashboard.tiles.TileMath;

/**
 * Renderer that shows the current value on a bar spanning the min-max range.
 */
final class RangeRenderer extends StyleRenderer {

    private RangeBarView mBar;

    @Override
    protected void onAttach() {
        mBar = new RangeBarView(context(), look().mColor);
        mViews.mDecoration.addView(mBar, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void update(Double value, History training, TileHistory live, long userId) {
        double min = Double.NaN;
        double max = Double.NaN;
        double avg = Double.NaN;
        // The training range is used only when both ends are non-null; a missing training average
        // becomes NaN, so the average line is hidden.
        if (training != null && training.getTrainingMin() != null && training.getTrainingMax() != null) {
            // The training has its own range; use it and its average as-is.
            min = training.getTrainingMin();
            max = training.getTrainingMax();
            avg = training.getTrainingAvg() != null ? training.getTrainingAvg() : Double.NaN;
        } else {
            // Otherwise take range and average from the live series.
            Series series = live.series(mHost.getSensorType(), userId);
            // With no live series, min, max and average all stay NaN, and setRange then hides the
            // whole bar.
            if (series != null) {
                min = series.min(series.capacity());
                max = series.max(series.capacity());
                avg = series.mean(series.capacity());
            }
        }
        // A null reading becomes NaN, so the bar draws only its track.
        mBar.setRange(mHost.getFormatter(), min, max, avg, value != null ? value : Double.NaN);
    }

    /**
     * A faint min-max track with the current value as a bar and marker, a line at
     * the average, and the formatted min and max numbers drawn at the ends.
     */
    private static final class RangeBarView extends View {

        private static final float SIDE_DP = 12f;
        private static final float TOP_DP = 48f;
        private static final float LABEL_GAP_DP = 6f;

        private final float mDp;
        private final Paint mTrackPaint = TileDraw.fill(TileDraw.withAlpha(0xFFFFFFFF, 0.15f));
        private final Paint mFillPaint;
        private final Paint mAveragePaint = TileDraw.fill(TileDraw.withAlpha(0xFFFFFFFF, 0.6f));
        private final Paint mMarkerPaint = TileDraw.fill(0xFFFFFFFF);
        private final RectF mRect = new RectF();
        private final TextPaint mTextPaint;

        private String mMinText = "";
        private String mMaxText = "";
        /**
         * NaN in either fraction means nothing to place; onDraw checks for it before drawing the
         * fill, marker or average line.
         */
        private float mValueFraction = Float.NaN;
        private float mAverageFraction = Float.NaN;
        private boolean mHasRange;

        RangeBarView(Context context, int valueColor) {
            super(context);
            mDp = TileDraw.dp(context, 1f);
            mFillPaint = TileDraw.fill(TileDraw.withAlpha(valueColor, 0.85f));
            mTextPaint = TileDraw.text(context, 10f, 0xFFC0C0C0, false);
        }

        void setRange(SensorFormatter formatter, double min, double max, double avg, double value) {
            // Without a range, the old texts and fractions are kept but never drawn, because
            // onDraw returns at once while mHasRange is false.
            mHasRange = !Double.isNaN(min) && !Double.isNaN(max);
            if (mHasRange) {
                mMinText = formatter.format(min);
                mMaxText = formatter.format(max);
                mValueFraction = Double.isNaN(value) ? Float.NaN : TileMath.fraction(value, min, max);
                mAverageFraction = Double.isNaN(avg) ? Float.NaN : TileMath.fraction(avg, min, max);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (!mHasRange) {
                return;
            }
            final float side = SIDE_DP * mDp;
            final float top = TOP_DP * mDp;
            final float width = getWidth();
            final float barTop = top + 5f * mDp;
            final float barHeight = 4f * mDp;

            // Min and max numbers at the ends.
            float baseline = top + 11f * mDp;
            canvas.drawText(mMinText, side, baseline, mTextPaint);
            canvas.drawText(mMaxText, width - side - mTextPaint.measureText(mMaxText), baseline, mTextPaint);

            // The track fills the space between the two end labels. For example, with 1 px per dp,
            // a width of 200, a 20 px min label and a 30 px max label, barLeft = 12 + 20 + 6 = 38
            // and barRight = 200 - 12 - 30 - 6 = 152.
            float barLeft = side + mTextPaint.measureText(mMinText) + LABEL_GAP_DP * mDp;
            float barRight = width - side - mTextPaint.measureText(mMaxText) - LABEL_GAP_DP * mDp;
            // If the labels leave less than 8dp between them, nothing but the labels is drawn.
            if (barRight - barLeft < 8f * mDp) {
                return;
            }

            mRect.set(barLeft, barTop, barRight, barTop + barHeight);
            canvas.drawRoundRect(mRect, 2f * mDp, 2f * mDp, mTrackPaint);

            // Without a current value only the track is shown.
            if (Float.isNaN(mValueFraction)) {
                return;
            }
            // The fill runs from barLeft to the value's position. In the example above, a fraction
            // of 0.5 gives 38 + 0.5 × 114 = 95.
            float valueX = barLeft + mValueFraction * (barRight - barLeft);
            mRect.set(barLeft, barTop, valueX, barTop + barHeight);
            canvas.drawRoundRect(mRect, 2f * mDp, 2f * mDp, mFillPaint);

            if (!Float.isNaN(mAverageFraction)) {
                float avgX = barLeft + mAverageFraction * (barRight - barLeft);
                // The average tick is 2dp wide and spans top+1 to top+13 dp, so it stands above
                // and below the 4dp track at top+5 to top+9.
                canvas.drawRect(avgX - mDp, top + mDp, avgX + mDp, top + 13f * mDp, mAveragePaint);
            }

            // The marker is drawn last, so it covers both the fill's end and any average tick at
            // the same x.
            mRect.set(valueX - 2f * mDp, top, valueX + 2f * mDp, top + 14f * mDp);
            canvas.drawRoundRect(mRect, 2f * mDp, 2f * mDp, mMarkerPaint);
        }
    }
}
