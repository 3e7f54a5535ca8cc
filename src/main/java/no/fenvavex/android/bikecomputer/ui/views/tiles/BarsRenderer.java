/*
 * Draws a tile's recent history as vertical bars and shows a badge naming the zone of the current
 * value. onAttach lays a BarsView over the tile decoration and hides the standard content. Each
 * update then passes the label, value text, series and zone model to the view, and refreshes the
 * badge. BarsView groups the time window into buckets, so each bar is at least MIN_BAR_DP wide. It
 * scales heights by the zone scale or an automatic range, and draws one dashed reference line when
 * zones exist.
 */
package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.data.Series;
import no.fenvavex.android.bikecomputer.dashboard.data.TileHistory;
import no.fenvavex.android.bikecomputer.dashboard.tiles.BucketBars;
import no.fenvavex.android.bikecomputer.dashboard.tiles.SensorLook;
import no.fenvavex.android.bikecomputer.dashboard.tiles.TileMath;
import no.fenvavex.android.bikecomputer.dashboard.zones.ZoneModel;

/**
 * Vertical bars, one per time slice, zone-coloured, with the most
 * recent bar drawn at full intensity. The badge shows the zone of the
 * current value.
 */
final class BarsRenderer extends StyleRenderer {
    private BarsView mView;

    /**
     * Caches the last badge by zone model instance and zone index, so the text is rebuilt only
     * when either changes.
     */
    private ZoneModel mBadgeZones;
    private int mBadgeZone = -1;
    private String mBadgeText = "";

    @Override
    protected void onAttach() {
        mView = new BarsView(context(), look(),
                context().getString(R.string.tile_bars_ftp), context().getString(R.string.tile_bars_threshold));
        mView.setIcon(mViews.mIcon.getDrawable());
        mView.setStatusNote(TileMath.windowLabel(mHost.getWindow_2()));
        mViews.mDecoration.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // INVISIBLE keeps the content measured and laid out while the bars view covers it.
        mViews.mContent.setVisibility(View.INVISIBLE);
    }

    @Override
    public void update(Double currentValue, History history, TileHistory series, long userId) {
        History.SensorType sensor = mHost.getSensorType();
        ZoneModel.Kind kind = ZoneModel.kindOf(sensor);
        // Only sensors with a zone kind get zones; otherwise bars use the look colour and an
        // automatic range, and there is no badge.
        ZoneModel zones = ((kind != null) ? series.zones(kind, userId) : null);

        mView.setLabel(mHost.getLabel());
        // The text is copied from the hidden standard value view, so both show the same
        // formatting.
        mView.setValue(mViews.mValue.getText(), mHost.getUnitLabel(), -1);
        mView.setBars(series.series(historySensor(), userId), series.currentSecond(), mHost.getWindow_2(), zones);

        // A null or NaN value, or no zones, clears the badge to grey.
        if (zones != null && currentValue != null && !Double.isNaN(currentValue)) {
            int zone = zones.zoneOf(currentValue);
            // Compared by identity: a new ZoneModel instance forces the text to be rebuilt even if
            // the zone index is unchanged.
            if (zones != mBadgeZones || zone != mBadgeZone) {
                mBadgeZones = zones;
                mBadgeZone = zone;
                mBadgeText = zones.shortName(zone) + " " + zones.name(zone);
            }
            mView.setStatus(mBadgeText, zones.color(zone), true);
        } else {
            mView.setStatus("", 0xFFBBBBBB, false);
        }
    }

    private static final class BarsView extends ChartTileView {
        private static final float COLUMN_DP = 136;
        /**
         * Even a value at or below the range minimum draws a 3% stub, so it stays visible.
         */
        private static final float MIN_HEIGHT_FRACTION = 0.03f;
        /**
         * Older bars are dimmed; only the last, newest bar is drawn opaque.
         */
        private static final float BAR_ALPHA = 0.8f;
        private static final float MIN_BAR_DP = 3;

        private final BucketBars mBars = new BucketBars();
        private final Paint mBarPaint = TileDraw.fill(Color.WHITE);
        private final int mColor;
        private final float mMinSpan;
        private final String mFtpLabel, mThresholdLabel;
        private final Paint mReferencePaint;
        private final android.graphics.Path mReferenceLine = new android.graphics.Path();
        private final RectF mRect = new RectF();
        private final float[] mRange = new float[2];

        private Series mSeries;
        private long mSecond;
        private int mWindow;
        private ZoneModel mZones;
        private float mReferenceY;
        private String mReferenceLabel;

        BarsView(Context context, SensorLook look, String ftpLabel, String thresholdLabel) {
            super(context, COLUMN_DP, 36);
            mColor = look.mColor;
            mMinSpan = look.mMinSpan;
            mFtpLabel = ftpLabel;
            mThresholdLabel = thresholdLabel;
            mReferencePaint = TileDraw.dashed(TileDraw.withAlpha(Color.WHITE, 0.55f),
                    mDp, mDp * 2, mDp * 3);
        }

        void setBars(Series series, long second, int window, ZoneModel zones) {
            mSeries = series;
            mSecond = second;
            mWindow = window;
            mZones = zones;
            rebuild();
            invalidate();
        }

        @Override
        protected void layoutChart(int w, int h, RectF chart) {
            // The chart starts after the left column and is inset 7 dp at the top and bottom and
            // 10 dp at the right.
            chart.set(mColumn, 7 * mDp, w - 10 * mDp, h - 7 * mDp);
        }

        @Override
        protected void onChartResized() {
            rebuild();
        }

        /**
         * Recomputes buckets, vertical range and the reference line. It runs on each new data set
         * and on resize, because the bar count depends on the chart width.
         */
        private void rebuild() {
            mReferenceLine.reset();
            mReferenceLabel = null;
            // With no width or window, the bars are emptied, so drawChart draws nothing.
            if (mChart.width() <= 0 || mWindow <= 0) {
                mBars.update(null, 0, 1, 0, null);
                return;
            }
            // Bars are at least MIN_BAR_DP wide; longer windows are bucketed coarser.
            int maxBars = Math.max(1, (int) (mChart.width() / (MIN_BAR_DP * mDp)));
            // For example, a 300 px chart at mDp 2 allows 300 / 6 = 50 bars. If bucketSeconds
            // returns 12 for a 605 s window, the ceiling division gives (605 + 11) / 12 = 51 bars,
            // so the partial last bucket still gets a bar.
            int bucket = TileMath.bucketSeconds(mWindow, maxBars);
            int bars = (mWindow + bucket - 1) / bucket;
            mBars.update(mSeries, mSecond, bucket, bars, mZones);
            // If autoRange fails, mRange keeps its previous values and no reference line is built.
            if (mZones != null) TileMath.zoneScale(mZones, mBars.min(), mBars.max(), mRange);
            else if (!TileMath.autoRange(mBars.values(), mBars.count(), mMinSpan, mRange)) return;
            if (mZones == null) return;

            // Power bars mark FTP; other zones mark the threshold (upper bound
            // of the second-to-last zone). One dashed line at the reference.
            boolean power = mZones.getKind() == ZoneModel.Kind.POWER;
            double reference = power ? mZones.reference()
                    : mZones.upperBound(mZones.count() - 2);
            // Maps the reference value into pixel y using the same range the bars use, so the line
            // lines up with bar heights.
            mReferenceY = TileDraw.y((float) reference, mChart.top, mChart.height(), mRange[0], mRange[1]);
            mReferenceLine.moveTo(mChart.left, mReferenceY);
            mReferenceLine.lineTo(mChart.right, mReferenceY);
            mReferenceLabel = power ? mFtpLabel : mThresholdLabel;
        }

        @Override
        protected void drawChart(Canvas canvas) {
            int count = mBars.count();
            // Nothing is drawn until rebuild has produced buckets for a sized chart.
            if (count == 0 || mChart.width() <= 0) return;
            float min = mRange[0];
            float span = mRange[1] - min;
            // For example, 300 px over 50 bars gives a 6 px step; at mDp 2 each bar is 4 px wide,
            // leaving a 1 dp gap, and is never narrower than 1 dp.
            float step = mChart.width() / count;
            float width = Math.max(mDp, step - mDp);
            for (int i = 0; i < count; i++) {
                float value = mBars.value(i);
                // NaN buckets are skipped and leave a gap in place of a bar.
                if (Float.isNaN(value)) continue;
                float heightFraction = MIN_HEIGHT_FRACTION;
                // A zero or negative span draws every bar at the minimum stub height; otherwise
                // heights are clamped to between 3% and 100% of the chart.
                if (span > 0)
                    heightFraction = Math.max(MIN_HEIGHT_FRACTION,
                            Math.min(1f, (value - min) / span));
                float left = mChart.left + i * step + mDp * 0.4f;
                int zone = mBars.zone(i);
                mRect.set(left, mChart.bottom - mChart.height() * heightFraction,
                        left + width, mChart.bottom);
                // A negative zone index falls back to the look colour.
                mBarPaint.setColor(TileDraw.withAlpha(zone >= 0 ? mZones.color(zone) : mColor,
                        i == count - 1 ? 1f : BAR_ALPHA));
                canvas.drawRoundRect(mRect, mDp * 0.8f, mDp * 0.8f, mBarPaint);
            }
            // The label is null when there are no zones or when rebuild returned early.
            if (mReferenceLabel == null) return;
            canvas.drawPath(mReferenceLine, mReferencePaint);
            canvas.drawText(mReferenceLabel, mChart.left + mDp * 2,
                    mReferenceY - mDp * 3, mAxisPaint);
        }
    }
}
