/*
 * Loads portrait bitmaps from per-id files on demand, keeps them in a shared map, and returns a
 * default image when an id is absent or its file is unusable. Subclasses supply the file location.
 * Delete, insert and flush all end by evicting the id, so the next lookup rereads the file.
 */
package no.fenvavex.android.bikecomputer.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import no.fenvavex.android.bikecomputer.helpers.BitmapHelper;
import no.fenvavex.android.bikecomputer.helpers.FileHelper;

public abstract class PortraitCache
{
    private final Context mContext;
    private Bitmap mNoPortraitBitmap;
    private final int mNoPortraitResource;
    /**
     * Guarded by its own monitor, which also guards the default bitmap.
     */
    protected final HashMap<Long, Bitmap> mPortraitCache = new HashMap<Long, Bitmap>();

    public PortraitCache(Context context, int noPortraitResource)
    {
        mContext = context;
        mNoPortraitResource = noPortraitResource;
    }

    protected abstract File getPortraitFile(long userId);

    public Bitmap getPortrait(Long userId)
    {
        // Ids null and 0 skip the map and get the default.
        if (userId == null || userId == 0)
            return getNoPortrait();

        synchronized(mPortraitCache)
        {
            if (mPortraitCache.containsKey(userId))
            {
                return mPortraitCache.get(userId);
            }
        }

        // The file is read outside the lock, so decoding does not hold up other lookups.
        Bitmap bitmap = null;

        File file = getPortraitFile(userId);

        if (file.exists())
        {
            bitmap = loadPortraitFile(file);
        }

        synchronized(mPortraitCache)
        {
            // A missing or undecodable file caches the default as well, so the file is not checked
            // again until the id is flushed.
            if (bitmap == null)
            {
                bitmap = getNoPortrait();
            }

            mPortraitCache.put(userId, bitmap);

            return bitmap;
        }
    }

    public Bitmap getNoPortrait()
    {
        synchronized (mPortraitCache)
        {
            // Decoded once on first use; a resource of 0 or less leaves it null.
            if (mNoPortraitBitmap == null && mNoPortraitResource > 0)
            {
                mNoPortraitBitmap = BitmapFactory.decodeResource(mContext.getResources(), mNoPortraitResource);
            }

            return mNoPortraitBitmap;
        }
    }

    protected static Bitmap loadPortraitFile(File file)
    {
        return BitmapHelper.loadScaledBitmap(file.getPath(), 512, 512);
    }

    public void deletePortrait(long id)
    {
        File file = getPortraitFile(id);

        // The delete result is ignored, and the id is evicted either way.
        file.delete();

        flushPortrait(id);
    }

    public void flushPortrait(long id)
    {
        synchronized (mPortraitCache)
        {
            mPortraitCache.remove(id);
        }
    }

    public void insertPortrait(long id, File newFile) throws IOException
    {
        File dstFile = getPortraitFile(id);
        // If the copy throws, the flush is skipped and the old bitmap stays cached.
        FileHelper.copy(newFile, dstFile);

        flushPortrait(id);
    }
}
