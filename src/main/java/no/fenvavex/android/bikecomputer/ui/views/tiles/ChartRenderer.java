/*
 * Draws a chart tile in one of two forms, chosen once in onAttach: a dual chart when the tile's
 * sensor and a different second sensor are both accepted by CHART.pairs, otherwise a single line
 * chart that becomes a diverging chart for the ghost gap. onAttach builds the plot view, adds it
 * to the decoration and hides the tile's own content, so it must run before update, which
 * dereferences mLine or mDual. Each update reloads the shared SeriesWindow fields from
 * TileHistory, passes values, zones, average or status into the view, then calls refresh, which
 * rebuilds the paths and invalidates. The views hold the same SeriesWindow instances as the
 * renderer, so loading them in update is what feeds the drawing.
 */
package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.PageLayout;
import no.fenvavex.android.bikecomputer.dashboard.TileStyle;
import no.fenvavex.android.bikecomputer.dashboard.data.Series;
import no.fenvavex.android.bikecomputer.dashboard.data.TileHistory;
import no.fenvavex.android.bikecomputer.dashboard.tiles.SensorFormatter;
import no.fenvavex.android.bikecomputer.dashboard.tiles.SensorLook;
import no.fenvavex.android.bikecomputer.dashboard.tiles.SeriesWindow;
import no.fenvavex.android.bikecomputer.dashboard.tiles.TileMath;
import no.fenvavex.android.bikecomputer.dashboard.zones.ZoneModel;

/**
 * CHART style: a single line chart of the tile's sensor over its window, or two
 * overlaid charts, each on its own scale, when a second sensor is paired with it.
 * <p>
 * The ghost gap draws as a diverging chart around zero, ahead above and behind below.
 */
final class ChartRenderer extends StyleRenderer {

    /** Speed in m/s below which the ghost gap is not turned into a distance. */
    private static final float MIN_SPEED = 1f;

    /** Seconds averaged for the second sensor's shown value. */
    private static final int SECOND_VALUE_SECONDS = 3;

    /** Smallest half-range, in seconds, of the ghost gap chart. */
    private static final float MIN_GAP_SECONDS = 60f;

    /**
     * Colours for the ghost gap value and status: BEHIND when the gap is positive, AHEAD
     * otherwise; LineChartView also uses BEHIND for its behind caption.
     */
    private static final int BEHIND = 0xFFFF8A80, AHEAD = 0xFFA5E8A9;

    /**
     * Both windows are handed by reference to the chart views, which read them in rebuild after
     * update has loaded them.
     */
    private final SeriesWindow mPrimary = new SeriesWindow();
    private final SeriesWindow mSecondary = new SeriesWindow();

    /**
     * After onAttach exactly one of these is non-null, and update branches on whether mDual is
     * set.
     */
    private LineChartView mLine;
    private DualChartView mDual;
    /**
     * Set only in the dual branch; it names the sensor whose series and zones fill mSecondary.
     */
    private History.SensorType mSecondSensor;
    private SensorFormatter mSecondFormatter;
    /**
     * Set only in the single-chart branch and read by gapStatus to name the side.
     */
    private String mAhead, mBehind;

    @Override protected void onAttach() {
        View plot;
        History.SensorType type = mHost.getSensorType();
        History.SensorType second = mHost.getSecondSensorType();
        String window = TileMath.windowLabel(mHost.getWindow_2());
        // Pairing needs both sensors present, distinct and accepted by CHART.pairs; choosing the
        // same sensor twice, for example, falls back to the single chart.
        if (type != null && second != null && second != type
                && TileStyle.CHART.pairs(type.name()) && TileStyle.CHART.pairs(second.name())) {
            // Format, scale and unit of the second sensor come from a default tile built for it,
            // not from the host tile's settings.
            PageLayout.Tile def = PageLayout.createSensorTile(second.name());
            mSecondSensor = second;
            mSecondFormatter = new SensorFormatter(def.mFormat, def.mScale);
            mDual = new DualChartView(context(), mPrimary, mSecondary, look(),
                    SensorLook.of(second.name()), window);
            mDual.setCaptions(mHost.getLabel(), mHost.getUnitLabel(),
                    PageLayout.sensorDisplayName(second.name()), def.mUnit);
            plot = mDual;
        } else {
            // The gap flag makes the line chart diverging; only the non-gap chart gets a fixed
            // grey window status here, because the gap status is rewritten on every update.
            boolean gap = type == History.SensorType.GHOST_GAP;
            mAhead = context().getString(R.string.tile_ghost_ahead);
            mBehind = context().getString(R.string.tile_ghost_behind);
            mLine = new LineChartView(context(), mPrimary, look(), gap, window);
            mLine.setIcon(mViews.mIcon.getDrawable());
            if (!gap) mLine.setStatus(window, 0xFFBBBBBB, false);
            plot = mLine;
        }
        // Minus one is MATCH_PARENT, so the plot fills the decoration in both directions.
        mViews.mDecoration.addView(plot, new ViewGroup.LayoutParams(-1, -1));
        // the plot shows the live digits itself.
        mViews.mContent.setVisibility(View.INVISIBLE);
    }

    @Override public void update(Double d, History hist, TileHistory th, long time) {
        History.SensorType type = mHost.getSensorType();
        long now = th.currentSecond();
        int window = mHost.getWindow_2();
        int smooth = mHost.getSmoothSeconds();
        // The primary series is windowed ending at the history's current second, with the host's
        // smoothing applied.
        mPrimary.load(th.series(historySensor(), time), now, window, smooth);
        // The dual chart reuses the text already shown in the tile's value view for its first
        // value and returns early, skipping the line chart code below.
        if (mDual != null) {
            mSecondary.load(th.series(SensorLook.historySensor(mSecondSensor), time),
                    now, window, smooth);
            mDual.setZones(zonesOf(th, type, time), zonesOf(th, mSecondSensor, time));
            mDual.setValues(mViews.mValue.getText(),
                    mSecondFormatter.format(secondValue(th, time)));
            mDual.refresh();
            return;
        }
        mLine.setLabel(mHost.getLabel());
        if (type == History.SensorType.GHOST_GAP) {
            // Negating the window puts positive gaps, which count as behind, below zero, matching
            // the behind area drawn under the centre line.
            mPrimary.negate();
            // Not ready means null or NaN: the value turns white and the status empty; a gap of
            // exactly zero counts as ahead.
            boolean ready = d != null && !Double.isNaN(d);
            boolean behind = ready && d > 0;
            mLine.setValue(mViews.mValue.getText(), mHost.getUnitLabel(),
                    !ready ? 0xFFFFFFFF : behind ? BEHIND : AHEAD);
            mLine.setStatus(ready ? gapStatus(d, th, time) : "", behind ? BEHIND : AHEAD, false);
        } else {
            mLine.setValue(mViews.mValue.getText(), mHost.getUnitLabel(), 0xFFFFFFFF);
            // The average label is the mean of the window just loaded, formatted with the host's
            // formatter.
            mLine.setAverage(mHost.getFormatter().format(mPrimary.mean()));
        }
        mLine.refresh();
    }

    /**
     * Null comes back when the sensor has no zone kind, which makes DualChartView fall back to its
     * autoscale.
     */
    private static ZoneModel zonesOf(TileHistory th, History.SensorType type, long time) {
        ZoneModel.Kind kind = ZoneModel.kindOf(type);
        return kind != null ? th.zones(kind, time) : null;
    }

    /** The second sensor's mean over the last few seconds. */
    private float secondValue(TileHistory th, long time) {
        // With no series the result is NaN, and that NaN goes straight to the second formatter.
        Series series = th.series(SensorLook.historySensor(mSecondSensor), time);
        return series != null ? series.mean(SECOND_VALUE_SECONDS) : Float.NaN;
    }

    /** Ahead or behind, with the gap turned into a distance at the current speed; when
     * the speed is unknown or below the minimum only the side is shown. */
    private String gapStatus(double gap, TileHistory th, long time) {
        // The sign picks the side; the gap in seconds times the current GPS speed in m/s over 1000
        // gives a distance in km, e.g. 30 s at 8 m/s gives 0.24.
        String who = gap > 0 ? mBehind : mAhead;
        Series speed = th.series(History.SensorType.GPS_SPEED, time);
        float now = speed != null ? speed.valueAt(th.currentSecond()) : Float.NaN;
        // Below 1 m/s, for instance when stopped, or with no speed sample, only the side is
        // returned.
        if (Float.isNaN(now) || now < MIN_SPEED) return who;
        double held = Math.abs(gap) * now / 1000.0;
        return context().getString(R.string.tile_ghost_distance, who, held);
    }

    /**
     * Two series over one plot, each on its own scale: the zone table's when zones
     * are known, otherwise an autoscale. Both values with their units and captions
     * sit in a band on the right.
     */
    private static final class DualChartView extends ChartTileView {
        /** Baselines of the values, as fractions of the view height. */
        private static final float FIRST_VALUE = 0.3392857f;
        /**
         * With a 168 px tall view the first value sits at about 57 px, its caption at 77, the
         * second value at 131 and its caption at 151.
         */
        private static final float SECOND_VALUE = 0.7797619f;
        /** Baselines of the captions, as fractions of the view height. */
        private static final float FIRST_CAPTION = 0.45833334f;
        private static final float SECOND_CAPTION = 0.89880955f;

        /** The values shrink down to this size before they overflow. */
        private static final float MIN_VALUE_SP = 14f;
        /** Width of the band on the right holding the values and captions. */
        private static final float VALUES_DP = 84f;

        /**
         * The same instances the renderer loads; this view only decimates and reads them.
         */
        private final SeriesWindow mFirst, mSecond;
        private final float mFirstMinSpan, mSecondMinSpan;
        private final Paint mFirstLinePaint, mSecondLinePaint, mGridPaint;
        private final TextPaint mFirstValuePaint, mSecondValuePaint;
        private final float mValueSize, mMinValueSize;
        private final TextPaint mCaptionPaint, mSmallUnitPaint;
        private final Path mFirstLine = new Path();
        private final Path mSecondLine = new Path();
        /**
         * Scratch range shared by both lines; each buildLine uses it before the next call
         * overwrites it.
         */
        private final float[] mRange = new float[2];
        private final String mWindowLabel;
        private String mFirstCaption = "", mSecondCaption = "";
        /**
         * Ellipsized copies of the captions, recomputed by setCaptions and on resize so drawTexts
         * does no measuring.
         */
        private CharSequence mShownFirstCaption = "", mShownSecondCaption = "";
        private String mFirstUnit = "", mSecondUnit = "";
        private ZoneModel mFirstZones, mSecondZones;
        private CharSequence mFirstValue = "", mSecondValue = "";

        DualChartView(Context context, SeriesWindow first, SeriesWindow second,
                SensorLook masterLook, SensorLook guestLook, String windowLabel) {
            super(context, VALUES_DP, 24f);
            mFirst = first; mSecond = second;
            mFirstMinSpan = masterLook.mMinSpan;
            mSecondMinSpan = guestLook.mMinSpan;
            mWindowLabel = windowLabel;
            mFirstLinePaint = TileDraw.stroke(masterLook.mColor, 1.8f * mDp);
            mSecondLinePaint = TileDraw.stroke(guestLook.mColor, 1.5f * mDp);
            mGridPaint = TileDraw.stroke(0x14FFFFFF, 1f);
            mFirstValuePaint = TileDraw.text(context, 24f, TileDraw.lighten(masterLook.mColor, 0.25f), true);
            mSecondValuePaint = TileDraw.text(context, 24f, TileDraw.lighten(guestLook.mColor, 0.25f), true);
            mFirstValuePaint.setTextAlign(Paint.Align.RIGHT); // flush against the captions
            mSecondValuePaint.setTextAlign(Paint.Align.RIGHT); // flush against the captions
            // Full value size, captured before fitTextSize changes the paint, so every draw refits
            // starting from this size.
            mValueSize = mFirstValuePaint.getTextSize();
            mMinValueSize = TileDraw.sp(context, MIN_VALUE_SP);
            mSmallUnitPaint = TileDraw.text(context, 10f, 0xFFDDDDDD, false);
            mSmallUnitPaint.setTextAlign(Paint.Align.RIGHT);
            mCaptionPaint = TileDraw.text(context, 9f, 0xFF999999, false);
            mCaptionPaint.setLetterSpacing(0.04f);
            mCaptionPaint.setTextAlign(Paint.Align.RIGHT);
        }

        /**
         * Nulls become empty strings so the ellipsizing and the unit length checks in drawValue
         * always get text.
         */
        void setCaptions(String first, String firstUnit, String second, String secondUnit) {
            mFirstCaption = first != null ? first : "";
            mSecondCaption = second != null ? second : "";
            mFirstUnit = firstUnit != null ? firstUnit : "";
            mSecondUnit = secondUnit != null ? secondUnit : "";
            fitCaptions();
        }

        void setZones(ZoneModel first, ZoneModel second) {
            mFirstZones = first; mSecondZones = second;
        }

        /**
         * Only stores the texts; nothing shows until refresh or another invalidate.
         */
        void setValues(CharSequence first, CharSequence second) {
            mFirstValue = first != null ? first : ""; mSecondValue = second != null ? second : "";
        }

        void refresh() { rebuild(); invalidate(); }

        /**
         * The chart stops VALUES_DP short of the right edge, leaving the band that drawTexts
         * fills.
         */
        @Override protected void layoutChart(int w, int h, RectF chart) {
            // flush with the texts on the right; breathing room to the left.
            chart.set(10f * mDp, 7f * mDp, w - VALUES_DP * mDp, h - 7f * mDp);
        }

        @Override protected void onChartResized() { fitCaptions(); rebuild(); }

        private void fitCaptions() {
            // Usable caption width is the band minus 16 dp, e.g. 168 − 32 = 136 px at two pixels
            // per dp.
            float width = VALUES_DP * mDp - 16f * mDp;
            mShownFirstCaption = TextUtils.ellipsize(mFirstCaption, mCaptionPaint, width,
                    TextUtils.TruncateAt.END);
            mShownSecondCaption = TextUtils.ellipsize(mSecondCaption, mCaptionPaint, width,
                    TextUtils.TruncateAt.END);
        }

        /** Upper bound on the columns plotted per series. */
        private static final int MAX_COLUMNS = 2048;

        /**
         * Plot area is the chart inset 2 dp each side and 4 dp top and bottom; one column per
         * pixel, clamped to 2..2048, so a 300.7 px plot uses 300 columns.
         */
        private void rebuild() {
            mFirstLine.reset();
            mSecondLine.reset();
            float left = mChart.left + 2f * mDp, top = mChart.top + 4f * mDp;
            float width = mChart.width() - 4f * mDp, height = mChart.height() - 8f * mDp;
            if (width <= 0 || height <= 0) return;
            int columns = Math.min(MAX_COLUMNS, Math.max(2, (int) width));
            buildLine(mFirst, mFirstZones, mFirstMinSpan, columns, left, top, width, height, mFirstLine);
            buildLine(mSecond, mSecondZones, mSecondMinSpan, columns, left, top, width, height, mSecondLine);
        }

        private void buildLine(SeriesWindow series, ZoneModel zones, float minSpan,
                int columns, float left, float top, float width, float height, Path path) {
            // Zero used columns means an empty window, and the path stays reset.
            int used = series.decimate(columns);
            if (used == 0) return;
            // With zones the scale follows the zone table for the series' min and max; otherwise
            // autoRange may decline, and then no line is drawn.
            if (zones != null) {
                TileMath.zoneScale(zones, series.min(), series.max(), mRange);
            } else if (!TileMath.autoRange(series.low(), series.high(), used, minSpan, mRange)) {
                return;
            }
            TileDraw.envelopeLine(series.low(), series.high(), used, left, top, width, height,
                    mRange[0], mRange[1], path);
        }

        @Override protected void drawChart(Canvas canvas) {
            if (mChart.width() <= 0) return;
            canvas.drawRoundRect(mChart, 8f * mDp, 8f * mDp, mBoxPaint);
            // Three grid lines at the quarter heights of the chart box.
            for (int i = 1; i <= 3; ++i) {
                float y = mChart.top + mChart.height() * i / 4f;
                canvas.drawLine(mChart.left, y, mChart.right, y, mGridPaint);
            }
            canvas.drawPath(mSecondLine, mSecondLinePaint);
            canvas.drawPath(mFirstLine, mFirstLinePaint); // primary on top where they overlap
            // The window label sits at the lower left inside the chart box.
            canvas.drawText(mWindowLabel, mChart.left + 6f * mDp, mChart.bottom - 5f * mDp, mAxisPaint);
        }

        @Override protected void drawTexts(Canvas canvas) {
            // Texts are right-aligned 12 dp from the view edge, and baselines scale with the view
            // height.
            float right = getWidth() - 12f * mDp, height = getHeight();
            drawValue(canvas, mFirstValue, mFirstUnit, right, FIRST_VALUE * height, mFirstValuePaint);
            canvas.drawText(mShownFirstCaption, 0, mShownFirstCaption.length(), right,
                    FIRST_CAPTION * height, mCaptionPaint);
            drawValue(canvas, mSecondValue, mSecondUnit, right, SECOND_VALUE * height, mSecondValuePaint);
            canvas.drawText(mShownSecondCaption, 0, mShownSecondCaption.length(), right,
                    SECOND_CAPTION * height, mCaptionPaint);
        }

        /**
         * Draws the unit flush right on the value's baseline and the value to its left,
         * shrinking the value to fit the remaining width.
         */
        private void drawValue(Canvas canvas, CharSequence value, String unit,
                float right, float baseline, TextPaint valuePaint) {
            // The unit takes its measured width plus a 3 dp gap; e.g. at two pixels per dp, a 30
            // px unit leaves the value 168 − 28 − 36 = 104 px.
            float unitWidth = unit.length() > 0
                    ? mSmallUnitPaint.measureText(unit) + 3f * mDp : 0f;
            TileDraw.fitTextSize(valuePaint, value, mValueSize, mMinValueSize,
                    VALUES_DP * mDp - 14f * mDp - unitWidth);
            if (unit.length() > 0) canvas.drawText(unit, right, baseline, mSmallUnitPaint);
            canvas.drawText(value, 0, value.length(), right - unitWidth, baseline, valuePaint);
        }
    }

    /**
     * Single series chart: a filled area with a dashed average line, or, when diverging, ahead and
     * behind areas around a centre zero line, with the envelope line and a dot at the latest value
     * on top of either.
     */
    private static final class LineChartView extends ChartTileView {
        private final Paint mAheadPaint = TileDraw.fill(TileDraw.withAlpha(0xFF66BB6A, 0.45f));
        private final Paint mBehindPaint = TileDraw.fill(TileDraw.withAlpha(0xFFEF5350, 0.45f));
        private final Paint mDotPaint = TileDraw.fill(0xFFFFFFFF);
        private final Path mLine = new Path();
        private final Path mArea = new Path();
        private final Path mAheadArea = new Path();
        private final Path mBehindArea = new Path();
        private final Path mAverageLine = new Path();
        private final Paint mLinePaint, mAreaPaint, mZeroPaint, mAveragePaint;
        private final TextPaint mAheadCaption, mBehindCaption, mWindowCaption;
        private final SeriesWindow mWindow;
        /**
         * Chosen at construction; it decides the chart insets, colours, the range method and which
         * paths rebuild fills.
         */
        private final boolean mDiverging;
        private final float mMinSpan;
        private final String mWindowLabel;
        private final String mAverageLabel;
        private final String mAheadLabel, mBehindLabel;
        private final float[] mRange = new float[2];
        private String mAverageText = "";
        private float mAverageY;
        private boolean mHasAverage, mHasDot;
        private float mDotX, mDotY;

        LineChartView(Context context, SeriesWindow series, SensorLook look, boolean diverging,
                String windowLabel) {
            super(context, diverging ? 132f : 124f, diverging ? 32f : 36f);
            mWindow = series; mDiverging = diverging; mMinSpan = look.mMinSpan;
            mWindowLabel = windowLabel;
            mLinePaint = TileDraw.stroke(diverging ? 0xFFFFFFFF : look.mColor,
                    (diverging ? 1.3f : 1.6f) * mDp);
            mAreaPaint = TileDraw.fill(TileDraw.withAlpha(look.mColor, 0.16f));
            mZeroPaint = TileDraw.stroke(TileDraw.withAlpha(0xFFFFFFFF, 0.4f), mDp);
            mAveragePaint = TileDraw.dashed(TileDraw.withAlpha(0xFFFFFFFF, 0.50f), mDp, 3f * mDp, 3f * mDp);
            mAheadCaption = TileDraw.text(context, 9.5f, 0xFF8FD694, false);
            mBehindCaption = TileDraw.text(context, 9.5f, BEHIND, false);
            mWindowCaption = TileDraw.text(context, 9.5f, 0xFFC8C8C8, false);
            mWindowCaption.setTextAlign(Paint.Align.RIGHT);
            if (diverging) {
                // the gap status uses the badge typeface, slightly spread.
                mStatusPaint.setTypeface(mBadgePaint.getTypeface());
                mStatusPaint.setLetterSpacing(0.06f);
            }
            // Trailing space so the average text, drawn at the label's measured width, follows
            // with a gap.
            mAverageLabel = context.getString(R.string.tile_chart_average) + " ";
            mAheadLabel = context.getString(R.string.tile_chart_ahead);
            mBehindLabel = context.getString(R.string.tile_chart_behind);
        }

        void setAverage(String text) {
            mAverageText = text != null ? text : "";
        }

        void refresh() { rebuild(); invalidate(); }

        @Override protected void layoutChart(int w, int h, RectF chart) {
            // The left edge comes from the base class column; 10 dp are kept free on the right.
            chart.set(mColumn, 7f * mDp, w - 10f * mDp, h - 7f * mDp);
        }

        @Override protected void onChartResized() { rebuild(); }

        private static final int MAX_COLUMNS = 2048; // upper bound on the columns plotted

        /**
         * Plot insets inside the chart box differ by mode; rebuild and drawChart both use these so
         * the zero line matches the areas.
         */
        private float plotLeft() { return mChart.left + (mDiverging ? 2 : 0) * mDp; }
        private float plotTop() { return mChart.top + (mDiverging ? 3 : 4) * mDp; }
        private float plotWidth() { return mChart.width() - (mDiverging ? 8 : 5) * mDp; }
        private float plotHeight() { return mChart.height() - (mDiverging ? 6 : 8) * mDp; }

        /**
         * Every path and flag is cleared first, so an empty window or a refused range leaves
         * nothing stale on screen.
         */
        private void rebuild() {
            mLine.reset();
            mArea.reset();
            mAheadArea.reset();
            mBehindArea.reset();
            mAverageLine.reset();
            mHasAverage = mHasDot = false;
            float left = plotLeft(), top = plotTop();
            float width = plotWidth(), height = plotHeight();
            if (width <= 0 || height <= 0 || mWindow.count() == 0) return;
            // Columns follow the plot width in pixels clamped to 2..2048; decimate returns how
            // many were actually filled.
            int columns = mWindow.decimate(Math.min(MAX_COLUMNS, Math.max(2, (int) width)));
            float[] lows = mWindow.low(), highs = mWindow.high();
            float lo, hi;
            if (mDiverging) {
                // Symmetric range about zero, with MIN_GAP_SECONDS passed as the smallest
                // half-range.
                hi = TileMath.symmetricRange(lows, highs, columns, ChartRenderer.MIN_GAP_SECONDS);
                lo = -hi;
                // Zero is the vertical middle; highs fill from zero up into the ahead area and
                // lows fill from lo up to zero into the behind area, both closing on that line.
                float zero = top + height / 2f;
                TileDraw.envelopeArea(highs, columns, left, top, width, height, lo, hi, 0f, hi, zero, mAheadArea);
                TileDraw.envelopeArea(lows, columns, left, top, width, height, lo, hi, lo, 0f, zero, mBehindArea);
            } else {
                if (!TileMath.autoRange(lows, highs, columns, mMinSpan, mRange)) return;
                lo = mRange[0]; hi = mRange[1];
                // The normal area is filled from the envelope's highs down to the plot bottom.
                TileDraw.envelopeArea(highs, columns, left, top, width, height,
                        lo, hi, lo, hi, top + height, mArea);
                float average = mWindow.mean();
                if (!Float.isNaN(average)) {
                    // The average line spans the whole chart box, wider than the plot it is scaled
                    // to.
                    mAverageY = TileDraw.y(average, top, height, lo, hi);
                    mAverageLine.moveTo(mChart.left, mAverageY);
                    mAverageLine.lineTo(mChart.right, mAverageY);
                    mHasAverage = true;
                }
            }
            TileDraw.envelopeLine(lows, highs, columns, left, top, width, height, lo, hi, mLine);
            float latest = mWindow.latest();
            // No dot when the latest sample is NaN.
            if (!Float.isNaN(latest)) {
                mHasDot = true;
                mDotX = left + width; // always the window's right end
                mDotY = TileDraw.y(latest, top, height, lo, hi);
            }
        }

        @Override protected void drawChart(Canvas canvas) {
            if (mChart.width() <= 0) return;
            canvas.drawRoundRect(mChart, 8f * mDp, 8f * mDp, mBoxPaint);
            // Captions start a little inside the box: 6 dp when diverging, 5 dp otherwise.
            float captionX = mChart.left + (mDiverging ? 6 : 5) * mDp;
            if (mDiverging) {
                // Same zero height as rebuild, recomputed from the shared inset helpers.
                float zero = plotTop() + plotHeight() / 2f;
                canvas.drawPath(mAheadArea, mAheadPaint);
                canvas.drawPath(mBehindArea, mBehindPaint);
                canvas.drawLine(mChart.left, zero, mChart.right, zero, mZeroPaint);
                canvas.drawText(mAheadLabel, captionX, mChart.top + 11f * mDp, mAheadCaption);
                canvas.drawText(mBehindLabel, captionX, mChart.bottom - 5f * mDp, mBehindCaption);
                canvas.drawText(mWindowLabel, mChart.right - 6f * mDp, mChart.top + 11f * mDp, mWindowCaption);
            } else {
                canvas.drawPath(mArea, mAreaPaint);
                if (mHasAverage) {
                    canvas.drawPath(mAverageLine, mAveragePaint);
                    // the label rides the line; near the top it goes below the line.
                    float y = mAverageY - mChart.top < 16f * mDp
                            ? mAverageY + 11f * mDp : mAverageY - 3f * mDp;
                    canvas.drawText(mAverageLabel, captionX, y, mAxisPaint);
                    // The value starts exactly where the measured label ends.
                    canvas.drawText(mAverageText, captionX + mAxisPaint.measureText(mAverageLabel), y, mAxisPaint);
                }
            }
            // The envelope line goes last so it lies over the areas and the average line.
            canvas.drawPath(mLine, mLinePaint);
            if (mHasDot) canvas.drawCircle(mDotX, mDotY, 2.8f * mDp, mDotPaint);
        }
    }
}
