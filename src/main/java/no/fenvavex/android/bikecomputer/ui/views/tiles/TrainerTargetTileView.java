/*
 * Draws a trainer target tile that compares live power with the trainer's target power. Power
 * arrives through the SensorListener callback as a 3-sample average, and each reading calls
 * refresh, which rebuilds the power, target and difference texts and picks one zone colour for the
 * difference and the marker. onDraw lays out the text line and then drawBar places the tolerance
 * band, the target tick and the power marker on one track using TargetBand fractions. The listener
 * is registered in onStart only for a live tile with an activity, and removed in onStop.
 */
package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Location;
import android.text.TextPaint;

import java.util.Locale;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.SensorListener;
import no.fenvavex.android.bikecomputer.TrainerStatus;
import no.fenvavex.android.bikecomputer.dashboard.tiles.SensorFormatter;
import no.fenvavex.android.bikecomputer.dashboard.tiles.TargetBand;
import no.fenvavex.android.bikecomputer.dashboard.tiles.TrainerText;
import no.fenvavex.android.bikecomputer.ui.views.SensorValueView;

/**
 * Shows live power against the trainer's target power, with the difference
 * coloured by how far off it is and a bar marking the tolerance band.
 */
public final class TrainerTargetTileView extends TrainerTileView implements SensorListener {

    private static final float BAR_HEIGHT_DP = 8f;
    private static final float BAR_TOP_DP = 64f;
    private static final float MARKER_DP = 5.5f;
    private static final float TICK_DP = 5f;
    private static final int TRACK = 0x22FFFFFF;
    private static final int BAND = 0x5566BB6A;
    private static final int OUTLINE = 0xFF000000;

    /** A made-up reading shown in the preview instead of live power. */
    private static final double PREVIEW_POWER = 236;

    private final Paint mTrackPaint = TileDraw.fill(TRACK);
    private final Paint mBandPaint = TileDraw.fill(BAND);
    private final Paint mMarkerPaint = TileDraw.fill(0xFF66BB6A);
    private final Paint mTickPaint;
    private final Paint mOutlinePaint;
    private final TextPaint mLabelPaint;
    private final TextPaint mTargetPaint;
    private final TextPaint mPowerPaint;
    private final TextPaint mUnitPaint;
    private final TextPaint mDeltaPaint;
    private final float mPowerSize;
    private final float mMinPowerSize;

    private final String mLabel;
    private final String mNoTarget;

    /**
     * Null until a reading arrives or the preview fills it in, and then the tile shows a dash, no
     * difference and no marker.
     */
    private Double mPower;
    private String mPowerText = "\u2014";
    private String mTargetText = "";
    private String mDeltaText = "";
    private int mZoneColor = 0xFF66BB6A;

    public TrainerTargetTileView(Context context) {
        super(context);
        mLabelPaint = TileDraw.text(context, 12, 0xFFBBBBBB, false);
        mLabelPaint.setLetterSpacing(0.03f);
        mTargetPaint = TileDraw.text(context, 13.5f, Color.WHITE, false);
        mTargetPaint.setTextAlign(Paint.Align.RIGHT);
        mPowerPaint = TileDraw.text(context, 30, Color.WHITE, true);
        mUnitPaint = TileDraw.text(context, 12, 0xFFBBBBBB, false);
        mDeltaPaint = TileDraw.text(context, 20, 0xFF66BB6A, true);
        mDeltaPaint.setTextAlign(Paint.Align.RIGHT);
        mTickPaint = TileDraw.stroke(Color.WHITE, mDp * 2);
        mOutlinePaint = TileDraw.stroke(OUTLINE, mDp);
        mPowerSize = TileDraw.sp(context, 30);
        mMinPowerSize = TileDraw.sp(context, 16);

        mLabel = context.getString(R.string.tile_target_label);
        mNoTarget = context.getString(R.string.tile_target_none);
        refresh();
    }

    @Override
    public void bindPreview(TrainerStatus status) {
        // The preview reading is set before the superclass handles the status, so it is in place
        // for any refresh that follows.
        mPower = PREVIEW_POWER;
        super.bindPreview(status);
    }

    @Override
    protected void onStatusChanged() {
        refresh();
    }

    /**
     * The colour is green on target, red when TargetBand calls the zone far, and amber otherwise.
     * For example, with power 236 and target 250, the difference passed on is -14. Without a
     * target or a reading, the difference is empty and green is kept.
     */
    private void refresh() {
        Double target = mStatus.targetPower();
        mPowerText = mPower != null ? String.format(Locale.getDefault(), "%.0f", mPower)
                : "\u2014";
        mTargetText = target != null
                ? getContext().getString(R.string.tile_target_target, TrainerText.watts(target))
                : mNoTarget;

        int zone = 0xFF66BB6A;
        if (target != null && mPower != null) {
            TargetBand.Zone band = TargetBand.zoneOf(mPower, target);
            mDeltaText = TrainerText.wattsDifference(mPower - target);
            zone = band == TargetBand.Zone.ON_TARGET ? 0xFF66BB6A
                    : (band.isFar() ? 0xFFEF5350 : 0xFFFFA726);
        } else {
            mDeltaText = "";
        }
        mZoneColor = zone;
        mDeltaPaint.setColor(zone);
        mMarkerPaint.setColor(zone);
        mTargetPaint.setColor(target != null ? Color.WHITE : 0xFFBBBBBB);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = mDp * 12;
        float right = getWidth() - mDp * 12;
        float top = mDp * 18;
        float valueBaseline = mDp * 50;

        canvas.drawText(mLabel, left, top, mLabelPaint);
        canvas.drawText(mTargetText, right, top, mTargetPaint);

        // The delta is right-aligned while the power value is left-aligned, so
        // together they form one line. The power value shrinks before it can
        // collide with the delta.
        float deltaWidth = mDeltaText.length() > 0
                ? mDeltaPaint.measureText(mDeltaText) + mDp * 8 : 0;
        float unitWidth = mUnitPaint.measureText(" W");
        // The power gets what is left after both paddings, the difference with its 8dp gap, and
        // the unit. Its fitted width is used to place the unit right after it.
        float valueMax = getWidth() - 2 * mDp * 12 - deltaWidth - unitWidth;
        float valueWidth = TileDraw.fitTextSize(mPowerPaint, mPowerText, mPowerSize, mMinPowerSize, valueMax);
        canvas.drawText(mPowerText, left, valueBaseline, mPowerPaint);
        canvas.drawText(" W", left + valueWidth, valueBaseline, mUnitPaint);
        if (mDeltaText.length() > 0)
            canvas.drawText(mDeltaText, right, valueBaseline, mDeltaPaint);

        drawBar(canvas, left, right);
    }

    /**
     * Draws a track with the tolerance band around the target, a tick at the
     * target and a marker at the current power.
     */
    private void drawBar(Canvas canvas, float left, float right) {
        // Without a target there is nothing to compare against, so no track is drawn.
        Double target = mStatus.targetPower();
        if (target == null)
            return;

        float top = mDp * BAR_TOP_DP;
        float bottom = top + mDp * BAR_HEIGHT_DP;
        float width = right - left;
        float corner = mDp * BAR_HEIGHT_DP / 2;

        canvas.drawRoundRect(left, top, right, bottom, corner, corner, mTrackPaint);

        double tolerance = TargetBand.tolerance(target);
        // The band runs from target minus tolerance to target plus tolerance, both mapped through
        // the same fraction as the marker so they share one scale.
        float bandLeft = left + TargetBand.fraction(target - tolerance, target) * width;
        float bandRight = left + TargetBand.fraction(target + tolerance, target) * width;
        canvas.drawRect(bandLeft, top, bandRight, bottom, mBandPaint);

        float mid = left + TargetBand.fraction(target, target) * width;
        canvas.drawLine(mid, top - mDp * TICK_DP, mid, bottom + mDp * TICK_DP, mTickPaint);

        if (mPower == null)
            return;
        float x = left + TargetBand.fraction(mPower, target) * width;
        float y = (top + bottom) / 2;
        // The marker is filled in the zone colour and then outlined, so it stays visible over the
        // band of the same hue.
        canvas.drawCircle(x, y, mDp * MARKER_DP, mMarkerPaint);
        canvas.drawCircle(x, y, mDp * MARKER_DP, mOutlinePaint);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Preview tiles do not subscribe and keep the made-up reading.
        if (mActivity != null && !mPreview)
            mActivity.mSensorFusion.addSensorListener(this, History.SensorType.POWER_ZERO);
    }

    @Override
    public void onStop() {
        // Removal runs for preview tiles too, even though they never subscribed.
        if (mActivity != null)
            mActivity.mSensorFusion.removeSensorListener(this);
        super.onStop();
    }

    @Override
    public void setValue(History sensorHistory, History.SensorType sensorType, long userId) {
        // Readings for other sensors or other users are ignored; the averaged value replaces
        // mPower and the tile redraws.
        if (sensorType == History.SensorType.POWER_ZERO && mActivity != null
                && mActivity.isCurrentUser(userId)) {
            mPower = SensorFormatter.valueOf(sensorHistory, SensorValueView.Display.AVERAGE,
                    History.Average.AVERAGE_3);
            refresh();
            invalidate();
        }
    }

    /**
     * The tile takes power only from the history overload, so direct values and location updates
     * are ignored.
     */
    @Override
    public void setValue(Double value, History.SensorType sensorType, long userId) {
    }

    @Override
    public void setLocation(Location location) {
    }

    @Override
    public void setLocationAddress(Address address) {
    }

}
