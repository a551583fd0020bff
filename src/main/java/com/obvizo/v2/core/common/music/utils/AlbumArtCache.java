/*
 * Caches decoded album images in memory, keyed by URL, for the life of the process. getBigImage
 * answers at once with the cached bitmap or null. On a miss it starts one background thread for
 * that URL, and a later call then finds the image.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the big album images by URL. A miss starts fetching that image in the background, one
 * fetch at a time per URL, so that a later notification update shows it.
 */
public class AlbumArtCache
{
    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final Map<String, Bitmap> mBigImages = new ConcurrentHashMap<>();
    private final Set<String> mFetching = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static AlbumArtCache getInstance()
    {
        return sInstance;
    }

    public Bitmap getBigImage(String url)
    {
        Bitmap bitmap = mBigImages.get(url);
        // The add fails while a fetch for this URL runs, so repeated misses start only one thread.
        if (bitmap == null && mFetching.add(url))
            new Thread(() -> fetch(url)).start();
        return bitmap;
    }

    private void fetch(String url)
    {
        try (InputStream in = new URL(url).openStream())
        {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // A stream that doesn't decode to an image stores nothing, so the next miss fetches it
            // again.
            if (bitmap != null)
                mBigImages.put(url, bitmap);
        }
        catch (IOException e)
        {
            // a failed fetch leaves the entry empty, and a later miss tries again
        }
        finally
        {
            // Runs on every outcome, so a failed URL can be fetched again.
            mFetching.remove(url);
        }
    }
}
