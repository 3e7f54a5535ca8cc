package no.fenvavex.android.bikecomputer.ui.views.tiles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Paints, sizes and paths shared by the drawn tiles. Every paint is a new, anti-aliased object, so
 * callers may change it. The path helpers append to the path they are given; callers reset it.
 */
public final class TileDraw {

    private TileDraw() {
    }

    public static Paint fill(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    /** Round caps and joins; callers that need square ends set the cap themselves. */
    public static Paint stroke(int color, float widthPx) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(widthPx);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    public static Paint dashed(int color, float widthPx, float dashPx, float gapPx) {
        Paint paint = stroke(color, widthPx);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setPathEffect(new DashPathEffect(new float[] {dashPx, gapPx}, 0));
        return paint;
    }

    public static TextPaint text(Context context, float sizeSp, int color, boolean bold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(sp(context, sizeSp));
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return paint;
    }

    public static TextPaint boldText(Context context, float sizeSp, int color) {
        return text(context, sizeSp, color, true);
    }

    public static float dp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float sp(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /** The colour with its alpha scaled by the 0..1 fraction. */
    public static int withAlpha(int color, float alpha) {
        int a = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, alpha)));
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /** The colour moved by the 0..1 amount toward white; alpha is kept. */
    public static int lighten(int color, float amount) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        return Color.argb(Color.alpha(color), Math.round(r + (255 - r) * amount),
                Math.round(g + (255 - g) * amount), Math.round(b + (255 - b) * amount));
    }

    /**
     * Sets the paint to the preferred size, shrunk so the text fits maxWidth but never below
     * minPx, and returns the text's width at that size.
     */
    public static float fitTextSize(TextPaint paint, CharSequence text, float preferredPx, float minPx, float maxWidth) {
        paint.setTextSize(preferredPx);
        String s = text == null ? "" : text.toString();
        float width = paint.measureText(s);
        if (width > maxWidth && width > 0) {
            paint.setTextSize(Math.max(minPx, preferredPx * maxWidth / width));
            width = paint.measureText(s);
        }
        return width;
    }

    /** The canvas y of a value on a scale from lo at the bottom to hi at the top. */
    public static float y(float value, float top, float height, float lo, float hi) {
        float span = hi - lo;
        if (span == 0f) return top + height / 2f;
        return top + height - (value - lo) / span * height;
    }

    private static float columnX(int i, int count, float left, float width) {
        return count <= 1 ? left + width : left + i * width / (count - 1);
    }

    /**
     * A line through each column's low and high, so spikes stay visible. The newest column is at
     * left + width; a NaN column breaks the line.
     */
    public static void envelopeLine(float[] lows, float[] highs, int count, float left, float top, float width,
            float height, float lo, float hi, Path out) {
        boolean drawing = false;
        for (int i = 0; i < count; ++i) {
            if (Float.isNaN(lows[i]) || Float.isNaN(highs[i])) {
                drawing = false;
                continue;
            }
            float x = columnX(i, count, left, width);
            float yLow = y(lows[i], top, height, lo, hi);
            if (drawing) out.lineTo(x, yLow);
            else out.moveTo(x, yLow);
            out.lineTo(x, y(highs[i], top, height, lo, hi));
            drawing = true;
        }
    }

    /**
     * Closed areas between the pixel baseline baseY and the values clamped to clampMin..clampMax,
     * one for each run of columns without NaN.
     */
    public static void envelopeArea(float[] values, int count, float left, float top, float width, float height,
            float lo, float hi, float clampMin, float clampMax, float baseY, Path out) {
        float lastX = 0f;
        boolean drawing = false;
        for (int i = 0; i <= count; ++i) {
            boolean gap = i == count || Float.isNaN(values[i]);
            if (gap) {
                if (drawing) {
                    out.lineTo(lastX, baseY);
                    out.close();
                    drawing = false;
                }
                continue;
            }
            float x = columnX(i, count, left, width);
            if (!drawing) {
                out.moveTo(x, baseY);
                drawing = true;
            }
            out.lineTo(x, y(Math.max(clampMin, Math.min(clampMax, values[i])), top, height, lo, hi));
            lastX = x;
        }
    }
}
