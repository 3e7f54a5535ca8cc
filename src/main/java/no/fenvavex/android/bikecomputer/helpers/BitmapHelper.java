/*
 * Decodes an image from a stream, a file path or a content Uri and passes it to scaleToFit, which
 * shrinks it proportionally to fit maxWidth by maxHeight but never enlarges it. The Uri overload
 * opens and closes the stream itself and turns a missing stream, an I/O error or a permission
 * refusal into null, just as a failed decode gives null.
 */
package no.fenvavex.android.bikecomputer.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images scaled down to fit a box, their aspect kept. Each load returns null where the image
 * cannot be read.
 */
public class BitmapHelper {
    public static Bitmap loadScaledBitmap(InputStream stream, int maxWidth, int maxHeight) {
        return scaleToFit(BitmapFactory.decodeStream(stream), maxWidth, maxHeight);
    }

    public static Bitmap loadScaledBitmap(String path, int maxWidth, int maxHeight) {
        return scaleToFit(BitmapFactory.decodeFile(path), maxWidth, maxHeight);
    }

    public static Bitmap loadBitmap(Context context, Uri uri, int maxWidth, int maxHeight) {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return stream == null ? null : loadScaledBitmap(stream, maxWidth, maxHeight);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null)
            return null;
        // The smaller ratio decides, so both sides fit: 4000x3000 into an 800x800 box gives
        // min(0.2, 0.267) = 0.2 and comes out 800x600; a scale of 1 or more returns the decoded
        // bitmap itself.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f)
            return bitmap;
        // The floor of 1 keeps a very thin image from rounding to a zero side, which
        // createScaledBitmap rejects with an exception.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
