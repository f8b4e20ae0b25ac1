/*
 * Stand-in for Google App Indexing (com.google.android.gms:play-services-appindexing, not served): the
 * android-app:// referrer URI that MTGObjectDetailsActivity reads, android-app://<package>/<path>.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class AndroidAppUri {

    private final Uri mUri;

    private AndroidAppUri(Uri uri) {
        mUri = uri;
    }

    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        if (!"android-app".equals(uri.getScheme()) || uri.getHost() == null) {
            throw new IllegalArgumentException("not an android-app URI: " + uri);
        }
        return new AndroidAppUri(uri);
    }

    public String getPackageName() {
        return mUri.getHost();
    }
}
