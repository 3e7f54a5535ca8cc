package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.dashboard.data.TileHistory;
import no.fenvavex.android.bikecomputer.dashboard.tiles.TileMath;
import no.fenvavex.android.bikecomputer.dashboard.zones.ZoneModel;

/** Time spent in each zone as a bar per zone, drawn in place of the plain value. Falls back to
  * the plain value, and a zone hint where the sensor has zones, when no zones are available.
  *
  * <p>Each column shows the time in that zone and the zone's short name. The current zone is
  * drawn at full strength and the others sit back. */
final class ZoneTimeRenderer extends StyleRenderer {

    private ZoneTimeView mView;
    /**
     * Reused on every update and handed to the view by reference; it is replaced only when the
     * zone count changes.
     */
    private double[] mSeconds = new double[0];

    @Override
    protected void onAttach() {
        mView = new ZoneTimeView(context());
        // Taken once at attach, so a later change to the icon view is not picked up here.
        mView.setIcon(mViews.mIcon.getDrawable());

        mViews.mDecoration.addView(mView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void update(Double value, History history, TileHistory source, long userId) {
        ZoneModel.Kind kind = ZoneModel.kindOf(mHost.getSensorType());
        ZoneModel zones = kind == null ? null : source.zones(kind, userId);

        if (zones == null) {
            showPlainValue();

            if (kind != null)
                showZoneHint(kind);

            return;
        }

        // INVISIBLE rather than GONE keeps the content's layout space while the chart draws over
        // it.
        mViews.mContent.setVisibility(View.INVISIBLE);
        mViews.mNote.setVisibility(View.GONE);
        mView.setVisibility(View.VISIBLE);

        if (mSeconds.length != zones.count())
            mSeconds = new double[zones.count()];

        // The returned count is taken as the number of entries written; the loop below zeroes the
        // rest.
        int counted = source.zoneSeconds(kind, userId, mSeconds);

        // Zones past what was copied have no time yet.
        for (int i = counted; i < mSeconds.length; i++)
            mSeconds[i] = 0;

        mView.setLabel(mHost.getLabel());
        // The value text is read back from the value view, so it shows whatever was last set
        // there.
        mView.setValue(mViews.mValue.getText(), mHost.getUnitLabel(), -1);
        // A null or NaN value leaves no current zone, so every bar is drawn at OTHER_ALPHA.
        mView.setZones(zones, mSeconds, value == null || Double.isNaN(value)
                ? -1 : zones.zoneOf(value));
    }

    private void showPlainValue() {
        mView.setVisibility(View.GONE);
        mViews.mContent.setVisibility(View.VISIBLE);
    }

    /** Bar chart of the time per zone, with the time above and the short name below each bar. */
    private static final class ZoneTimeView extends ChartTileView {

        private static final float COLUMN_DP = 132f;
        private static final float MIN_BAR_DP = 2f;

        // Bar bottom and maximum bar height, as fractions of the tile height.
        private static final float BAR_BOTTOM = 0.7619048f;
        /**
         * On a 168 px tile, bars end at y 128 and are at most 80 px tall; time and name baselines
         * sit at y 34 and 154.
         */
        private static final float BAR_HEIGHT = 0.47619048f;

        // Baselines of the time and name rows, as fractions of the tile height.
        private static final float TIME_BASELINE = 0.20238096f;
        private static final float NAME_BASELINE = 0.9166667f;

        // Narrowest column that still shows its time.
        private static final float MIN_TIME_WIDTH_DP = 26f;

        // Alpha of the bars other than the current zone.
        private static final float OTHER_ALPHA = 0.50f;

        private final Paint mBarPaint = TileDraw.fill(0xFFFFFFFF);
        private final TextPaint mTimePaint;
        private final TextPaint mCurrentTimePaint;
        private final TextPaint mNamePaint;
        private final TextPaint mCurrentNamePaint;
        private final RectF mRect = new RectF();

        private ZoneModel mZones;
        /**
         * Shares the renderer's array, so its in-place writes show up at the next draw.
         */
        private double[] mSeconds = new double[0];
        private int mCurrent = -1;

        // Normal and reduced text size for the times.
        private final float mTimeSize;
        private final float mSmallTimeSize;

        private String[] mNames = new String[0];
        private String[] mTimes = new String[0];
        private long[] mShownSeconds = new long[0];

        ZoneTimeView(Context context) {
            super(context, COLUMN_DP, 36f);

            mTimePaint = TileDraw.text(context, 11f, 0xFF9A9A9A, false);
            mCurrentTimePaint = TileDraw.boldText(context, 11f, 0xFFFFFFFF);
            mNamePaint = TileDraw.text(context, 10f, 0xFF9A9A9A, false);
            mCurrentNamePaint = TileDraw.boldText(context, 10f, 0xFFFFFFFF);

            mTimePaint.setTextAlign(Paint.Align.CENTER);
            mCurrentTimePaint.setTextAlign(Paint.Align.CENTER);
            mNamePaint.setTextAlign(Paint.Align.CENTER);
            mCurrentNamePaint.setTextAlign(Paint.Align.CENTER);

            mTimeSize = mTimePaint.getTextSize();
            mSmallTimeSize = TileDraw.sp(context, 9.5f);
        }

        /** Keeps a reference to the seconds array and updates the formatted times. */
        void setZones(ZoneModel zones, double[] seconds, int current) {
            // Compared by identity: a new ZoneModel instance rebuilds names and text sizes even if
            // its content is equal.
            if (zones != mZones) {
                mZones = zones;

                int count = zones.count();

                mNames = new String[count];
                mTimes = new String[count];
                mShownSeconds = new long[count];

                for (int i = 0; i < count; i++) {
                    mNames[i] = zones.shortName(i);
                    // -1 can never match a floored time, which is never below 0, so every time is
                    // formatted on the first pass.
                    mShownSeconds[i] = -1;
                }

                // More than five columns get the smaller time size.
                float size = count > 5 ? mSmallTimeSize : mTimeSize;

                mTimePaint.setTextSize(size);
                mCurrentTimePaint.setTextSize(size);
            }

            mSeconds = seconds;
            mCurrent = current;

            // Reformat a column's time only when its whole second changed.
            for (int i = 0; i < mTimes.length && i < seconds.length; i++) {
                // Zero, negative and NaN seconds show as 0, and fractions are floored: 59.9 shows
                // as 59.
                long whole = seconds[i] > 0 ? (long) Math.floor(seconds[i]) : 0;

                if (whole != mShownSeconds[i]) {
                    mShownSeconds[i] = whole;
                    mTimes[i] = TileMath.formatDuration(whole);
                }
            }

            invalidate();
        }

        @Override
        protected void layoutChart(int width, int height, RectF chart) {
            // Starts right of the icon column and keeps a small margin on the right.
            chart.set(mColumn, 0, width - mDp * 8f, height);
        }

        @Override
        protected void drawChart(Canvas canvas) {
            if (mZones == null || mChart.width() <= 0)
                return;

            // Guards against names and seconds arrays of different lengths.
            int count = Math.min(mNames.length, mSeconds.length);

            if (count == 0)
                return;

            // Bars scale to the longest zone, at least one second.
            double most = 1;

            for (int i = 0; i < count; i++)
                most = Math.max(most, mSeconds[i]);

            float height = getHeight();
            float column = mChart.width() / count;

            // A 300 px chart with 6 zones gives 50 px columns; at mDp 2 the limit is 52 px, so the
            // times are hidden.
            boolean showTimes = column >= mDp * MIN_TIME_WIDTH_DP;

            for (int i = 0; i < count; i++) {
                boolean current = i == mCurrent;
                float centre = mChart.left + (i + 0.5f) * column;

                // This value is the bar's height. It is at least MIN_BAR_DP, so empty zones still
                // show a stub, and the longest zone reaches BAR_HEIGHT of the tile.
                float width = Math.max(mDp * MIN_BAR_DP, (float) (mSeconds[i] / most) * BAR_HEIGHT * height);
                float bottom = BAR_BOTTOM * height;

                // The bar covers the middle 56% of its column, from 22% to 78%.
                mRect.set(mChart.left + i * column + column * 0.22f, bottom - width,
                        mChart.left + i * column + column * 0.78f, bottom);
                mBarPaint.setColor(TileDraw.withAlpha(mZones.color(i),
                        current ? 1 : OTHER_ALPHA));
                canvas.drawRoundRect(mRect, 2 * mDp, 2 * mDp, mBarPaint);

                // A time can be null when the seconds array is shorter than the names.
                if (showTimes && mTimes[i] != null)
                    canvas.drawText(mTimes[i], centre, TIME_BASELINE * height,
                            current ? mCurrentTimePaint : mTimePaint);

                canvas.drawText(mNames[i], centre, NAME_BASELINE * height,
                        current ? mCurrentNamePaint : mNamePaint);
            }
        }
    }
}
