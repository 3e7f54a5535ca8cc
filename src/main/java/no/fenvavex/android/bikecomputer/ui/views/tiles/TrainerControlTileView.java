/*
 * Draws a trainer control tile with a step button at each side and a text column in the middle,
 * and turns touches on it into trainer commands. onSizeChanged sizes the three regions, and
 * layoutTexts fits the title and hint into the centre column. onTouchEvent records which region is
 * pressed and posts either the repeat runnable or the long-press runnable; cancelPress removes
 * both and clears the press. Status changes rebuild the texts, and a long press on the centre
 * opens a dialog that either sets a manual mode or releases it through the activity.
 */
package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import androidx.appcompat.app.AlertDialog;

import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.dashboard.tiles.TrainerText;

/**
 * Splits the tile into two step buttons around a centre area. Tapping -/+
 * steps the trainer once; holding repeats. A long press on the centre opens
 * the mode chooser.
 */
public final class TrainerControlTileView extends TrainerTileView {

    /**
     * Regions a touch can land in; mPressed holds one of them while a finger is down.
     */
    private static final int NONE = 0;
    private static final int MINUS = 1;
    private static final int PLUS = 2;
    private static final int MIDDLE = 3;
    /** Modes the chooser offers, in display order. */
    private static final int[] MODES = {0, 1, 2, 3};
    /**
     * The step buttons take 26% of the width but never more than 96dp, so a wide tile gives the
     * extra space to the centre column.
     */
    private static final float BUTTON_FRACTION = 0.26f;
    private static final float BUTTON_MAX_DP = 96f;
    private static final float BUTTON_INSET_DP = 6f;
    private static final float BUTTON_RADIUS_DP = 12f;
    private static final int BUTTON_FILL = 0x22FFFFFF;
    private static final int BUTTON_PRESSED = 0x66FFFFFF;
    private static final int BUTTON_DISABLED = 0x0DFFFFFF;
    private static final int MIDDLE_PRESSED = 0x18FFFFFF;
    private static final int DISABLED_ALPHA = 77;
    /**
     * The first repeat fires 400 ms after the press and later ones every 200 ms, so holding for
     * one second steps four times.
     */
    private static final long HOLD_DELAY_MS = 400;
    private static final long REPEAT_MS = 200;
    private static final String GLYPH_MINUS = "\u2212";
    private static final String GLYPH_PLUS = "+";

    private final Paint mButtonFill = TileDraw.fill(BUTTON_FILL);
    private final Paint mButtonPressed = TileDraw.fill(BUTTON_PRESSED);
    private final Paint mButtonDisabled = TileDraw.fill(BUTTON_DISABLED);
    private final Paint mMiddlePressed = TileDraw.fill(MIDDLE_PRESSED);
    private final TextPaint mGlyphPaint;
    private final TextPaint mTitlePaint;
    private final TextPaint mValuePaint;
    private final TextPaint mHintPaint;

    private final RectF mMinus = new RectF();
    private final RectF mPlus = new RectF();
    private final RectF mMiddle = new RectF();

    private final float mValueSize;
    private final float mMinValueSize;

    private String mTitle = "";
    private String mValue = "\u2014";
    private String mHint = "";
    private int mHintColor = 0xFFBBBBBB;

    /** The title and hint after ellipsizing to the centre column. */
    private CharSequence mShownTitle = "";
    private CharSequence mShownHint = "";

    private int mPressed = NONE;
    /**
     * Set once the repeat has stepped at least once; ACTION_UP then skips its own single step so a
     * hold adds no extra step on release.
     */
    private boolean mRepeated;

    /**
     * Posted on a step-button press; it reschedules itself until cancelPress removes it or the
     * press moves to another region.
     */
    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            // The press may have been moved to the centre or cleared by the time this runs, and
            // then nothing should step.
            if (mPressed != MINUS && mPressed != PLUS)
                return;
            if (!mRepeated) {
                // Once repeating, keep the parent from taking over the gesture.
                ViewParent parent = getParent();
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);
            }
            mRepeated = true;
            step(mPressed == PLUS ? 1 : -1);
            postDelayed(this, REPEAT_MS);
        }
    };

    /**
     * Posted on a centre press after the system long-press timeout; it clears the press first so
     * the centre highlight is gone and the later ACTION_UP does not count as a step.
     */
    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            if (mPressed != MIDDLE)
                return;
            mPressed = NONE;
            invalidate();
            showModeChooser();
        }
    };

    public TrainerControlTileView(Context context) {
        super(context);
        mTitlePaint = TileDraw.text(context, 12, 0xFFBBBBBB, false);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setLetterSpacing(0.03f);
        mValuePaint = TileDraw.text(context, 30, Color.WHITE, true);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mHintPaint = TileDraw.text(context, 10.5f, 0xFFBBBBBB, false);
        mHintPaint.setTextAlign(Paint.Align.CENTER);
        mGlyphPaint = TileDraw.text(context, 34, Color.WHITE, true);
        mGlyphPaint.setTextAlign(Paint.Align.CENTER);
        mValueSize = TileDraw.sp(context, 30);
        mMinValueSize = TileDraw.sp(context, 14);
        // Fills the texts at once; layoutTexts cannot fit them yet because mMiddle is still empty,
        // so the shown title and hint stay empty until the first onSizeChanged.
        onStatusChanged();
    }

    /**
     * Rebuilds the title, target value and hint from mStatus; the hint colour is reset to grey
     * first so a warning colour from an earlier state does not carry over.
     */
    @Override
    protected void onStatusChanged() {
        mTitle = title();
        mValue = TrainerText.target(mStatus.mMode, mStatus.mTarget);
        mHintColor = 0xFFBBBBBB;
        // The order matters: the state checks only run when a trainer is present, and state 1 only
        // gives the waiting hint outside mode 0.
        if (!mStatus.hasTrainer()) {
            mHint = getContext().getString(R.string.tile_trainer_noTrainer);
        } else if (mStatus.mState == 0) {
            mHint = getContext().getString(R.string.tile_trainer_notConnected);
            mHintColor = 0xFFFFA726;
        } else if (mStatus.mState == 3) {
            mHint = getContext().getString(R.string.tile_trainer_stateRefused);
            mHintColor = 0xFFEF5350;
        } else if (mStatus.mState == 1
                && mStatus.mMode != 0) {
            mHint = getContext().getString(R.string.tile_trainer_waiting);
            mHintColor = 0xFFFFA726;
        } else {
            mHint = getContext().getString(R.string.tile_trainer_holdHint);
        }
        layoutTexts();
    }

    /**
     * Mode 0 shows just its mode name; other modes add the source name, and source 2 also adds the
     * course difficulty.
     */
    private String title() {
        if (mStatus.mMode == 0)
            return modeName(0);
        // A course source also shows the course difficulty.
        if (mStatus.mSource == 2)
            return getContext().getString(R.string.tile_trainer_courseDifficulty,
                    modeName(mStatus.mMode),
                    sourceName(mStatus.mSource),
                    Double.valueOf(mStatus.mCourseDifficulty));
        return getContext().getString(R.string.tile_trainer_modeSource,
                modeName(mStatus.mMode), sourceName(mStatus.mSource));
    }

    private void layoutTexts() {
        float width = mMiddle.width() - mDp * 12;
        // Before the first layout the column width is zero or less, and the last ellipsized texts
        // are kept.
        if (width <= 0)
            return;
        // A hint wider than the centre column would run through the step button
        // beside it.
        mShownTitle = TextUtils.ellipsize(mTitle, mTitlePaint, width,
                TextUtils.TruncateAt.END);
        mShownHint = TextUtils.ellipsize(mHint, mHintPaint, width,
                TextUtils.TruncateAt.END);
    }

    /**
     * For example, with w = 400 px at 2 px per dp: button = min(104, 192) = 104 and inset = 12, so
     * minus spans 12..98, plus spans 302..388 and the centre spans 104..296. The buttons sit only
     * half an inset away from the centre.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float button = Math.min(w * BUTTON_FRACTION, mDp * BUTTON_MAX_DP);
        float inset = mDp * BUTTON_INSET_DP;
        mMinus.set(inset, inset, button - inset / 2, h - inset);
        mPlus.set(w - button + inset / 2, inset, w - inset, h - inset);
        mMiddle.set(button, 0, w - button, h);
        layoutTexts();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean enabled = canStep();
        drawButton(canvas, mMinus, GLYPH_MINUS, mPressed == MINUS, enabled);
        drawButton(canvas, mPlus, GLYPH_PLUS, mPressed == PLUS, enabled);

        if (mPressed == MIDDLE)
            canvas.drawRoundRect(mMiddle, mDp * 12, mDp * 12, mMiddlePressed);

        float x = mMiddle.centerX();
        float height = getHeight();
        canvas.drawText(mShownTitle, 0, mShownTitle.length(), x, mDp * 18, mTitlePaint);
        // The value is fitted on every draw, between 30sp and 14sp, to the centre width less 12dp.
        TileDraw.fitTextSize(mValuePaint, mValue, mValueSize, mMinValueSize,
                mMiddle.width() - mDp * 12);
        canvas.drawText(mValue, x, height * 0.63f, mValuePaint);
        mHintPaint.setColor(mHintColor);
        canvas.drawText(mShownHint, 0, mShownHint.length(), x, height - mDp * 10, mHintPaint);
    }

    /**
     * The disabled fill wins over pressed, and the glyph is dimmed to alpha 77 of 255 when
     * stepping is off.
     */
    private void drawButton(Canvas canvas, RectF rect, String glyph, boolean pressed, boolean enabled) {
        Paint fill = !enabled ? mButtonDisabled : (pressed ? mButtonPressed : mButtonFill);
        float radius = mDp * BUTTON_RADIUS_DP;
        canvas.drawRoundRect(rect, radius, radius, fill);
        mGlyphPaint.setAlpha(enabled ? 255 : DISABLED_ALPHA);
        canvas.drawText(glyph, rect.centerX(),
                ChartTileView.centeredBaseline(mGlyphPaint, rect.centerY()), mGlyphPaint);
    }

    /**
     * The preview reads the stored flag; a live tile asks the status.
     */
    private boolean canStep() {
        return mPreview ? mStatus.mCanStep : mStatus.canStep();
    }

    /**
     * The side regions cover the whole strip outside the centre, including the insets around the
     * button shapes. Inside the centre columns, a y value outside the view gives NONE.
     */
    private int regionAt(float x, float y) {
        if (x < mMiddle.left)
            return MINUS;
        if (x > mMiddle.right)
            return PLUS;
        return y >= 0 && y <= getHeight() ? MIDDLE : NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false in the preview or without an activity leaves the touch to other views.
        if (mPreview || mActivity == null)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The centre takes presses even when no step is possible; the
                // step buttons only when stepping is allowed.
                int region = regionAt(event.getX(), event.getY());
                if (region == NONE || (region != MIDDLE && !canStep()))
                    return false;
                mPressed = region;
                mRepeated = false;
                // The centre waits for a long press; a step button waits for the hold delay before
                // repeating.
                if (region == MIDDLE)
                    postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                else
                    postDelayed(mRepeat, HOLD_DELAY_MS);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // The press and direction are read before cancelPress resets mPressed to NONE. A
                // quick tap steps once on release, while a released hold or a centre press does
                // not step.
                boolean wasStep = (mPressed == MINUS || mPressed == PLUS) && !mRepeated;
                int direction = mPressed == PLUS ? 1 : -1;
                cancelPress();
                if (wasStep) {
                    step(direction);
                    performClick();
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                // Leaving the pressed region cancels the press, so a held
                // repeat stops as soon as the finger moves off the button.
                if (mPressed != NONE && regionAt(event.getX(), event.getY()) != mPressed)
                    cancelPress();
                return true;
            // A cancelled gesture, for example one taken over by a parent, stops any repeat or
            // pending long press without stepping.
            case MotionEvent.ACTION_CANCEL:
                cancelPress();
                return true;
            default:
                return false;
        }
    }

    /**
     * The override only calls the superclass; a quick tap on a step button calls it after
     * stepping.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Both runnables are removed, so neither a repeat nor the chooser can fire after the press
     * ends.
     */
    private void cancelPress() {
        removeCallbacks(mRepeat);
        removeCallbacks(mLongPress);
        mPressed = NONE;
        invalidate();
    }

    /**
     * Each step, whether from a tap or a repeat, gives haptic feedback before asking the activity
     * to step.
     */
    private void step(int direction) {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        mActivity.stepTrainer(direction);
    }

    /**
     * Pending runnables are removed so none runs on a view that has left the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelPress();
        super.onDetachedFromWindow();
    }

    /**
     * Lists the modes to choose from, plus a row to follow the current or
     * next source when there is one.
     */
    private void showModeChooser() {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // With source 1 the row follows the next source; otherwise it follows the current source,
        // and source 0 gives no follow row.
        int follow = mStatus.mSource == 1
                ? mStatus.mNextSource
                : (mStatus.mSource == 0 ? 0 : mStatus.mSource);
        // Four mode rows, plus a fifth follow row when follow is non-zero; the labels are set by
        // index, so they must stay in MODES order.
        String[] items = new String[MODES.length + (follow != 0 ? 1 : 0)];
        items[0] = getContext().getString(R.string.trainerControl_freeRide);
        items[1] = getContext().getString(R.string.tile_trainer_chooseErg);
        items[2] = getContext().getString(R.string.tile_trainer_chooseResistance);
        items[3] = getContext().getString(R.string.tile_trainer_chooseGrade);
        if (follow != 0)
            items[MODES.length] = getContext().getString(R.string.tile_trainer_follow,
                    sourceName(follow));
        // With source 1 the row of the current mode is checked; otherwise the follow row is
        // checked when there is one, else row 0. For example, source 2 gives five rows with row 4
        // checked.
        int checked = 0;
        if (mStatus.mSource == 1) {
            for (int i = 0; i < MODES.length; ++i)
                if (MODES[i] == mStatus.mMode)
                    checked = i;
        } else if (follow != 0) {
            checked = MODES.length;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.tile_trainer_modeTitle)
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    // A mode row sets that mode manually; the follow row releases manual control.
                    if (which < MODES.length)
                        mActivity.setTrainerManual(MODES[which], null);
                    else
                        mActivity.releaseTrainerManual();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

}
