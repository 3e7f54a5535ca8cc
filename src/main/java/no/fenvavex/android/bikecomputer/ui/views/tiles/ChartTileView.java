package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

/**
 * Base for tiles with a text column on the left and a chart beside it:
 * an icon + label head, a status line (a colored badge or plain text,
 * followed by an optional note) and a big number with its unit.
 *
 * The column is a fraction of the width, never less than
 * {@link #MIN_COLUMN_DP} and never more than the preferred width; the
 * label truncates rather than crossing into the chart.
 *
 * Subclasses lay out their chart in {@link #layoutChart} and draw it into
 * the reusable {@link #mChart} rect.
 */
abstract class ChartTileView extends View {

    static final int BOX  = 0x0BFFFFFF;
    static final int AXIS = 0xFFC8C8C8;
    static final int DIM  = 0xFF9A9A9A;

    /** Direction tones. */
    static final int UP   = 0xFF8FD694;
    static final int DOWN = 0xFFFF8A80;
    static final int FLAT = 0xFFA8A8A8;

    static final float SIDE_DP = 12f;
    private static final float TOP_DP = 8f;
    private static final float STATUS_TOP_DP = 28f;
    private static final float STATUS_HEIGHT_DP = 15f;
    private static final float STATUS_GAP_DP = 6f;
    private static final float BADGE_PADDING_DP = 6f;
    private static final float UNIT_GAP_DP = 4f;
    private static final float UNIT_RAISE_DP = 2f;
    private static final float VALUE_BOTTOM_DP = 10f;
    private static final float MIN_VALUE_SP = 20f;
    private static final float COLUMN_GAP_DP = 6f;
    private static final float ICON_DP = 16f;
    private static final float ICON_GAP_DP = 5f;
    private static final int ICON_ALPHA = 230;

    // The column grows with wider tiles, up to the preferred width.
    private static final float COLUMN_FRACTION = 0.4f;
    private static final float MIN_COLUMN_DP = 88f;

    protected final float mDp;
    private final float mPreferredColumn;

    private final Paint mBadgeFill = TileDraw.fill(Color.WHITE);
    private final RectF mBadge = new RectF();

    protected final TextPaint mLabelPaint;
    private String mLabel = "";
    private CharSequence mShownLabel = "";

    private Drawable mIcon;
    protected float mColumn;

    protected final TextPaint mValuePaint;
    private final float mValueSize;
    private final float mMinValueSize;
    protected final TextPaint mUnitPaint;
    private CharSequence mValue = "";
    private String mUnit = "";
    private int mValueColor = Color.WHITE;

    protected final TextPaint mStatusPaint;
    protected final TextPaint mBadgePaint;
    protected final TextPaint mNotePaint;
    private CharSequence mStatus = "";
    private int mStatusColor = 0xFFBBBBBB;
    private boolean mStatusBadge;
    private CharSequence mStatusNote = "";

    protected final Paint mBoxPaint = TileDraw.fill(BOX);

    protected final TextPaint mAxisPaint;

    /** The chart area, recomputed whenever the tile size changes. */
    protected final RectF mChart = new RectF();

    ChartTileView(Context context, float columnDp, float valueSp) {
        super(context);
        // Pixels per dp. Every *_DP constant is multiplied by this.
        mDp = TileDraw.dp(context, 1f);

        mPreferredColumn = mDp * columnDp;
        mLabelPaint = TileDraw.text(context, 12f, 0xFFBBBBBB, false);
        mLabelPaint.setLetterSpacing(0.04f);

        mValuePaint = TileDraw.text(context, valueSp, Color.WHITE, true);
        // This is the preferred value size handed back to fitTextSize on every draw. mMinValueSize
        // is the floor.
        mValueSize = mValuePaint.getTextSize();
        mMinValueSize = TileDraw.sp(context, MIN_VALUE_SP);
        mUnitPaint = TileDraw.text(context, 13f, Color.WHITE, false);

        mStatusPaint = TileDraw.text(context, 11f, 0xFFBBBBBB, false);
        mStatusPaint.setLetterSpacing(0.02f);
        mBadgePaint = TileDraw.boldText(context, 10.5f, 0xFF111111);
        mBadgePaint.setLetterSpacing(0.03f);
        mNotePaint = TileDraw.text(context, 11f, 0xFFBBBBBB, false);
        mNotePaint.setLetterSpacing(0.02f);

        mAxisPaint = TileDraw.text(context, 9.5f, AXIS, false);
    }

    void setIcon(Drawable icon) {
        // The drawable is copied from its constant state and mutated, so setAlpha changes only
        // this copy and not other users of the same resource. An icon without a constant state is
        // dropped, and the head then lays out without it.
        Drawable.ConstantState state = icon != null ? icon.getConstantState() : null;
        mIcon = state != null ? state.newDrawable(getResources()).mutate() : null;
        if (mIcon != null) mIcon.setAlpha(ICON_ALPHA);
        // The label's start moves by the icon width, so it has to be laid out and truncated again.
        layoutHead();
        invalidate();
    }

    void setLabel(String label) {
        final String safe = label != null ? label : "";
        // Null counts as empty, and an unchanged label skips ellipsizing and the redraw.
        if (safe.equals(mLabel)) return;
        mLabel = safe;
        fitLabel();
        invalidate();
    }

    void setValue(CharSequence value, String unit, int color) {
        mValue = value != null ? value : "";
        mUnit = unit != null ? unit : "";
        mValueColor = color;
        invalidate();
    }

    void setStatus(CharSequence status, int color, boolean badge) {
        mStatus = status != null ? status : "";
        mStatusColor = color;
        mStatusBadge = badge;
        invalidate();
    }

    void setStatusNote(CharSequence note) {
        mStatusNote = note != null ? note : "";
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The column is 40% of the width, clamped to at least 88dp and at most the preferred
        // width, and the cap wins if it is below 88dp. With a 120dp cap, a 400dp tile gets 120dp
        // and a 200dp tile gets 88dp.
        mColumn = Math.min(mPreferredColumn, Math.max(mDp * MIN_COLUMN_DP, w * COLUMN_FRACTION));
        // mColumn must be set before layoutChart and layoutHead, since subclasses and fitLabel
        // read it. onChartResized comes last so it sees the new mChart.
        layoutChart(w, h, mChart);
        layoutHead();
        onChartResized();
    }

    /** Rebuild chart-derived geometry (shaders, paths). Override. */
    protected void onChartResized() {
    }

    /** Icon box is fixed; the label truncates to what the column leaves free. */
    private void layoutHead() {
        if (mIcon != null) {
            int left = Math.round(SIDE_DP * mDp);
            int top = Math.round(TOP_DP * mDp);
            int size = Math.round(ICON_DP * mDp);
            mIcon.setBounds(left, top, left + size, top + size);
        }
        fitLabel();
    }

    private float labelLeft() {
        return SIDE_DP * mDp + (mIcon != null ? (ICON_DP + ICON_GAP_DP) * mDp : 0f);
    }

    private void fitLabel() {
        float available = mColumn - labelLeft() - COLUMN_GAP_DP * mDp;
        // Before the first layout (width 0) or when nothing fits, the full label is kept.
        // onSizeChanged re-runs this via layoutHead once the size is known.
        mShownLabel = getWidth() > 0 && available > 0
                ? TextUtils.ellipsize(mLabel, mLabelPaint, available, TextUtils.TruncateAt.END)
                : mLabel;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // Texts are painted first, so the chart covers them wherever the two overlap.
        drawTexts(canvas);
        drawChart(canvas);
    }

    /** Head + value — shared so models only paint their chart. Override
     *  to change the head layout. */
    protected void drawTexts(Canvas canvas) {
        float left = SIDE_DP * mDp;
        if (mIcon != null) mIcon.draw(canvas);

        // The label is centered on the icon's vertical middle: 8dp + 16dp / 2 = 16dp from the top.
        float head = TOP_DP * mDp + ICON_DP * mDp / 2f;
        canvas.drawText(mShownLabel, 0, mShownLabel.length(),
                labelLeft(), centeredBaseline(mLabelPaint, head), mLabelPaint);

        drawStatus(canvas, left);
        drawValue(canvas, left);
    }

    /** Badge (or plain status) and note share one line under the head. */
    private void drawStatus(Canvas canvas, float left) {
        float y = STATUS_TOP_DP * mDp;
        float h = STATUS_HEIGHT_DP * mDp;
        float mid = y + h / 2f;
        float x = left;
        if (mStatus.length() > 0) {
            if (mStatusBadge) {
                float pad = BADGE_PADDING_DP * mDp;
                float w = mBadgePaint.measureText(mStatus, 0, mStatus.length()) + 2f * pad;
                mBadge.set(left, y, left + w, y + h);
                // One fill paint serves every badge, so its color is set on each draw.
                mBadgeFill.setColor(mStatusColor);
                canvas.drawRoundRect(mBadge, 6 * mDp, 6 * mDp, mBadgeFill);
                canvas.drawText(mStatus, 0, mStatus.length(), left + pad,
                        centeredBaseline(mBadgePaint, mid), mBadgePaint);
                // The note starts after the badge width plus a 6dp gap. Without a status it starts
                // at the left edge.
                x += w + STATUS_GAP_DP * mDp;
            } else {
                mStatusPaint.setColor(mStatusColor);
                canvas.drawText(mStatus, 0, mStatus.length(), left,
                        centeredBaseline(mStatusPaint, mid), mStatusPaint);
                x += mStatusPaint.measureText(mStatus, 0, mStatus.length()) + STATUS_GAP_DP * mDp;
            }
        }
        if (mStatusNote.length() > 0) {
            canvas.drawText(mStatusNote, 0, mStatusNote.length(),
                    x, centeredBaseline(mNotePaint, mid), mNotePaint);
        }
    }

    private void drawValue(Canvas canvas, float left) {
        // Same bottom on every tile, regardless of height.
        float y = getHeight() - VALUE_BOTTOM_DP * mDp;

        // Width left after the unit; shrink only if it overflows.
        float column = mColumn - left - COLUMN_GAP_DP * mDp;
        float unitWidth = mUnit.length() > 0
                ? mUnitPaint.measureText(mUnit) + UNIT_GAP_DP * mDp : 0f;
        float valueWidth = TileDraw.fitTextSize(mValuePaint, mValue,
                mValueSize, mMinValueSize, column - unitWidth);

        // The color is set on each draw because mValuePaint is shared and may also be resized by
        // fitTextSize.
        mValuePaint.setColor(mValueColor);
        canvas.drawText(mValue, 0, mValue.length(), left, y, mValuePaint);
        if (mUnit.length() > 0) {
            // The unit is placed right after the width returned for the value, so it follows the
            // shrunken text.
            canvas.drawText(mUnit, left + valueWidth + UNIT_GAP_DP * mDp, y - UNIT_RAISE_DP * mDp, mUnitPaint);
        }
    }

    /** Lay out the chart area into the given rect. */
    protected abstract void layoutChart(int width, int height, RectF dest);

    /** Draw the chart into {@link #mChart}. Called after the texts. */
    protected abstract void drawChart(Canvas canvas);

    /** Baseline that centers the text's ascent-to-descent box on centerY. */
    static float centeredBaseline(Paint paint, float centerY) {
        // Ascent is negative, so this moves the baseline below the center. For ascent -10 and
        // descent 3, the baseline is centerY + 3.5.
        return centerY - (paint.ascent() + paint.descent()) / 2f;
    }
}
