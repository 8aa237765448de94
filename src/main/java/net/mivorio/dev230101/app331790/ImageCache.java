/*
 * Keeps decoded asset drawables, keyed by path, in one shared LRU cache measured in kilobytes. A
 * miss in getDrawable starts the caller's ImageLoadTask, which decodes in the background and calls
 * put, so the next request for that path hits the cache.
 */
package net.mivorio.dev230101.app331790;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

/**
 * One per app: decoded asset images by asset path, bounded to an eighth of the heap.
 */
public final class ImageCache {

    private static ImageCache instance;

    private final LruCache<String, BitmapDrawable> cache;

    private ImageCache() {
        // The budget is in KB, for example a 256 MB heap: 262144 KB / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, BitmapDrawable>(maxKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // The plus one makes even a tiny bitmap cost at least 1 KB, so no entry weighs
                // zero. The result must be in the same kilobyte units as maxKb.
                return value.getBitmap().getByteCount() / 1024 + 1;
            }
        };
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * Gives the cached drawable, or starts the task that loads it and gives null.
     */
    public BitmapDrawable getDrawable(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            // An AsyncTask can execute only once, so each call needs a fresh task. On a hit the
            // task is never started.
            task.execute();
        }
        return drawable;
    }

    void put(String assetPath, BitmapDrawable drawable) {
        cache.put(assetPath, drawable);
    }
}
