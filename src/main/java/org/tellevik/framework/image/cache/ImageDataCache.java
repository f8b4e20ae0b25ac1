/*
 * Keeps decoded image data in an LRU cache keyed by URL string, sized by bitmap byte count and
 * installed once as a process-wide instance. Entries evicted from the main cache are parked as
 * weak references in an optional second LRU cache. When a get misses, create pulls a still-live
 * value back out of that weak cache so that it re-enters the main cache. getData wraps a hit in an
 * ImageRoot paired with the Model1_2 model.
 */
package org.tellevik.framework.image.cache;

import android.util.LruCache;

import java.lang.ref.WeakReference;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.media.ImageRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.base.cache.ICache;

public class ImageDataCache extends LruCache<String, ImageRoot.ImageData> implements ICache {
    private static final String LOG_TAG = ImageDataCache.class.getSimpleName();
    private static ImageDataCache mInstance;

    /**
     * May be called only once per process, and a second call throws; until then getInstalled
     * returns null.
     */
    public synchronized static void install(int cacheSize, int weakCacheSize) {
        if (mInstance == null) {
            mInstance = new ImageDataCache(cacheSize, weakCacheSize);
        } else {
            throw new RuntimeException("Trying to install already installed cache");
        }
    }

    private LruCache<String, WeakReference<ImageRoot.ImageData>> mWeakCache;

    private ImageDataCache(int maxSize, int maxWeakCache) {
        super(maxSize);
        if(maxWeakCache > 0) {
            mWeakCache = new LruCache<>(maxWeakCache);
        }
    }

    public static ImageDataCache getInstalled() {
        return mInstance;
    }

    @Override
    protected ImageRoot.ImageData create(String key) {
        ImageRoot.ImageData result = null;
        // the weak cache exists only when installed with a positive weak cache size
        WeakReference<ImageRoot.ImageData> ref = mWeakCache != null ? mWeakCache.get(key) : null;
        if(ref != null) {
            result = ref.get();
            // The recovered value goes back into the main cache through LruCache, so it must not
            // also stay in the weak cache.
            mWeakCache.remove(key);
        }
        return result;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, ImageRoot.ImageData oldValue, ImageRoot.ImageData newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        // Only size-driven evictions are parked; explicit removals and replaced values are not
        // kept.
        if(evicted && mWeakCache != null) {
            mWeakCache.put(key, new WeakReference<>(oldValue));
        }
    }

    @Override
    protected int sizeOf(String key, ImageRoot.ImageData value) {
        // Sizes are in bytes, so maxSize is a byte budget: a 100x100 bitmap at 4 bytes per pixel
        // counts 40,000.
        return value.bitmap.getByteCount();
    }

    @Override
    public IDataRoot getData(String url) {
        ImageRoot.ImageData data = this.get(url);
        return data != null ? new ImageRoot(data, Models.mInstance.getModel(Model1_2.class)) : null;
    }

}
