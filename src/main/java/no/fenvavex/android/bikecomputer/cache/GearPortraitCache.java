/*
 * Caches gear portraits by gear id and falls back to a built-in image chosen by gear type when a
 * gear has no id or no readable portrait file. Per-gear bitmaps live in the base class map under
 * its lock, and a second map keeps one fallback image per type. Flushing a gear also sends a local
 * broadcast on the background service intent action.
 */
package no.fenvavex.android.bikecomputer.cache;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;

import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;

public class GearPortraitCache extends PortraitCache
{
    private final MainActivity mActivity;
    private final HashMap<Integer, Bitmap> mNoPortraitCache = new HashMap<>();


    public GearPortraitCache(MainActivity activity)
    {
        // Resource 0 makes the base getNoPortrait return null, so the fallbacks come from
        // getNoPortraitByGearType instead.
        super(activity, 0);

        mActivity = activity;
    }


    /**
     * Throws so that every caller has to supply a gear type for the fallback.
     */
    @Override
    public Bitmap getPortrait(Long gearId)
    {
        throw new IllegalArgumentException("GearPortraitCache.getPortrait need argument gearType");
    }


    public Bitmap getPortrait(Long gearId, int gearType)
    {
        if (gearId == null || gearId == 0)
            return getNoPortraitByGearType(gearType);

        // The whole lookup, file decoding included, runs under the lock. The first gear type used
        // for an id fixes its cached fallback: getPortrait(5, 1) without a file caches the bicycle
        // image, and a later getPortrait(5, 2) returns that same image until id 5 is flushed.
        synchronized (mPortraitCache)
        {
            if (mPortraitCache.containsKey(gearId))
            {
                return mPortraitCache.get(gearId);
            }

            Bitmap bitmap = null;

            File file = getPortraitFile(gearId);

            if (file.exists())
            {
                bitmap = loadPortraitFile(file);
            }

            if (bitmap == null)
            {
                bitmap = getNoPortraitByGearType(gearType);
            }

            mPortraitCache.put(gearId, bitmap);

            return bitmap;
        }
    }


    public Bitmap getNoPortraitByGearType(int gearType)
    {
        synchronized (mNoPortraitCache)
        {
            if (mNoPortraitCache.containsKey(gearType))
            {
                return mNoPortraitCache.get(gearType);
            }

            Bitmap bitmap = null;

            // Gear types: 1 = bicycle, 2 = shoes, 0 = unknown
            if (gearType == 1)
            {
                bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.nobike);
            }
            else if (gearType == 2)
            {
                bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.noshoes);
            }
            else if (gearType == 0)
            {
                bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.unknown);
            }

            mNoPortraitCache.put(gearType, bitmap);

            return bitmap;
        }
    }


    @Override
    protected File getPortraitFile(long gearId)
    {
        return mActivity.mFileHelper.getGearPortraitFile(gearId);
    }


    @Override
    public void flushPortrait(long gearId)
    {
        super.flushPortrait(gearId);

        // Sent on every flush, including those made by the base deletePortrait and insertPortrait
        // through this override.
        Intent intent = new Intent("BackgroundService.Intent");
        intent.putExtra("command", 12);
        intent.putExtra("id", gearId);

        mActivity.mLocalBroadcastManager.sendBroadcast(intent);
    }
}
