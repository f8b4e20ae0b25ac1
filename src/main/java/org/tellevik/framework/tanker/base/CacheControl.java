/*
 * Turns the cache flags in a request entity's extra bundle into one directive, which tankers query
 * to read, block or force the cache. Only the first flag found counts, checked in the order
 * no-cache, use-cache, force-cache.
 */
package org.tellevik.framework.tanker.base;

import android.os.Bundle;

import org.tellevik.framework.tanker.Request;

public class CacheControl {
    public static final String BUNDLE_FIELD_NO_CACHE = Request.class.getSimpleName() + ".BUNDLE_FIELD_NO_CACHE";
    public static final String BUNDLE_FIELD_USE_CACHE = Request.class.getSimpleName() + ".BUNDLE_FIELD_USE_CACHE";
    public static final String BUNDLE_FIELD_FORCE_CACHE = Request.class.getSimpleName() + ".BUNDLE_FIELD_FORCE_CACHE";


    /**
     * The value -1 means no flag was set or the bundle was null, so all three queries return
     * false.
     */
    private int mRequestDirective = -1;

    public CacheControl(Bundle extra) {
        if (extra != null) {
            if (extra.getBoolean(BUNDLE_FIELD_NO_CACHE, false)) {
                mRequestDirective = 0;
            } else if (extra.getBoolean(BUNDLE_FIELD_USE_CACHE, false)) {
                mRequestDirective = 1;
            } else if (extra.getBoolean(BUNDLE_FIELD_FORCE_CACHE, false)) {
                mRequestDirective = 2;
            }
        }
    }

    public boolean shouldUseCache() {
        // Forcing the cache also counts as using it.
        return (mRequestDirective == 1 || mRequestDirective == 2);
    }

    public boolean shouldBlockCache() {
        return (mRequestDirective == 0);
    }

    public boolean shouldForceCache() {
        return mRequestDirective == 2;
    }

    public void setForceCache() {
        mRequestDirective = 2;
    }
}
