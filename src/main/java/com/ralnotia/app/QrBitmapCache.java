/*
 * Keeps up to a fixed number of bitmaps by key, counting each bitmap as one unit. An entry whose
 * bitmap has been recycled is reported as missing.
 */
package com.ralnotia.app;

import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.annotation.NonNull;

final class QrBitmapCache {

    private final LruCache<String, Bitmap> cache;

    QrBitmapCache(int maxEntries) {
        // sizeOf returns 1, so the limit counts entries. The limit is at least 1 because LruCache
        // rejects a maximum size of zero or less.
        cache = new LruCache<String, Bitmap>(Math.max(maxEntries, 1)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return 1;
            }
        };
    }

    Bitmap get(@NonNull String cacheKey) {
        synchronized (cache) {
            Bitmap cachedValue = cache.get(cacheKey);
            // A recycled bitmap stays in the cache but counts as a miss, so callers generate a new
            // one.
            if (cachedValue != null && !cachedValue.isRecycled()) {
                return cachedValue;
            }
            return null;
        }
    }

    void put(@NonNull String cacheKey, Bitmap value) {
        if (value == null) {
            return;
        }
        synchronized (cache) {
            cache.put(cacheKey, value);
        }
    }
}
