/*
 * Serves image GET requests from a process-wide in-memory image cache held by ImageDataCache, and
 * stores successful image results in that cache, which has a strong LRU part and a weak-reference
 * part. init installs the cache if none is installed yet. canBeHandled admits a request only when
 * every entity is a GET on a URI that Model1_2's matcher maps to 3, 20 or 23. The base
 * AMemCacheTanker then looks entries up through getCache and getKey, and saveData writes each
 * successful bitmap result back under its URI string. isImageUri and getCache list the same match
 * codes, so any URI this tanker accepts can also be looked up.
 */
package travel.opas.client.tanker.cache;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.LruCache;

import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.media.ImageRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.image.cache.ImageDataCache;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.ITanker;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.base.cache.AMemCacheTanker;
import org.tellevik.framework.tanker.base.cache.ICache;

import travel.opas.client.util.Log;

/**
 * Tanke, zu kernen aus dem Speicher (im Augenblick ein LRU-Cache) Bilder laden.
 */
public class MemCacheTanker extends AMemCacheTanker {
    private static final String LOG_TAG = MemCacheTanker.class.getSimpleName();

    public MemCacheTanker(ITanker parent) {
        super(MemCacheTanker.class.getSimpleName(), 2, parent);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // 7 * 1024 * 1024 is 7,340,032; the log line reports it as the strong-reference size and
        // 25 as the weak-reference size.
        int memCacheSize = 7 * 1024 * 1024;
        int weakCacheSize = 25;
        // saveData reads the cache back through getInstalled and skips storing when it is null.
        // The cache outlives a terminate() of the tankers, so a second init keeps the one installed.
        if (ImageDataCache.getInstalled() == null) {
            ImageDataCache.install(memCacheSize, weakCacheSize);
        }
        Log.d(LOG_TAG, "Allocated " + memCacheSize + " for strong ref cache and " + weakCacheSize + " for weak ref cache.");
    }

    @Override
    public boolean canBeHandled(Request request, Bundle arguments) {
        // A rejection by the base check returns at once. Otherwise each entity is inspected, and a
        // single non-image or non-GET entity rejects the whole request. A request with no entities
        // passes when the base check passed.
        boolean result = super.canBeHandled(request, arguments);
        if (!result) {
            return result;
        } else {
            for (int i = 0; i < request.getCount(); ++i) {
                Request.Entity entity = request.getEntity(i);
                Uri uri = entity.getUri();
                if (!isImageUri(uri) || entity.getAction() != Action.GET) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected ICache getCache(Request.Entity entity, Bundle arguments) {
        // Any URI outside the three image match codes gets null, so such an entity has no cache.
        switch (Model1_2.sUriMatcher.match(entity.getUri())) {
            case 3:
            case 20:
            case 23: {
                return ImageDataCache.getInstalled();
            }
        }
        return null;
    }

    @Override
    protected String getKey(Request.Entity entity) {
        Uri uri = entity.getUri();
        // The whole URI string is the key. The same image reached through a URI with other query
        // parameters therefore becomes a separate entry.
        if (isImageUri(uri)) {
            return uri.toString();
        }
        return null;
    }

    @Override
    protected void saveData(Response result) {
        // Request and response entities are paired by index i. The response must list its entities
        // in request order and must not have more entities than the request.
        Request request = result.getRequest();
        List<Response.Entity> resultEntities = result.getEntities();
        for (int i = 0; i < resultEntities.size(); i++) {
            Request.Entity entity = request.getEntity(i);
            Response.Entity resultEntity = resultEntities.get(i);
            // Only GETs without an error are stored; failed entities leave the cache untouched.
            if (entity.getAction() == Action.GET && resultEntity.getError() == null) {
                Uri uri = entity.getUri();
                if (isImageUri(uri)) {
                    LruCache<String, ImageRoot.ImageData> cache = ImageDataCache.getInstalled();
                    String key = entity.getUri().toString();
                    if (cache != null && key != null) {
                        ImageRoot.ImageData imageData = null;
                        IDataRoot value = resultEntity.getValue();
                        // Only an ImageRoot value yields ImageData. Any other root, and any data
                        // without a bitmap, is skipped, so this method never stores an entry that
                        // has no bitmap.
                        if (value != null && value instanceof ImageRoot) {
                            imageData = value.getData(ImageRoot.ImageData.class);
                        }
                        if (imageData != null && imageData.bitmap != null) {
                            cache.put(key, imageData);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true for match codes 3, 20 and 23 and false for any other match result, including
     * URIs the matcher does not recognise.
     */
    private boolean isImageUri(Uri uri) {
        switch (Model1_2.sUriMatcher.match(uri)) {
            case 3:
            case 20:
            case 23: {
                return true;
            }
        }
        return false;
    }
}
