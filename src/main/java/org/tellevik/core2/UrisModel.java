/*
 * Builds the search URIs for a given scheme and authority, whose paths UriMatcherModel maps to
 * codes 0, 1 and 2.
 */
package org.tellevik.core2;

import android.net.Uri;

import org.tellevik.framework.model.AMTGModel;

public class UrisModel {
    public static Uri.Builder getBuilder(final String scheme, final String authority) {
        final Uri.Builder b = new Uri.Builder();
        b.scheme(scheme).authority(authority);
        return b;
    }

    public static Uri getSearchUri(final String scheme, final String authority) {
        return getBuilder(scheme, authority).appendEncodedPath("search").build();
    }

    public static Uri getSearchPaidUri(final String scheme, final String authority) {
        // appendEncodedPath inserts each segment as-is, so these constants must already be
        // URI-encoded. The two elements become two path segments, which matches the slash-joined
        // form that UriMatcherModel registers.
        return getBuilder(scheme, authority)
            .appendEncodedPath(AMTGModel.SEARCH_PAID[0])
            .appendEncodedPath(AMTGModel.SEARCH_PAID[1])
            .build();
    }

    public static Uri getSearchIpUri(final String scheme, final String authority) {
        return getBuilder(scheme, authority)
            .appendEncodedPath(AMTGModel.SEARCH_IP[0])
            .appendEncodedPath(AMTGModel.SEARCH_IP[1])
            .build();
    }

}
