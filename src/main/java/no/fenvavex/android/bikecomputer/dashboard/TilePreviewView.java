package no.fenvavex.android.bikecomputer.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;

/**
 * A drawn preview of the specialised map and elevation tiles, for the tile picker.
 */
public class TilePreviewView extends View {

    // A demo route and profile, as fractions of the bounds.
    private static final float[] Route = {
            0.12F, 0.86F, 0.18F, 0.70F, 0.30F, 0.62F, 0.36F, 0.48F,
            0.52F, 0.42F, 0.60F, 0.30F, 0.74F, 0.26F, 0.82F, 0.14F,
    };
    /**
     * Twenty heights, as fractions of the chart height, spread evenly across the width. Route, by
     * contrast, holds x,y pairs and must keep an even length.
     */
    private static final float[] Profile = {
            0.20F, 0.24F, 0.31F, 0.28F, 0.36F, 0.47F, 0.55F, 0.52F,
            0.61F, 0.74F, 0.82F, 0.78F, 0.66F, 0.58F, 0.63F, 0.71F,
            0.60F, 0.45F, 0.38F, 0.30F,
    };

    private final String mType;
    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final Drawable mLocationMarker;
    private final Drawable mGhostMarker;

    /** The route line, contrasting with the map beneath it. */
    private final int mRouteColor;

    public TilePreviewView(Context context, String type) {
        super(context);
        mType = type;
        mDensity = getResources().getDisplayMetrics().density;
        mLocationMarker = ContextCompat.getDrawable(context, R.drawable.location_marker);
        mGhostMarker = ContextCompat.getDrawable(context, R.drawable.ghost_marker);
        // Light blue in dark mode, plain blue otherwise.
        boolean dark = context instanceof MainActivity
                && ((MainActivity) context).isDarkMode();
        // Only a MainActivity context can report dark mode. Any other context gets plain blue.
        mRouteColor = dark ? 0xFF66CBE6 : 0xFF0000FF;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any other type, including an unknown one, falls through to the plain elevation graph.
        if ("map_google".equals(mType) || "map_osm".equals(mType)) {
            drawMap(canvas);
        } else if ("ghost_elevation".equals(mType)) {
            drawGhostElevation(canvas);
        } else {
            drawElevation(canvas);
        }
    }

    /** A map: a dark ground, two filled areas, a slanted grid, a route and a marker. */
    private void drawMap(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        canvas.drawColor(0xFF1D2C4D);

        // A round area towards the lower right.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFF023E58);
        // The radius is 22% of the shorter side, so the circle keeps its shape in a wide or tall
        // tile.
        canvas.drawCircle(width * 0.78F, height * 0.72F, Math.min(width, height) * 0.22F, mPaint);

        // An area along the left edge.
        mPaint.setColor(0xFF0E1626);
        // mPath is shared by every drawing step, so each step rewinds it first.
        mPath.rewind();
        mPath.moveTo(0, height * 0.35F);
        mPath.cubicTo(width * 0.20F, height * 0.30F, width * 0.25F, height * 0.55F,
                width * 0.05F, height * 0.62F);
        mPath.lineTo(0, height * 0.62F);
        mPath.close();
        canvas.drawPath(mPath, mPaint);

        // The map's grid: lines crossing at a slant.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xFF304A7D);
        mPaint.setStrokeWidth(3 * mDensity);
        for (int i = 1; i < 6; i++) {
            // Alternate lines shift right and left before slanting 20dp to the left. Example:
            // width 600, density 2, i = 2 gives x = 200 + 24 = 224 at the top and 184 at the
            // bottom.
            float x = width * i / 6F + (i % 2 == 0 ? 12 : -8) * mDensity;
            canvas.drawLine(x, 0, x - 20 * mDensity, height, mPaint);
        }
        for (int i = 1; i < 8; i++) {
            float y = height * i / 8F;
            canvas.drawLine(0, y, width, y + 16 * mDensity, mPaint);
        }

        // The route.
        mPaint.setColor(mRouteColor);
        mPaint.setStrokeWidth(5 * mDensity);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPath.rewind();
        for (int i = 0; i < Route.length; i += 2) {
            float x = Route[i] * width;
            float y = Route[i + 1] * height;
            if (i == 0) {
                mPath.moveTo(x, y);
            } else {
                mPath.lineTo(x, y);
            }
        }
        canvas.drawPath(mPath, mPaint);

        // The location marker on the fifth route point.
        drawMarker(canvas, mLocationMarker, width * Route[8], height * Route[9], 14);
    }

    /** An elevation graph: a filled profile with an axis of numbers on the right. */
    private void drawElevation(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // 36dp on the right is kept for the axis numbers, and 12dp above and below the chart.
        float axis = 36 * mDensity;
        float chartWidth = width - axis;
        float chartHeight = height - 24 * mDensity;
        float top = 12 * mDensity;

        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.lineChartViewBackground));

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.lineChartViewChartBackground));
        canvas.drawRect(0, top, chartWidth, top + chartHeight, mPaint);

        // Fill under the line, in a flat translucent colour.
        buildProfilePath(chartWidth, top, chartHeight, true);
        // The paint is shared, so any leftover shader is cleared before the flat fill.
        mPaint.setShader(null);
        mPaint.setColor(0x30FFFFFF);
        canvas.drawPath(mPath, mPaint);

        buildProfilePath(chartWidth, top, chartHeight, false);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * mDensity);
        mPaint.setColor(0xFFFFFFFF);
        canvas.drawPath(mPath, mPaint);

        // The axis: numbers only.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(10 * mDensity);
        // Numbers are right-aligned 4dp in from the edge and shifted 4dp down to sit roughly
        // centred on their level.
        mPaint.setTextAlign(Paint.Align.RIGHT);
        mPaint.setColor(0xFFCCCCCC);
        for (int i = 0; i <= 3; i++) {
            // i = 0 puts 300 at the bottom and i = 3 puts 600 at the top, one label per third of
            // the chart.
            float y = top + chartHeight - i * chartHeight / 3F;
            canvas.drawText(String.valueOf(300 + i * 100), width - 4 * mDensity,
                    y + 4 * mDensity, mPaint);
        }
    }

    /**
     * A ghost elevation chart: a gradient-filled profile, dividers below and to the right, and
     * the ghost and the rider marked on the line.
     */
    private void drawGhostElevation(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float chartWidth = width - 32 * mDensity;
        float chartHeight = height - 20 * mDensity;

        canvas.drawColor(0xFF330033);

        // The profile filled with a vertical gradient.
        buildProfilePath(chartWidth, 0, chartHeight, true);
        mPaint.setStyle(Paint.Style.FILL);
        // The gradient runs from the top of the view to the chart's bottom and is clamped beyond
        // that.
        mPaint.setShader(new LinearGradient(0, 0, 0, chartHeight, 0xFFA0A0A0, 0xFF101010,
                Shader.TileMode.CLAMP));
        canvas.drawPath(mPath, mPaint);

        // Cleared before stroking, or the line and the dividers would take the gradient too.
        mPaint.setShader(null);
        buildProfilePath(chartWidth, 0, chartHeight, false);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * mDensity);
        mPaint.setColor(0xFFFFFFFF);
        canvas.drawPath(mPath, mPaint);

        // The dividers below and to the right of the chart.
        mPaint.setColor(0xFF8888FF);
        canvas.drawLine(0, chartHeight + 2 * mDensity, chartWidth, chartHeight + 2 * mDensity,
                mPaint);
        canvas.drawLine(chartWidth + 3 * mDensity, 0, chartWidth + 3 * mDensity, height, mPaint);

        // Ghost ahead, rider behind, at fixed positions along the profile; ghost drawn first.
        float ghostFrac = 0.55F;
        // The rider is drawn after the ghost, so it lies on top where the markers overlap.
        float self = 0.45F;
        drawMarker(canvas, mGhostMarker, chartWidth * ghostFrac,
                profileY(ghostFrac, 0, chartHeight), 12);
        drawMarker(canvas, mLocationMarker, chartWidth * self,
                profileY(self, 0, chartHeight), 12);
    }

    /**
     * The profile as a path. A closed path is anchored to the bottom edge at both ends, so it
     * can be filled.
     */
    private void buildProfilePath(float width, float top, float height, boolean closed) {
        mPath.rewind();
        int count = Profile.length;
        for (int i = 0; i < count; i++) {
            // Points are spaced width / (count − 1) apart, e.g. 380px / 19 = 20px. This needs at
            // least two points.
            float x = width * i / (count - 1);
            // Heights are scaled by 0.85 so the highest point stays below the top. Example: 0.82
            // at height 200 and top 0 gives y = 200 − 139.4 = 60.6.
            float y = top + height - Profile[i] * height * 0.85F;
            if (i == 0) {
                if (closed) {
                    mPath.moveTo(0, top + height);
                    mPath.lineTo(x, y);
                } else {
                    mPath.moveTo(x, y);
                }
            } else {
                mPath.lineTo(x, y);
            }
        }
        if (closed) {
            mPath.lineTo(width, top + height);
            mPath.close();
        }
    }

    /** The profile's height at a fraction along it, by interpolating the drawn points. */
    private float profileY(float frac, float top, float height) {
        int count = Profile.length;
        float pos = frac * (count - 1);
        // The clamp lets frac 1.0 use the last segment with t = 1 instead of reading past the end.
        // Example: frac 0.55 gives pos 10.45, i = 10, t = 0.45, and altitude 0.82·0.55 + 0.78·0.45
        // ≈ 0.80.
        int i = Math.min((int) pos, count - 2);
        float t = pos - i;
        float altitude = Profile[i] * (1 - t) + Profile[i + 1] * t;
        return top + height - altitude * height * 0.85F;
    }

    /** A marker drawn centred on the point. */
    private void drawMarker(Canvas canvas, Drawable marker, float x, float y, int sizeDp) {
        // A drawable that failed to load is skipped, and the rest of the preview still draws.
        if (marker == null) {
            return;
        }
        // Example: 14dp at density 2 gives half = 14px, so the marker is drawn in a 28px square.
        int half = Math.round(sizeDp * mDensity / 2F);
        marker.setBounds(Math.round(x) - half, Math.round(y) - half,
                Math.round(x) + half, Math.round(y) + half);
        marker.draw(canvas);
    }
}
