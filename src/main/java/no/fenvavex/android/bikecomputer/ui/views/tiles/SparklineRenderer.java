/*
 * Shows a tile's recent history as a small autoscaled line. update() reloads a SeriesWindow from
 * the tile history, using the host's window length and smoothing, and invalidates SparklineView,
 * which draws that window on its next onDraw. Renderer and view share the one SeriesWindow object,
 * and update() uses mLine, so attach must run first.
 */
package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.dashboard.data.TileHistory;
import no.fenvavex.android.bikecomputer.dashboard.tiles.SeriesWindow;
import no.fenvavex.android.bikecomputer.dashboard.tiles.TileMath;

/** The value with a small line of its trailing window (300 s by default) along the tile's bottom,
  * in the tile's accent colour. */
final class SparklineRenderer extends StyleRenderer {

    private final SeriesWindow mWindow = new SeriesWindow();
    private SparklineView mLine;

    @Override
    protected void onAttach() {
        // Colour and minimum span come from the sensor's look; the view covers the whole
        // decoration layer but draws only in its lower part.
        mLine = new SparklineView(context(), mWindow, look().mColor, look().mMinSpan);
        mViews.mDecoration.addView(mLine, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void update(Double value, History history, TileHistory source, long userId) {
        mWindow.load(source.series(historySensor(), userId), source.currentSecond(), mHost.getWindow_2(), mHost.getSmoothSeconds());
        mLine.invalidate();
    }

    /** Draws the window in the lower third of the tile, autoscaled. */
    private static final class SparklineView extends View {

        private static final float SIDE_DP = 12f;
        private final SeriesWindow mWindow;
        private final Paint mPaint;
        private final Path mPath = new Path();
        private final float mMinSpan;
        private final float[] mRange = new float[2];

        SparklineView(Context context, SeriesWindow window, int color, float minSpan) {
            super(context);
            mWindow = window;
            mMinSpan = minSpan;
            mPaint = TileDraw.stroke(color, TileDraw.dp(context, 2f));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // For a 300x150 px view at density 2, side is 24, width 252, height 50 and top 150 -
            // 50 - 12 = 88, so the line spans x 24..276 and y 88..138.
            float side = TileDraw.dp(getContext(), SIDE_DP);
            float width = getWidth() - 2 * side;
            float height = getHeight() / 3f;
            float top = getHeight() - height - side / 2;
            if (width <= 0 || mWindow.count() == 0) return;
            // Asks for one column per horizontal pixel, but never fewer than two.
            int columns = mWindow.decimate(Math.max(2, (int) width));
            // When autoRange returns false the frame stays empty; otherwise mRange holds the low
            // and high ends of the scale.
            if (!TileMath.autoRange(mWindow.low(), mWindow.high(), columns, mMinSpan, mRange)) return;
            // The path is reused across frames and envelopeLine appends to it, so it is cleared
            // first.
            mPath.reset();
            TileDraw.envelopeLine(mWindow.low(), mWindow.high(), columns, side, top, width, height, mRange[0], mRange[1], mPath);
            canvas.drawPath(mPath, mPaint);
        }
    }
}
