/*
 * Draws a trainer status tile: a fixed label, a coloured dot with the state text beside it, and a
 * detail line below. onStatusChanged rebuilds the state, dot colour and detail from mStatus.
 * layoutTexts ellipsizes the texts to the current width, both after a status change and after a
 * size change, and onDraw draws only the ellipsized copies.
 */
package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import no.fenvavex.android.bikecomputer.R;

/**
 * A status readout -- state dot, the trainer's name, and the mode with its
 * target.
 */
public final class TrainerStatusTileView extends TrainerTileView {

    private static final float DOT_DP = 5f;
    private static final float DOT_GAP_DP = 8f;

    private final Paint mDotPaint = TileDraw.fill(0xFF9E9E9E);
    private final TextPaint mLabelPaint;
    private final TextPaint mStatePaint;
    private final TextPaint mDetailPaint;

    private final String mLabel;
    private String mState = "";
    private String mDetail = "";

    /** The texts after ellipsizing to the available width. */
    private CharSequence mShownState = "";
    private CharSequence mShownDetail = "";

    public TrainerStatusTileView(Context context) {
        super(context);
        mLabelPaint = TileDraw.text(context, 12, 0xFFBBBBBB, false);
        mLabelPaint.setLetterSpacing(0.03f);
        mStatePaint = TileDraw.text(context, 18, Color.WHITE, true);
        mDetailPaint = TileDraw.text(context, 11, 0xFFBBBBBB, false);
        mLabel = context.getString(R.string.tile_trainer_label);
        onStatusChanged();
    }

    @Override
    protected void onStatusChanged() {
        mState = stateText(mStatus);
        mDotPaint.setColor(stateColor(mStatus));
        // No trainer and state 3 each get a fixed hint; any other case shows the trainer name with
        // its mode and target.
        if (!mStatus.hasTrainer()) {
            mDetail = getContext().getString(R.string.tile_trainer_noTrainerHint);
        } else if (mStatus.mState == 3) {
            mDetail = getContext().getString(R.string.tile_trainer_refusedHint);
        } else {
            mDetail = mStatus.mName + " \u00b7 " + modeAndTarget(mStatus);
        }
        layoutTexts();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutTexts();
    }

    /**
     * The width leaves 12dp of padding on each side; the state line gives up another 18dp for the
     * dot diameter of 10dp plus the 8dp gap. Before the first layout the width is zero or less,
     * and the shown texts stay as they were.
     */
    private void layoutTexts() {
        float width = getWidth() - mDp * 24;
        if (width <= 0)
            return;
        float dot = mDp * DOT_DP * 2 + mDp * DOT_GAP_DP;
        mShownState = TextUtils.ellipsize(mState, mStatePaint, width - dot,
                TextUtils.TruncateAt.END);
        // A trainer with a long name would otherwise run past the tile's edge.
        mShownDetail = TextUtils.ellipsize(mDetail, mDetailPaint, width,
                TextUtils.TruncateAt.END);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = mDp * 12;
        float stateY = getHeight() * 0.58f;
        canvas.drawText(mLabel, pad, mDp * 18, mLabelPaint);
        // Centres the dot on the text's ascent-to-descent box rather than on the baseline: with
        // ascent -20 and descent 5, cy = stateY - 12.5 + 5 = stateY - 7.5, halfway between stateY
        // - 20 and stateY + 5.
        float cy = stateY - (mStatePaint.descent() - mStatePaint.ascent()) / 2 + mStatePaint.descent();
        canvas.drawCircle(pad + mDp * DOT_DP, cy, mDp * DOT_DP, mDotPaint);
        canvas.drawText(mShownState, 0, mShownState.length(), pad + mDp * DOT_DP * 2 + mDp * DOT_GAP_DP,
                stateY, mStatePaint);
        canvas.drawText(mShownDetail, 0, mShownDetail.length(), pad, getHeight() - mDp * 12, mDetailPaint);
    }

}
