/*
 * Builds the model URIs that the matcher recognises and that IziPrivateApi1_0 turns into server
 * endpoints. Each factory joins the caller's scheme and authority with a fixed path, and a UUID
 * segment where the route has one. The authority must be one that getServerName knows, or building
 * the endpoint will throw. The two extract methods read the UUIDs back from path segment 1 of
 * these URIs.
 */
package org.tellevik.framework.model.izi_private;

import android.net.Uri;

public class UrisModelIziPrivate {

    public static Uri getInstallationUri(String scheme, String authority) {
        return getBuilder(scheme, authority).appendEncodedPath("installation").build();
    }

    public static Uri getCreateBookmarkUri(String scheme, String authority) {
        // appendEncodedPath keeps the slash, so bookmarks/create becomes two path segments,
        // matching the two-segment pattern for code 1.
        return getBuilder(scheme, authority).appendEncodedPath("bookmarks/create").build();
    }

    public static Uri getRemoveBookmarkUri(String scheme, String authority) {
        return getBuilder(scheme, authority).appendEncodedPath("bookmarks/remove").build();
    }

    public static Uri getFetchBookmarkUri(String scheme, String authority) {
        return getBuilder(scheme, authority).appendEncodedPath("bookmarks/fetch").build();
    }

    public static Uri getListBookmarkUri(String scheme, String authority) {
        return getBuilder(scheme, authority).appendEncodedPath("bookmarks/list").build();
    }

    public static Uri getAppContentProviderUri(String scheme, String authority) {
        return getBuilder(scheme, authority).appendEncodedPath("app_content_provider").build();
    }

    public static Uri getContentProviderTouristAttractionsUri(String scheme, String authority, String appContentProviderUUID) {
        // The UUID is inserted as given, so it must be a single segment with no slash. Otherwise
        // the matcher pattern and the segment 1 lookup no longer line up.
        return getBuilder(scheme, authority)
                .appendEncodedPath("app_content_provider")
                .appendEncodedPath(appContentProviderUUID)
                .appendEncodedPath("tourist_attraction").build();
    }

    public static Uri getTouristAttractionCreationStatusUri(String scheme, String authority, String touristAttractionUUID) {
        return getBuilder(scheme, authority)
                .appendEncodedPath("tourist_attraction")
                .appendEncodedPath(touristAttractionUUID)
                .appendEncodedPath("story_creation_status").build();
    }

    public static Uri getTouristAttractionUri(String scheme, String authority, String touristAttractionUUID) {
        return getBuilder(scheme, authority)
                .appendEncodedPath("tourist_attraction")
                .appendEncodedPath(touristAttractionUUID)
                .build();
    }

    public static Uri getUserSignInInfoUri(String scheme, String authority) {
        return getBuilder(scheme, authority)
                .appendEncodedPath("user/signin/info")
                .build();
    }

    public static Uri getAppContentProviderInviteUri(String scheme, String authority, String appContentProviderUUID) {
        return getBuilder(scheme, authority)
                .appendEncodedPath("app_content_provider")
                .appendEncodedPath(appContentProviderUUID)
                .appendEncodedPath("invite")
                .build();
    }

    /**
     * For app_content_provider/p1/invite this returns p1. It throws IndexOutOfBoundsException when
     * the path has fewer than two segments.
     */
    static String extractAppContentProviderUUID(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /**
     * Uses the same index as the provider lookup, because both UUIDs sit right after the first
     * path segment.
     */
    static String extractTouristAttractionUUID(Uri uri) {
        return uri.getPathSegments().get(1);
    }

private static Uri.Builder getBuilder(String scheme, String authority) {
    // Sets no path and no default scheme; the caller supplies both scheme and authority.
    return new Uri.Builder()
            .scheme(scheme)
            .authority(authority);
}
}
