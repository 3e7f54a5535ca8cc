/*
 * Shows the current grade as the big value, colored by its grade band, over an elevation-profile
 * area chart of the last 2000 m with a grade-colored ribbon beneath it, and adds VAM, elevation
 * and gain rows on the right when the tile is wide enough. update() samples every series at the
 * current second, fills the reused profile, sets the value and rows, then rebuild() turns the
 * profile into line and area paths and ribbon grades in chart coordinates. On each size change,
 * the base class calls layoutChart() to set mChart and mShowRows, then onChartResized(), which
 * rebuilds the shader and paths. An update that arrives before sizing finds an empty chart and is
 * redrawn after layout. Live data comes from a VAM listener registered in onStart(), and
 * bindPreview() feeds any given history through the same path.
 */
package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.TextPaint;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.SensorListener;
import no.fenvavex.android.bikecomputer.dashboard.PageLayout;
import no.fenvavex.android.bikecomputer.dashboard.data.ElevationProfile;
import no.fenvavex.android.bikecomputer.dashboard.data.Series;
import no.fenvavex.android.bikecomputer.dashboard.data.TileHistory;
import no.fenvavex.android.bikecomputer.dashboard.tiles.SensorFormatter;
import no.fenvavex.android.bikecomputer.dashboard.tiles.TileMath;
import no.fenvavex.android.bikecomputer.ui.views.SensorViewInterface;

/**
 * Grade tile: elevation profile area chart over a grade-colored ribbon,
 * with climb rows (VAM, elevation, gain) on the right of the tile when
 * there is room for them.
 */
public final class ClimbTileView
        extends ChartTileView
        implements SensorViewInterface, SensorListener {

    /** Sensor shown as the big grade value. */
    public static final History.SensorType GRADE_SENSOR = History.SensorType.GRADE10;

    // Profile window and sampling step, in meters.
    private static final float PROFILE_METERS = 2000f;
    private static final float STEP_METERS = 25f;
    /**
     * Each ribbon slot covers PROFILE_METERS / RIBBON_SEGMENTS = 62.5 m of the window.
     */
    private static final int RIBBON_SEGMENTS = 32;

    /** Ribbon and value colors per grade band. */
    private static final int[] GradeColors = {
            Color.parseColor("#81D4FA"),
            Color.parseColor("#E8E8E8"),
            Color.parseColor("#FDD835"),
            Color.parseColor("#FFA726"),
            Color.parseColor("#EF5350"),
    };

    /**
     * Top and bottom colors of the vertical gradient under the profile line.
     */
    private static final int AREA_TOP = 0xCCB0B0B0;
    private static final int AREA_BOTTOM = 0x66303030;

    /**
     * Preferred text column, so column = min(120, max(88, 0.4 × width)) dp; a 250 dp tile gets a
     * 100 dp column.
     */
    private static final float COLUMN_DP = 120f;
    /**
     * Width reserved at the right edge for the climb rows when they are shown.
     */
    private static final float ROWS_DP = 100f;
    private static final float ROW_WIDTH_DP = 80f;
    private static final float ROW_UNIT_GAP_DP = 2f;
    private static final float MIN_CHART_DP = 60f;
    private static final float RIBBON_DP = 4f;
    /**
     * Smallest elevation span passed to TileMath.autoRange.
     */
    private static final float MIN_SPAN_METERS = STEP_METERS;

    // Row baselines as fractions of the tile height.
    private static final float[] RowBaselines = {0.27380952f, 0.5595238f, 0.8452381f};
    /**
     * Shown for a row without a value; drawRows then omits that row's unit.
     */
    private static final String NO_VALUE = "—";

    /**
     * Null unless hosted by MainActivity; without it the tile never registers a listener and only
     * changes through bindPreview().
     */
    private final MainActivity mActivity;
    /**
     * Refilled in place on every update; rebuild() reads its distances and elevations.
     */
    private final ElevationProfile mProfile = new ElevationProfile();
    private final float[] mGrades = new float[RIBBON_SEGMENTS];
    /**
     * Elevation range for the y axis: [0] and [1] are passed to TileDraw.y as the lower and upper
     * bounds.
     */
    private final float[] mRange = new float[2];
    private final Path mLine = new Path();
    private final Path mArea = new Path();
    private final Paint mLinePaint;
    private final Paint mAreaPaint = TileDraw.fill(Color.WHITE);
    private final Paint mRibbonPaint = TileDraw.fill(Color.WHITE);
    private final Paint mDotPaint = TileDraw.fill(Color.WHITE);
    /**
     * Set only when rebuild() finishes, so drawChart skips the paths and dot after any early
     * return.
     */
    private boolean mHasProfile;
    /**
     * Position of the newest profile point, marked with a dot.
     */
    private float mDotX, mDotY;

    private final TextPaint mRowLabelPaint;
    private final TextPaint mRowValuePaint;
    private final TextPaint mRowUnitPaint;
    private final SensorFormatter mGradeFormatter;
    private final String mGradeUnit;
    private final SensorFormatter[] mRowFormatters;
    private final String[] mRowUnits;
    /**
     * Unit text plus gap, measured once because the units never change.
     */
    private final float[] mRowUnitWidths;
    private final String[] mRowCaptions;
    private final String[] mRowValues = {NO_VALUE, NO_VALUE, NO_VALUE};
    /**
     * All false until the first update, so rows start as dashes without units.
     */
    private final boolean[] mRowKnown = new boolean[3];

    /**
     * Decided in layoutChart on every size change.
     */
    private boolean mShowRows;
    private final String mWindowCaption;

    public ClimbTileView(Context context) {
        // The big grade value is drawn at 36 sp and shrinks toward the base minimum only if it
        // overflows.
        super(context, COLUMN_DP, 36f);
        mActivity = (context instanceof MainActivity) ? (MainActivity) context : null;

        mLinePaint = TileDraw.stroke(Color.WHITE, 1.4f * mDp);

        // Climb rows on the right: label caption, value + unit.
        mRowLabelPaint = TileDraw.text(context, 10.5f, 0xFFBBBBBB, false);
        mRowLabelPaint.setLetterSpacing(0.03f);
        mRowValuePaint = TileDraw.text(context, 15f, Color.WHITE, true);
        // Right alignment makes the drawn x the text's right edge, which drawRows uses to stack
        // value and unit from the right.
        mRowValuePaint.setTextAlign(Paint.Align.RIGHT);
        mRowUnitPaint = TileDraw.text(context, 9f, 0xFFDDDDDD, false);
        mRowUnitPaint.setTextAlign(Paint.Align.RIGHT);

        // Formatting and units come from the sensor definitions.
        PageLayout.Tile grade = PageLayout.createSensorTile(GRADE_SENSOR.name());
        // Grade formatting, scale and unit come from the same sensor tile definition that a plain
        // grade tile uses.
        mGradeFormatter = new SensorFormatter(grade.mFormat, grade.mScale);
        mGradeUnit = grade.mUnit;
        PageLayout.Tile[] rowTiles = {
                PageLayout.createSensorTile(History.SensorType.VAM.name()),
                PageLayout.createSensorTile(History.SensorType.BAROMETRIC_ELEVATION.name()),
                PageLayout.createSensorTile(History.SensorType.TRAINING_ELEVATION_GAIN.name()),
        };
        mRowFormatters = new SensorFormatter[rowTiles.length];
        mRowUnits = new String[rowTiles.length];
        mRowUnitWidths = new float[rowTiles.length];
        for (int i = 0; i < rowTiles.length; i++) {
            mRowFormatters[i] = new SensorFormatter(rowTiles[i].mFormat, rowTiles[i].mScale);
            mRowUnits[i] = rowTiles[i].mUnit;
            // Width includes the gap so the value ends just before its unit.
            mRowUnitWidths[i] = mRowUnitPaint.measureText(mRowUnits[i]) + ROW_UNIT_GAP_DP * mDp;
        }
        mRowCaptions = new String[] {
                context.getString(R.string.tile_climb_vam),
                context.getString(R.string.tile_climb_elevation),
                context.getString(R.string.tile_climb_gain),
        };
        mWindowCaption = context.getString(R.string.tile_climb_window);

        // These run before layout, when the width is 0, so the label stays untruncated until
        // onSizeChanged refits it.
        setIcon(context.getDrawable(R.drawable.ic_main_value_gradient_up));
        setLabel(context.getString(R.string.tile_climb_label));
        // Placeholder until the first update supplies a formatted grade.
        setValue("n/a", mGradeUnit, Color.WHITE);
    }

    /** Synthetic values stand in for live ones. */
    public void bindPreview(TileHistory samples, long userId) {
        // Preview data takes the same path as live readings.
        update(samples, userId);
    }

    private void update(final TileHistory readings, final long userId) {
        // Every series is sampled at this one second, so value and rows are consistent.
        final long end = readings.currentSecond();
        float grade    = latest(readings.series(GRADE_SENSOR, userId), end);
        float vam      = latest(readings.series(History.SensorType.VAM, userId), end);
        float elevation = latest(readings.elevationSeries(), end);
        float gain     = latest(readings.series(History.SensorType.TRAINING_ELEVATION_GAIN, userId), end);

        // Profile over the last PROFILE_METERS, newest at the right edge.
        readings.elevationProfile(2000.0, 25.0, mProfile);

        // Band -1 leaves the value white; any other band indexes GradeColors.
        int band = TileMath.gradeBand(grade);
        setValue(mGradeFormatter.format(grade), mGradeUnit,
                band != -1 ? GradeColors[band] : Color.WHITE);

        // A non-positive VAM is shown as unknown.
        showRow(0, vam > 0 ? vam : Float.NaN);
        // Elevation and gain NaN show as dashes; unlike VAM, zero or negative values are
        // displayed.
        showRow(1, elevation);
        showRow(2, gain);

        // Needed because the profile changed; if the chart is still empty this returns early and
        // onChartResized repeats it after layout.
        rebuild();
        invalidate();
    }

    private void showRow(int row, float value) {
        mRowKnown[row] = !Float.isNaN(value);
        mRowValues[row] = mRowKnown[row] ? mRowFormatters[row].format(value) : NO_VALUE;
    }

    private static float latest(Series series, long second) {
        // A missing series reads as NaN, which the rows show as unknown.
        return series != null ? series.valueAt(second) : Float.NaN;
    }

    @Override
    protected void layoutChart(int width, int height, RectF dest) {
        // At 300 dp wide: column 120, 300 − 120 − 100 = 80 ≥ 60, so rows show and the chart spans
        // 120–200 dp; at 250 dp: column 100, leftover 50 < 60, so rows hide and the chart runs to
        // 238 dp.
        mShowRows = width - mColumn - ROWS_DP * mDp >= MIN_CHART_DP * mDp;
        float right = mShowRows ? width - ROWS_DP * mDp : width - SIDE_DP * mDp;
        dest.set(mColumn, 7 * mDp, right, height - 7 * mDp);
        // An empty rect makes rebuild, the shader and drawChart all skip the chart.
        if (dest.width() < MIN_CHART_DP * mDp) dest.setEmpty();
    }

    @Override
    protected void onChartResized() {
        // The gradient uses absolute y positions, so it must be recreated whenever the plot band
        // moves.
        mAreaPaint.setShader(mChart.isEmpty() ? null : new LinearGradient(
                0, plotTop(), 0, plotTop() + plotHeight(),
                AREA_TOP, AREA_BOTTOM,
                Shader.TileMode.CLAMP));
        rebuild();
    }

    /** Elevation band inside the chart area, above the ribbon. */
    private float plotLeft() { return mChart.left; }
    /**
     * The plot starts below a ribbon-height inset and ends 6 dp plus one ribbon height above the
     * chart bottom, leaving space for the ribbon.
     */
    private float plotTop() { return mChart.top + RIBBON_DP * mDp; }
    private float plotWidth() { return mChart.width() - RIBBON_DP * mDp; }
    private float plotHeight() { return mChart.height() - (RIBBON_DP + 6) * mDp; }

    /** Fit the elevation range (with a minimum span) and build the line and area paths. */
    private void rebuild() {
        // Cleared first so any early return leaves nothing stale to draw.
        mLine.reset();
        mArea.reset();
        mHasProfile = false;

        int count = mProfile.size();
        // At least two points are needed to form a line.
        if (mChart.isEmpty() || count < 2) return;

        final float[] distances = mProfile.distances();
        final float[] elevations = mProfile.elevations();
        if (!TileMath.autoRange(elevations, count, MIN_SPAN_METERS, mRange)) return;

        // The window ends at the newest sample: if it lies at 5000 m, start is 3000 m and a sample
        // at 4000 m lands at half the plot width.
        final float startDistance = distances[count - 1] - PROFILE_METERS;
        final float left = plotLeft(), top = plotTop();
        final float width = plotWidth(), height = plotHeight();
        final float bottom = top + height;

        for (int i = 0; i < count; i++) {
            float x = left + (distances[i] - startDistance) / PROFILE_METERS * width;
            float y = TileDraw.y(elevations[i], top, height, mRange[0], mRange[1]);
            if (i == 0) {
                mLine.moveTo(x, y);
                // The area starts at the bottom under the first point, follows the line and
                // returns to the bottom under the last point before closing.
                mArea.moveTo(x, bottom);
            } else {
                mLine.lineTo(x, y);
            }
            mArea.lineTo(x, y);
            // After the loop these hold the newest point.
            mDotX = x;
            mDotY = y;
        }
        mArea.lineTo(mDotX, bottom);
        mArea.close();

        // Ribbon grades cover the same distance window as the line.
        mProfile.segmentGrades(startDistance, distances[count - 1], RIBBON_SEGMENTS, mGrades);
        mHasProfile = true;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        if (mChart.isEmpty()) return;
        if (mHasProfile) {
            canvas.drawPath(mArea, mAreaPaint);
            canvas.drawPath(mLine, mLinePaint);
            drawRibbon(canvas);
            canvas.drawCircle(mDotX, mDotY, 3 * mDp, mDotPaint);
        }
        // The window caption is drawn even when there is no profile yet.
        canvas.drawText(mWindowCaption, mChart.left + 3 * mDp, mChart.top + 10 * mDp, mAxisPaint);
    }

    /** One grade-colored segment per slot along the chart bottom; slight overlap avoids gaps. */
    private void drawRibbon(Canvas canvas) {
        float left = plotLeft();
        // Each slot is drawn 0.3 dp wider than its width, so neighbors overlap slightly.
        float width = plotWidth() / RIBBON_SEGMENTS;
        float top = mChart.bottom - RIBBON_DP * mDp;
        float antiFlicker = 0.3f * mDp;

        for (int i = 0; i < RIBBON_SEGMENTS; i++) {
            int band = TileMath.gradeBand(mGrades[i]);
            // A slot without a grade band leaves its stretch of ribbon blank.
            if (band == -1) continue;
            mRibbonPaint.setColor(GradeColors[band]);
            float x = left + i * width;
            canvas.drawRect(x, top, x + width + antiFlicker, mChart.bottom, mRibbonPaint);
        }
    }

    @Override
    protected void drawTexts(Canvas canvas) {
        // Rows are drawn after the base texts and before the chart.
        super.drawTexts(canvas);
        if (mShowRows) drawRows(canvas);
    }

    /** Caption at the left of each row, value right-aligned before its unit. */
    private void drawRows(Canvas canvas) {
        float tileWidth = getWidth();
        float rightEdge = tileWidth - SIDE_DP * mDp;
        float rowLeft = rightEdge - ROW_WIDTH_DP * mDp;
        for (int i = 0; i < RowBaselines.length; i++) {
            // On an 84 px tall tile, the baselines fall at 23, 47 and 71 px.
            float y = getHeight() * RowBaselines[i];
            float x = rightEdge;
            canvas.drawText(mRowCaptions[i], rowLeft, y, mRowLabelPaint);
            // Only known values get a unit; a dash stays flush with the right edge.
            if (mRowKnown[i]) {
                canvas.drawText(mRowUnits[i], x, y, mRowUnitPaint);
                x -= mRowUnitWidths[i];
            }
            canvas.drawText(mRowValues[i], x, y, mRowValuePaint);
        }
    }

    // SensorViewInterface

    @Override public void onCreateView(final Bundle savedInstanceState) {}
    @Override public void onSaveInstanceState(final Bundle savedInstanceState) {}
    @Override public void onResume() {}
    @Override public void onPause() {}
    /**
     * Only VAM is subscribed; each of its readings triggers a full refresh through
     * setValue(Double, ...).
     */
    @Override public void onStart() {
        if (mActivity != null) {
            mActivity.mSensorFusion.addSensorListener(this, History.SensorType.VAM);
        }
    }
    @Override public void onStop() {
        if (mActivity != null) {
            mActivity.mSensorFusion.removeSensorListener(this);
        }
    }
    @Override public void onDestroy() {}
    @Override public void onLowMemory() {}
    @Override public void setLocation(Location location) {}
    @Override public void setLocationAddress(Address address) {}
    /**
     * History pushes are ignored; data is read from the activity's tile history instead.
     */
    @Override public void setValue(History sensorHistory, History.SensorType type, long userId) {}

    @Override
    public void setValue(Double value, History.SensorType type, long userId) {
        // The pushed value itself is unused: readings of the current user trigger a reread of
        // every series from mTileData.
        if (mActivity != null && mActivity.isCurrentUser(userId)) {
            update(mActivity.mTileData, userId);
        }
    }
}
