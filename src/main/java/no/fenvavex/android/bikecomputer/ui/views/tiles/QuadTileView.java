package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.util.EnumSet;
import java.util.List;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.SensorListener;
import no.fenvavex.android.bikecomputer.dashboard.PageLayout;
import no.fenvavex.android.bikecomputer.dashboard.SampleValues;
import no.fenvavex.android.bikecomputer.dashboard.tiles.SensorFormatter;
import no.fenvavex.android.bikecomputer.ui.views.SensorValueView;
import no.fenvavex.android.bikecomputer.ui.views.SensorViewInterface;

/**
 * "Quad" compound tile: up to four labelled cells, laid out as a 2x2 grid or,
 * when the view is wide enough, as a single row.
 *
 * <p>{@link #bindPreview()} fills every cell from
 * {@link no.fenvavex.android.bikecomputer.dashboard.SampleValues} so the page
 * designer shows all readings with no live data in flight.
 */
public final class QuadTileView extends View implements SensorViewInterface, SensorListener {

    /** Views narrower than this fold into the 2x2 grid. */
    private static final float ROW_MIN_WIDTH_DP = 280f;
    /**
     * Horizontal spacings in dp, always multiplied by mDp before use; for example SIDE_DP at a
     * density of 2 is 24 px.
     */
    private static final float SIDE_DP = 12f;
    private static final float CELL_GAP_DP = 8f;
    private static final float ROW_CELL_END_DP = 2f;
    private static final float UNIT_GAP_DP = 2f;
    private static final float GRID_DIVIDER_INSET_DP = 10f;
    private static final float ROW_DIVIDER_INSET_DP = 14f;

    /** Row-view baselines, as a fraction of the view height. */
    private static final float ROW_LABEL = 0.8452381f;
    /**
     * At a view height of 168 px the baselines land at 142 px (label) and 80 px (value), so in a
     * row the value sits above its label.
     */
    private static final float ROW_VALUE = 0.47619048f;

    /** Grid-view baselines and second-row offset, as a fraction of the view height. */
    private static final float GRID_LABEL = 0.17261904f;
    /**
     * At a height of 168 px the top-row label sits at 29 px and the value at 73 px, and the bottom
     * row repeats both 80 px lower.
     */
    private static final float GRID_VALUE = 0.43452382f;
    private static final float GRID_SECOND_ROW = 0.47619048f;

    /** Smallest text size the value may shrink to, in scalable pixels. */
    private static final float MIN_VALUE_SP = 11f;

    private final float mDp;
    private final float mGridLabelSize;
    private final float mGridValueSize;
    private final float mRowLabelSize;
    private final float mRowValueSize;
    private final float mMinValueSize;
    private final TextPaint mLabelPaint;
    private final TextPaint mValuePaint;
    private final TextPaint mUnitPaint;
    private final Paint mDividerPaint;

    private final Cell[] mCells;
    private final History.SensorType[] mSensorTypes;
    private final MainActivity mActivity;

    private boolean mRow;
    private float mCellWidth;
    /** Font size the big value column is currently built for. */
    private float mValueSize;

    public QuadTileView(Context context, List<PageLayout.Tile> tiles) {
        super(context);
        // Without a MainActivity there is no sensor subscription and every live update is ignored,
        // so only bindPreview fills the cells.
        mActivity = context instanceof MainActivity ? (MainActivity) context : null;
        mDp = TileDraw.dp(context, 1f);
        mLabelPaint = TileDraw.text(context, 9.5f, 0xFFBBBBBB, false);
        mLabelPaint.setLetterSpacing(0.04f);
        mValuePaint = TileDraw.text(context, 20f, 0xFFFFFFFF, true);
        mUnitPaint = TileDraw.text(context, 9.5f, 0xFFFFFFFF, false);
        mDividerPaint = TileDraw.stroke(0x14FFFFFF, mDp);
        mGridLabelSize = TileDraw.sp(context, 9.5f);
        mGridValueSize = TileDraw.sp(context, 20f);
        mRowLabelSize = TileDraw.sp(context, 10f);
        mRowValueSize = TileDraw.sp(context, 26f);
        mMinValueSize = TileDraw.sp(context, MIN_VALUE_SP);
        // Grid size until the first onSizeChanged picks the layout.
        mValueSize = mGridValueSize;

        // Show at most four cells, and fewer if fewer are configured.
        int count = Math.min(4, tiles.size());
        mCells = new Cell[count];
        // The EnumSet drops duplicates, so one sensor type is registered once even when several
        // cells show it.
        EnumSet<History.SensorType> types = EnumSet.noneOf(History.SensorType.class);
        for (int i = 0; i < count; i++) {
            mCells[i] = new Cell(tiles.get(i));
            // Cells without a sensor type are never subscribed and keep their text until
            // bindPreview.
            if (mCells[i].mSensorType != null) {
                types.add(mCells[i].mSensorType);
            }
        }
        // This is empty when no cell has a sensor type, and onStart then skips registration.
        mSensorTypes = types.toArray(new History.SensorType[0]);
    }

    /** Fills every cell from {@link SampleValues}, with no live data involved. */
    public void bindPreview() {
        for (Cell cell : mCells) {
            cell.show(SampleValues.get(cell.mTile));
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The threshold is in pixels; at a density of 2 a row needs a width of at least 560 px.
        mRow = width >= ROW_MIN_WIDTH_DP * mDp;

        // Sizes must be set before the ellipsize loop below, which measures with mLabelPaint.
        mLabelPaint.setTextSize(mRow ? mRowLabelSize : mGridLabelSize);
        mUnitPaint.setTextSize(mRow ? mRowLabelSize : mGridLabelSize);
        mValueSize = mRow ? mRowValueSize : mGridValueSize;

        // At 800 px wide and density 2 a row cell is 200 - 24 - 4 = 172 px; at 400 px a grid cell
        // is (400 - 48 - 16) / 2 = 168 px. Narrow views can make this zero or negative.
        mCellWidth = mRow
                ? width / 4f - SIDE_DP * mDp - ROW_CELL_END_DP * mDp
                : (width - SIDE_DP * mDp * 2f - CELL_GAP_DP * mDp) / 2f;

        for (Cell cell : mCells) {
            // Ellipsizing to a width of zero or less is skipped, and the full label is kept.
            cell.mShownLabel = mCellWidth > 0f
                    ? TextUtils.ellipsize(cell.mLabel, mLabelPaint, mCellWidth, TextUtils.TruncateAt.END)
                    : cell.mLabel;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        drawDividers(canvas, width, height);
        for (int i = 0; i < mCells.length; i++) {
            float left;
            float labelY;
            float valueY;
            if (mRow) {
                // Columns share the width; keep each cell's left text clear of the
                // divider drawn from that quarter point.
                left = i * width / 4f + SIDE_DP * mDp;
                labelY = ROW_LABEL * height;
                valueY = ROW_VALUE * height;
            } else {
                // Cells 0 and 1 form the top row, and cells 2 and 3 the bottom row.
                float rowTop = i < 2 ? 0f : height * GRID_SECOND_ROW;
                // An even index gives the left column, and an odd index starts one cell width plus
                // the gap further right.
                left = SIDE_DP * mDp + (i % 2) * (mCellWidth + CELL_GAP_DP * mDp);
                labelY = rowTop + GRID_LABEL * height;
                valueY = rowTop + GRID_VALUE * height;
            }
            Cell cell = mCells[i];
            canvas.drawText(cell.mShownLabel, 0, cell.mShownLabel.length(), left, labelY, mLabelPaint);
            drawValue(canvas, cell, left, valueY);
        }
    }

    private void drawDividers(Canvas canvas, float width, float height) {
        if (mRow) {
            float inset = ROW_DIVIDER_INSET_DP * mDp;
            for (int i = 1; i < 4; i++) {
                canvas.drawLine(i * width / 4f, inset,
                        i * width / 4f, height - inset, mDividerPaint);
            }
            return;
        }
        // The vertical divider runs down the middle of the gap between the two columns.
        float vx = SIDE_DP * mDp + mCellWidth + CELL_GAP_DP * mDp / 2f;
        float vInset = GRID_DIVIDER_INSET_DP * mDp;
        canvas.drawLine(vx, vInset, vx, height - vInset, mDividerPaint);
        canvas.drawLine(SIDE_DP * mDp, height / 2f, width - SIDE_DP * mDp, height / 2f, mDividerPaint);
    }

    /**
     * The reading and its unit on one line.
     *
     * <p>The value text is shrunk, down to the minimum value size, so that it fits
     * the cell beside its unit; the unit follows right after the value.
     */
    private void drawValue(Canvas canvas, Cell cell, float x, float valueY) {
        // The unit's share includes its gap, and it is zero when the cell has no unit.
        float unitWidth = cell.mUnit.length() > 0
                ? mUnitPaint.measureText(cell.mUnit) + UNIT_GAP_DP * mDp : 0f;
        // The returned width places the unit right after the value text as drawn.
        float valueWidth = TileDraw.fitTextSize(mValuePaint, cell.mText,
                mValueSize, mMinValueSize, mCellWidth - unitWidth);
        canvas.drawText(cell.mText, x, valueY, mValuePaint);
        if (cell.mUnit.length() > 0) {
            canvas.drawText(cell.mUnit, x + valueWidth + UNIT_GAP_DP * mDp, valueY, mUnitPaint);
        }
    }

    @Override
    public void onCreateView(Bundle state) {
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStart() {
        // Registration needs both an activity and at least one sensor type, while onStop removes
        // the listener whenever an activity exists.
        if (mActivity != null && mSensorTypes.length > 0) {
            mActivity.mSensorFusion.addSensorListener(this, mSensorTypes);
        }
    }

    @Override
    public void onStop() {
        if (mActivity != null) {
            mActivity.mSensorFusion.removeSensorListener(this);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void setLocation(Location location) {
    }

    @Override
    public void setLocationAddress(Address address) {
    }

    /**
     * Fills the cells whose reading comes from this sensor type, for the shown
     * rider only, and redraws if any cell changed.
     */
    @Override
    public void setValue(History sensorHistory, History.SensorType type, long userId) {
        // Updates for any rider other than the current one are dropped.
        if (!isShownRider(userId)) {
            return;
        }
        boolean shown = false;
        for (Cell cell : mCells) {
            // Several cells may share a type, and each is refreshed with its own display and
            // average setting.
            if (cell.mSensorType == type) {
                cell.show(SensorFormatter.valueOf(sensorHistory, cell.mDisplay, cell.mAverage));
                shown = true;
            }
        }
        // A redraw happens only when at least one cell took the value.
        if (shown) {
            invalidate();
        }
    }

    @Override
    public void setValue(Double value, History.SensorType type, long userId) {
        if (!isShownRider(userId)) {
            return;
        }
        boolean shown = false;
        for (Cell cell : mCells) {
            if (cell.mSensorType == type) {
                cell.show(value);
                shown = true;
            }
        }
        if (shown) {
            invalidate();
        }
    }

    private boolean isShownRider(long userId) {
        // Without a MainActivity no rider counts as shown.
        return mActivity != null && mActivity.isCurrentUser(userId);
    }

    /** Label and unit come from the cell's tile config; the value from the feed. */
    private static final class Cell {

        final PageLayout.Tile mTile;
        final History.SensorType mSensorType;
        final SensorValueView.Display mDisplay;
        final History.Average mAverage;
        final String mLabel;
        final String mUnit;
        final SensorFormatter mFormatter;
        CharSequence mShownLabel;
        /**
         * Shown until the first preview or live value arrives.
         */
        String mText = "n/a";

        Cell(PageLayout.Tile tile) {
            mTile = tile;
            mSensorType = SensorValueView.sensorTypeOf(tile.mSensor);
            mDisplay = SensorValueView.displayOf(tile.mDisplay);
            mAverage = SensorValueView.averageOf(tile.mAvg);
            // Null label and unit become empty strings, so drawing, measuring and ellipsizing
            // never see null.
            mLabel = tile.mLabel != null ? tile.mLabel : "";
            mUnit = tile.mUnit != null ? tile.mUnit : "";
            mFormatter = new SensorFormatter(tile.mFormat, tile.mScale);
            // Until the first layout the shown label is the full label.
            mShownLabel = mLabel;
        }

        void show(Double value) {
            mText = mFormatter.format(value);
        }
    }
}
