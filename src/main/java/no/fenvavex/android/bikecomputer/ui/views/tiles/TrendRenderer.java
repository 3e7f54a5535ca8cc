package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.data.Series;
import no.fenvavex.android.bikecomputer.dashboard.data.TileHistory;
import no.fenvavex.android.bikecomputer.dashboard.tiles.TileMath;

/** Trend arrow in front of the value with the change written in the detail line, both tinted
  * with the tile's own accent, or grey while steady. */
final class TrendRenderer extends StyleRenderer {

    /**
     * Used for both the arrow and the detail text whenever the direction is 0.
     */
    private static final int STEADY = 0xFFA8A8A8;
    // Rotation of the arrow at full trend strength.
    private static final float MAX_TILT_DEGREES = 75f;
    // How long the arrow takes to settle on a new heading, and the smoothing passed to the series change.
    private static final long TILT_MILLIS = 800;
    private static final int SMOOTH_SECONDS = 5;
    // Updates without a trend that a visible arrow rides through before it is hidden.
    private static final int HOLD_UPDATES = 3;

    private ArrowView mArrow;
    /**
     * Consecutive updates with no trend, reset to 0 by any update that has one.
     */
    private int mUpdatesWithoutTrend;

    @Override
    protected void onAttach() {
        int size = Math.round(TileDraw.dp(context(), 20));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.rightMargin = Math.round(TileDraw.dp(context(), 5));
        mArrow = new ArrowView(context());
        mArrow.setVisibility(View.INVISIBLE);
        // Index 0 puts the arrow in front of the value in the row.
        mViews.mValueRow.addView(mArrow, 0, params);
        mViews.mDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        mViews.mDetail.setLetterSpacing(0.02f);
        mViews.mDetail.setVisibility(View.VISIBLE);
    }

    @Override
    public void update(Double value, History history, TileHistory source, long userId) {
        int window = mHost.getWindow_2();
        Series series = source.series(mHost.getSensorType(), userId);
        // NaN stands for "no trend", both when there is no series and when the series cannot give
        // a change.
        float change = series == null ? Float.NaN : series.change(window, SMOOTH_SECONDS);

        if (Float.isNaN(change)) {
            // A visible arrow keeps its heading and text for HOLD_UPDATES trendless updates; with
            // 3, the fourth in a row hides it. An arrow that is already hidden stays hidden and
            // its text is cleared at once.
            if (++mUpdatesWithoutTrend <= HOLD_UPDATES && mArrow.getVisibility() == View.VISIBLE)
                return;

            mArrow.setVisibility(View.INVISIBLE);
            mViews.mDetail.setText("");
            return;
        }

        // Restores the full hold for the next gap in the trend.
        mUpdatesWithoutTrend = 0;

        // The tilt scales with the change relative to the typical change for this window.
        float typical = look().trendChange(window);

        // Negated because positive View rotation is clockwise, so a positive strength turns the
        // arrow counterclockwise. A strength of 0.5 gives -37.5 degrees.
        float tilt = -TileMath.trendStrength(change, typical) * MAX_TILT_DEGREES;

        mArrow.setVisibility(View.VISIBLE);

        // Previews set the rotation directly; live tiles animate it.
        if (mHost.isPreview())
            mArrow.setRotation(tilt);
        else
            mArrow.animate().rotation(tilt).setDuration(TILT_MILLIS).start();

        // Direction is decided from the measurement, not from the tilt.
        int direction = TileMath.trendDirection(change, typical);

        // Steady keeps the rotation set above; only colour and text change.
        if (direction == 0) {
            mArrow.setColor(STEADY);
            mViews.mDetail.setText(R.string.tile_trend_steady);
            mViews.mDetail.setTextColor(STEADY);

            return;
        }

        String unit = mHost.getUnitLabel();
        // The unit and its leading space are left out when the unit label is empty.
        String text = mHost.getFormatter().formatChange(change)
                + (unit.length() > 0 ? " " + unit : "") + " / " + TileMath.windowLabel(window);

        int color = look().mColor;

        mArrow.setColor(color);
        mViews.mDetail.setText(text);
        mViews.mDetail.setTextColor(color);
    }

    /** A stroke-drawn arrow pointing right, rotated by the renderer. */
    private static final class ArrowView extends View {

        private final Paint mPaint;
        private final Path mPath = new Path();

        ArrowView(Context context) {
            super(context);
            // White is only a starting colour; setColor replaces it on every trend update.
            mPaint = TileDraw.stroke(0xFFFFFFFF, TileDraw.dp(context, 2.6f));
        }

        void setColor(int color) {
            // Called on every update, so skip invalidate when the colour is unchanged.
            if (mPaint.getColor() == color)
                return;

            mPaint.setColor(color);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // The path is laid out on a 24-unit grid scaled to the width; the view is created
            // square. At w = 60, s = 2.5 and the shaft runs from x 10 to 47.5 at y 30.
            float s = w / 24f;

            mPath.reset();
            // Shaft.
            mPath.moveTo(4 * s, 12 * s);
            mPath.lineTo(19 * s, 12 * s);
            // Head.
            mPath.moveTo(13 * s, 6 * s);
            mPath.lineTo(19 * s, 12 * s);
            mPath.lineTo(13 * s, 18 * s);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(mPath, mPaint);
        }
    }
}
