/*
 * Keeps decoded bitmaps in a static in-memory map behind SoftReferences, keyed either by image id
 * plus size or by the SHA-256 hex of a trimmed URL. The byte budget is fixed once at class load as
 * the smaller of 100 MB and the device's maximum memory minus 30 MB. cacheBitmap wraps a bitmap in
 * a HandlerCache, adds its estimated size to a running total and stores it under its key.
 * getBitmap builds the key the same way and returns the reference only if the bitmap has not yet
 * been collected.
 */
package com.quavazo.mynews360.logic;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public abstract class BitmapCache
{
    private static final String TAG = "==BitmapCache==";
    /**
     * 100 * 1024 * 1024 = 104857600 bytes.
     */
    private static final long MAX_MEMORY_CACHE_SIZE = 100 * 1024 * 1024;   // 100MB in bytes
    private static long _currentMemoryCacheSize;
    private static long _maxMemoryCacheSize = MAX_MEMORY_CACHE_SIZE;
    private static Map<String, HandlerCache> _memoryCache = new HashMap<String, HandlerCache>();

    /**
     * With a 128 MB maximum the budget becomes 98 MB; with 512 MB it stays at 100 MB. The log
     * divides by 1048576 to show megabytes.
     */
    static
    {
        long maxMemory = Device.getMaxMemory() - 30 * 1024 * 1024;
        if (_maxMemoryCacheSize > maxMemory)
        {
            _maxMemoryCacheSize = maxMemory;
        }
        Utils.log_d(TAG, "Memory Cache Initialized at " + (float)_maxMemoryCacheSize / 1048576f + "MB", false);
    }

    private static SoftReference<Bitmap> getBitmapFromMemory(String imageId, ImageSize imageSize)
    {
        String key = HandlerCache.createMemoryKey(imageId, imageSize);
        return getBitmapFromMemoryWithKey(key);
    }

    private static SoftReference<Bitmap> getBitmapFromMemory(String url)
    {
        String key = HandlerCache.createMemoryKey(url);
        return getBitmapFromMemoryWithKey(key);
    }

    /**
     * Returns null both when there is no entry and when the soft referent has been cleared; in
     * either case the entry stays in the map.
     */
    private static SoftReference<Bitmap> getBitmapFromMemoryWithKey(String key)
    {
        HandlerCache handler = _memoryCache.get(key);
        if (handler != null)
        {
            if (handler.Bitmap == null || handler.Bitmap.get() == null)
            {
                Utils.log_d(TAG, "Bitmap NOT found in memory. Key: " + key, false);
            }
            else
            {
                Utils.log_d(TAG, "Bitmap found in memory. Key: " + key, false);
                return handler.Bitmap;
            }
        }
        Utils.log_d(TAG, "Bitmap cache not established for Key: " + key, false);
        return null;
    }

    private static void addBitmapToMemory(HandlerCache handler)
    {
        // Size is -1 when the bitmap was null, so such an entry lowers the running total.
        _currentMemoryCacheSize += handler.Size;
        _memoryCache.put(handler.createMemoryKey(), handler);
        Utils.log_d(TAG, "Added bitmap to Memory. Key: " + handler.createMemoryKey(), false);
    }

    public static void cacheBitmap(Bitmap bmp, String imageId, ImageSize imageSize)
    {
        HandlerCache handlerCache = new HandlerCache(bmp, imageId, imageSize);
        addBitmapToMemory(handlerCache);
    }

    public static void cacheBitmap(Bitmap bmp, String url)
    {
        HandlerCache handlerCache = new HandlerCache(bmp, url);
        addBitmapToMemory(handlerCache);
    }

    public static SoftReference<Bitmap> getBitmap(String imageId, ImageSize imageSize)
    {
        return getBitmapFromMemory(imageId, imageSize);
    }

    public static SoftReference<Bitmap> getBitmap(String url)
    {
        return getBitmapFromMemory(url);
    }


    private static class HandlerCache
    {
        private SoftReference<Bitmap> Bitmap = null;
        public String ImageId = "";
        public int Size = 0;
        public ImageSize ImageSize = null;
        public String UrlKey = "";

        public String getFileName()
        {
            return getFileName(ImageId);
        }

        public static int getBitmapSize(Bitmap bmp)
        {
            if (bmp == null)
            {
                return -1;
            }
            // Estimates 4 bytes per pixel, so a 200×100 bitmap counts as 80000 bytes.
            return bmp.getWidth() * bmp.getHeight() * 4;    // 4 bytes per pixel
        }

        public static String getFileName(String imageId)
        {
            return imageId + ".jpg";
        }

        /**
         * Uses UrlKey unless Utils.isNEW(UrlKey) is true, in which case it uses id_size. This
         * matches the static overloads, so lookups by URL or by id find the entry they stored.
         */
        public String createMemoryKey()
        {
            if (!Utils.isNEW(UrlKey))
            {
                return UrlKey;
            }
            return ImageId + "_" + ImageSize;
        }

        public static String createMemoryKey(String imageId, ImageSize imageSize)
        {
            return imageId + "_" + imageSize;
        }

        public static String createMemoryKey(String url)
        {
            // Trimming before hashing gives URLs that differ only in surrounding whitespace the
            // same key.
            return Hasher.sha256(url.trim()).asHex();
        }

        public HandlerCache(Bitmap bmp, String imageId, ImageSize imageSize)
        {
            Bitmap = new SoftReference<>(bmp);
            ImageId = imageId;
            Size = getBitmapSize(bmp);
            ImageSize = imageSize;
        }

        /**
         * Leaves ImageId empty and ImageSize null, so createMemoryKey depends on UrlKey for this
         * kind of entry.
         */
        public HandlerCache(Bitmap bitmap, String url)
        {
            Bitmap = new SoftReference<>(bitmap);
            Size = getBitmapSize(bitmap);
            UrlKey = createMemoryKey(url);
        }
    }
}
