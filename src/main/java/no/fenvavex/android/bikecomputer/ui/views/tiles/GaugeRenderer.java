/*
 * Draws a semicircular gauge tile for zone-based sensors and for cadence, and falls back to the
 * tile's plain content for any other sensor. update picks the band set (zone edges from the tile
 * history's zone model, or the fixed cadence edges). It tracks which set is installed so bands are
 * rebuilt only when that set changes, derives the small top-right text, then passes value,
 * formatted text, unit, label and that text to the inner GaugeView. GaugeView keeps the bands and
 * readings and ellipsizes the label only when the label, the sub text or the size changes. On each
 * draw it lays out the arc around a pivot near the bottom edge, with a dot marking the value.
 */
package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.dashboard.data.TileHistory;
import no.fenvavex.android.bikecomputer.dashboard.tiles.TileMath;
import no.fenvavex.android.bikecomputer.dashboard.zones.ZoneModel;

final class GaugeRenderer extends StyleRenderer {
    private static final String CadenceBand = "80\u2013100";
    private static final float[] CadenceEdges = {40f, 70f, 80f, 100f, 110f, 120f};
    /**
     * One colour per gap between consecutive CadenceEdges, so this array must stay exactly one
     * shorter than the edges (six edges, five bands).
     */
    private static final int[] CadenceColors = {-1092784, -22746, -10044566, -22746, -1092784};

    private GaugeView mGauge;
    private ZoneModel mBandZones;
    private boolean mCadenceBands;
    /**
     * Cache key for mSub. Long.MIN_VALUE means nothing has been derived yet; it differs from the
     * key for a null reading, which is Long.MIN_VALUE + 1.
     */
    private long mSubKey = Long.MIN_VALUE;
    private String mSub = "";

    @Override
    protected void onAttach() {
        mGauge = new GaugeView(context());
        mViews.mDecoration.addView(mGauge, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void update(Double value, History hist, TileHistory src, long userId) {
        History.SensorType sensor = mHost.getSensorType();
        String sub;

        ZoneModel.Kind kind = ZoneModel.kindOf(sensor);
        if (kind != null) {
            ZoneModel zm = src.zones(kind, userId);
            // With no zone model for this user, the gauge is hidden and a hint is shown, and
            // update returns before touching the gauge.
            if (zm == null) {
                showPlainValue();
                showZoneHint(kind);
                return;
            }
            // This is an identity comparison, so bands are rebuilt only when the tile history
            // returns a different model object. Clearing mCadenceBands makes a later switch to
            // cadence reinstall its bands.
            if (zm != mBandZones) {
                setZoneBands(zm);
                mBandZones = zm;
                mCadenceBands = false;
                mSubKey = Long.MIN_VALUE;   // force a re-derive for the new set
            }
            sub = zoneSub(value, zm);
        } else if (sensor == History.SensorType.CADENCE
                || sensor == History.SensorType.CADENCE_ZERO) {
            if (!mCadenceBands) {
                mGauge.setBands(CadenceEdges, CadenceColors);
                mCadenceBands = true;
                // Clearing mBandZones makes a later zone reading rebuild the zone bands even if
                // the same model object comes back.
                mBandZones = null;
            }
            sub = CadenceBand;
        } else {
            showPlainValue();
            return;
        }

        // INVISIBLE rather than GONE keeps the content's layout space while the gauge draws over
        // it. A null value reaches the gauge as NaN, which hides the marker and lights no band,
        // while the formatter still receives the raw value.
        mViews.mContent.setVisibility(View.INVISIBLE);
        mViews.mNote.setVisibility(View.GONE);
        mGauge.setVisibility(View.VISIBLE);
        mGauge.setValue(value != null ? value : Double.NaN,
                mHost.getFormatter().format(value), mHost.getUnitLabel(), mHost.getLabel(), sub);
    }

    /**
     * Returns the cached text unless the key changes. For power with a positive reference, the key
     * is the reading as a rounded percent of the reference: 250 against 200 gives round(125.0) =
     * 125 and "125% FTP". Otherwise the key is the model's zone index, shown as that zone's short
     * name. A null reading yields an empty string.
     */
    private String zoneSub(Double value, ZoneModel zm) {
        double ref = zm.reference();
        boolean pct = zm.getKind() == ZoneModel.Kind.POWER && ref > 0;
        long key = value == null ? Long.MIN_VALUE + 1
                : (pct ? Math.round((double) value / ref * 100.0) : zm.zoneOf(value));
        if (key != mSubKey) {
            mSubKey = key;
            mSub = value == null ? "" :
                    pct ? String.format(Locale.getDefault(), "%d%% FTP", key)
                        : zm.shortName((int) key);
        }
        return mSub;
    }

    private void showPlainValue() {
        mGauge.setVisibility(View.GONE);
        mViews.mContent.setVisibility(View.VISIBLE);
    }

    /** Map the configured zone edges onto gauge bands, clipped to the visible scale. */
    private void setZoneBands(ZoneModel zm) {
        int n = zm.count();
        double min = zm.scaleStart();
        double max = zm.getKind() == ZoneModel.Kind.POWER && n > 1
                ? zm.upperBound(n - 2) : zm.scaleEnd();   // power scale ends at the top of the second-last zone

        // The first pass counts zones that keep a non-empty span after clipping to [min, max], so
        // both arrays can be sized exactly. Each band starts at the previous kept edge, not at the
        // zone's own lower bound. With scale start 0, upper bounds 100, 150, 200, 300, max 200,
        // and the last zone starting at 200, that zone is skipped and the edges become {0, 100,
        // 150, 200}.
        int visible = 0;
        for (int i = 0; i < n; i++) {
            if (Math.min(zm.upperBound(i), max) > Math.max(zm.lowerBound(i), min)) visible++;
        }
        float[] edges = new float[visible + 1];
        int[] colors = new int[visible];
        int k = 0;
        edges[0] = (float) min;
        // Repeats the first pass's test, and k < visible stops the loop once every counted band is
        // filled.
        for (int i = 0; i < n && k < visible; i++) {
            double hi = Math.min(zm.upperBound(i), max);
            if (hi <= Math.max(zm.lowerBound(i), min)) continue;
            colors[k] = zm.color(i);
            edges[++k] = (float) hi;
        }
        mGauge.setBands(edges, colors);
    }

    // ---------------------------------------------------------------- view --

    private static final class GaugeView extends View {
        private static final float RADIUS_DP = 52f;
        private static final float BAND_DP = 8f;
        private static final float INACTIVE_ALPHA = 0.35f;
        /**
         * Trimmed from each end of every band arc, so neighbouring bands are separated by twice
         * this angle.
         */
        private static final float GAP_DEGREES = 0.72f;
        private static final float SIDE_DP = 12f;

        private final float mDp;
        private final Paint mBandPaint;
        private final Paint mMarkerStroke;
        private final Paint mMarkerFill = TileDraw.fill(Color.WHITE);
        private final TextPaint mValuePaint;
        private final TextPaint mUnitPaint;
        private final TextPaint mLabelPaint;
        private final TextPaint mSubPaint;
        private final RectF mOval = new RectF();

        private float[] mEdges = new float[0];
        private int[] mColors = new int[0];
        private double mValue = Double.NaN;
        private String mValueText = "";
        private String mUnit = "";
        private String mLabel = "";
        /**
         * The label as last ellipsized by fitLabel; onDraw draws this instead of mLabel.
         */
        private CharSequence mShownLabel = "";
        private String mSub = "";

        GaugeView(Context context) {
            super(context);
            mDp = TileDraw.dp(context, 1);
            mBandPaint = TileDraw.stroke(Color.WHITE, TileDraw.dp(context, BAND_DP));
            mBandPaint.setStrokeCap(Paint.Cap.BUTT);
            mMarkerStroke = TileDraw.stroke(Color.BLACK, TileDraw.dp(context, 1.5f));
            mValuePaint = TileDraw.text(context, 24f, Color.WHITE, true);
            mValuePaint.setTextAlign(Paint.Align.CENTER);
            mUnitPaint = TileDraw.text(context, 10f, 0xFFBBBBBB, false);
            mUnitPaint.setTextAlign(Paint.Align.CENTER);
            mLabelPaint = TileDraw.text(context, 11f, 0xFFBBBBBB, false);
            mLabelPaint.setLetterSpacing(0.04f);
            mSubPaint = TileDraw.text(context, 10.5f, 0xFFDDDDDD, false);
            mSubPaint.setTextAlign(Paint.Align.RIGHT);
        }

        void setBands(float[] edges, int[] colors) {
            mEdges = edges;
            mColors = colors;
            invalidate();
        }

        void setValue(double value, String valueText, String unit, String label, String sub) {
            // Ellipsizing the label needs sub's measured width only when the label or sub
            // changes, which is exactly when a re-fit is needed.
            boolean refit = !label.equals(mLabel) || !(sub != null ? sub : "").equals(mSub)
                    || mShownLabel.length() == 0;
            mValue = value;
            mValueText = valueText;
            mUnit = unit != null ? unit : "";
            // mSub is assigned before fitLabel runs, so the width it measures is the new sub
            // text's.
            mSub = sub != null ? sub : "";
            if (refit) {
                mLabel = label;
                fitLabel();
            }
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            fitLabel();
        }

        /**
         * Ellipsize the label against the space sub leaves. Laid out here rather than in
         * onDraw so a long label costs nothing per frame and never overlaps sub.
         */
        private void fitLabel() {
            // Subtracts the two 12dp side margins, the sub width and an 8dp gap. At dp 2, a 300px
            // width with a 60px sub leaves 300 - 48 - 60 - 16 = 176px. Before layout, or when no
            // space is left, the full label is kept unellipsized.
            float avail = getWidth() - 24 * mDp - mSubPaint.measureText(mSub) - 8 * mDp;
            mShownLabel = getWidth() <= 0 || avail <= 0 ? mLabel
                    : TextUtils.ellipsize(mLabel, mLabelPaint, avail, TextUtils.TruncateAt.END);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float dp = mDp;
            float cx = getWidth() / 2f;
            // Pivot near the bottom edge; the radius is capped by the label row above
            // and by the tile sides.
            float cy = getHeight() - 8 * dp;
            // For example, at dp 2 a 200×120 view gives cx 100 and cy 104, so the radius is
            // min(104, 56, 68) = 56.
            float radius = Math.min(RADIUS_DP * dp,
                    Math.min(cy - 24 * dp, cx - 16 * dp));

            canvas.drawText(mShownLabel, 0, mShownLabel.length(), SIDE_DP * dp, 18 * dp, mLabelPaint);
            canvas.drawText(mSub, getWidth() - SIDE_DP * dp, 18 * dp, mSubPaint);

            // The dial is skipped when the radius would be 10dp or less, or when fewer than two
            // edges (no band) are set. Label, sub, value and unit still draw.
            if (radius > 10 * dp && mEdges.length > 1) drawDial(canvas, cx, cy, radius, dp);

            // The value baseline sits 9dp above the pivot and the unit 5dp below it, inside the
            // arc.
            canvas.drawText(mValueText, cx, cy - 9 * dp, mValuePaint);
            canvas.drawText(mUnit, cx, cy + 5 * dp, mUnitPaint);
        }

        private void drawDial(Canvas canvas, float cx, float cy, float radius, float dp) {
            float min = mEdges[0], max = mEdges[mEdges.length - 1];
            // Clamp just inside max so a reading at or past the scale end still
            // lights the last band.
            double clamped = Double.isNaN(mValue) ? Double.NaN
                    : Math.max(min, Math.min(max - 1e-3, mValue));

            mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // Canvas angles run clockwise from three o'clock, so 180° is the left end and the
            // sweep crosses the top to 360°. A band covering fractions 0 to 0.5 starts at 180.72°
            // and sweeps 88.56°. A NaN clamped value fails both comparisons, so every band draws
            // at INACTIVE_ALPHA.
            for (int i = 0; i < mColors.length; i++) {
                float from = TileMath.fraction(mEdges[i], min, max);
                float to = TileMath.fraction(mEdges[i + 1], min, max);
                boolean active = clamped >= mEdges[i] && clamped < mEdges[i + 1];
                mBandPaint.setColor(TileDraw.withAlpha(mColors[i],
                        active ? 1f : INACTIVE_ALPHA));
                canvas.drawArc(mOval, 180f + from * 180f + GAP_DEGREES,
                        (to - from) * 180f - 2 * GAP_DEGREES, false, mBandPaint);
            }

            if (Double.isNaN(mValue)) return;
            float f = TileMath.fraction(mValue, min, max);
            double angle = Math.PI * (1.0 + f);   // 180° at min, 270° at mid, 360° at max
            // Screen y grows downward, so sin(1.5π) = -1 puts a mid-scale value at the top of the
            // arc. The fill is drawn before the stroke so the outline sits over the dot.
            float x = cx + (float) Math.cos(angle) * radius;
            float y = cy + (float) Math.sin(angle) * radius;
            canvas.drawCircle(x, y, 5.5f * dp, mMarkerFill);
            canvas.drawCircle(x, y, 5.5f * dp, mMarkerStroke);
        }
    }
}
