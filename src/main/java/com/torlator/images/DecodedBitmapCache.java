package com.torlator.images;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

/**
 * In-memory LRU cache of decoded bitmaps, bounded by byte size.
 */
public class DecodedBitmapCache {
    public final static int DEFAULT_BITMAP_CACHE_MB = 4;

    LruCache<String, Bitmap> mBitmapLRUCache;

    /**
     * Constructor with mb size
     * 
     * @param mbCacheSize
     */
    @SuppressLint("NewApi")
    public DecodedBitmapCache(int mbCacheSize) {
        // Zero picks the default of 4 MB; other values are used as given.
        if (mbCacheSize == 0) {
            mbCacheSize = DEFAULT_BITMAP_CACHE_MB;
        }

        // Capacity is in bytes, e.g. 4 MB gives 4194304, so sizeOf must return bytes.
        mBitmapLRUCache = new LruCache<String, Bitmap>(mbCacheSize * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, final Bitmap bitmap) {
                // getByteCount needs API 12; older devices use an estimate of 8 bytes per pixel.
                if (Build.VERSION.SDK_INT >= 12) {
                    return bitmap.getByteCount();
                } else {
                    return bitmap.getWidth() * bitmap.getHeight() * 8;
                }

            }
        };
    }

    /**
     * put a decoded bitmap in the cache
     * 
     * @param key
     * @param bitmap
     */
    public void offerBitmap(final String key, final Bitmap bitmap) {
        mBitmapLRUCache.put(key, bitmap);
    }

    /**
     * get a decoded bitmap from the cache
     * 
     * @param key
     * @return
     */
    public Bitmap getBitmap(final String key) {
        final Bitmap bitmap = mBitmapLRUCache.get(key);
        return bitmap;
    }

}
