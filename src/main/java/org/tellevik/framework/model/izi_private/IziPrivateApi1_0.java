/*
 * Maps model URIs onto HTTP endpoints of the private server API. constructEndpointData asks the
 * shared matcher for a code and hands the URI to one builder per code. Each builder keeps the
 * caller's scheme and swaps the model authority for a server host through getServerName. It then
 * rewrites the model path into the server path, copying a UUID taken from path segment 1 where the
 * route has one. The builders read only the scheme, the URI and postBody. Each builder wraps the
 * URL and a relative path name in an Endpoint and attaches the body afterwards.
 */
package org.tellevik.framework.model.izi_private;

import android.net.Uri;
import android.os.Bundle;

import java.util.Set;

import org.tellevik.core2.IServerAPI;

import travel.opas.client.util.Log;

/**
 * Turns model URIs into server endpoints for version 1.0 of the private API. Each matcher code
 * selects one builder. Every builder uses the caller's scheme, maps the authority through
 * getServerName and sends postBody as the POST body.
 */
class IziPrivateApi1_0 implements IServerAPI {

    /**
     * The simple class name tags every debug line this class writes.
     */
    private static final String LOG_TAG = IziPrivateApi1_0.class.getSimpleName();

    @Override
    public String getVersion() {
        // The version this builder reports for the server API it targets.
        return "1.0";
    }

    /**
     * Only the POST body can change after construction. It stays null when the request had no
     * body.
     */
    private static class Endpoint implements IEndpoint {
        /**
         * Every builder in this class passes false for skipRootArray and hasMetaData and true for
         * addServerHeaders, so only the URL and the relative path differ between endpoints.
         */
        private final String mUrl;
        private final boolean mSkipRootArray;
        private final String mRelativePath;
        private final boolean mAddServerHeaders;
        private final boolean mHasMetaData;

        /**
         * This is the only field set after construction, through setPostBodyParams. It starts as
         * null.
         */
        private String mPostBody;

        /**
         * Takes every value except the body, so each builder has to call setPostBodyParams as a
         * second step when it has one.
         */
        Endpoint(String url, boolean skipRootArray, String relativePath, boolean addServerHeaders, boolean hasMetaData) {
            mUrl = url;
            mSkipRootArray = skipRootArray;
            mRelativePath = relativePath;
            mAddServerHeaders = addServerHeaders;
            mHasMetaData = hasMetaData;
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public boolean isSkipRootArray() {
            return mSkipRootArray;
        }

        @Override
        public String getRelativePath() {
            return mRelativePath;
        }

        @Override
        public String toString() {
            // Shows only the URL, skipRootArray and the relative path; the body and the header and
            // metadata flags are left out.
            return "[" + mUrl + "; skipRootArray=" + mSkipRootArray +
                    "; relativePath=" + mRelativePath + "]";
        }

        @Override
        public boolean addServerHeaders() {
            return mAddServerHeaders;
        }

        @Override
        public boolean hasMetaData() {
            return mHasMetaData;
        }

        /**
         * Package-private, so only the builders in this class can attach a body. A second call
         * replaces the first value.
         */
        void setPostBodyParams(String postBodyParams) {
            mPostBody = postBodyParams;
        }

        @Override
        public String getPostBody() {
            return mPostBody;
        }

    }

    /**
     * Returns null for any matcher code outside 0 to 11. The builders throw a RuntimeException for
     * an authority getServerName does not know, and a NullPointerException when the URI has no
     * authority.
     */
    @Override
    public IEndpoint constructEndpointData(final String scheme, final Uri uri, final Set<String> projection, final Set<String> excludeFields,
            final String postBody, final Bundle extras) throws IllegalArgumentException {
        // This value stays null when the default branch runs.
        IEndpoint data = null;

        Log.d(LOG_TAG, "Construct endpoint for uri=" + uri);
        // Codes are the ones registered in UriMatcherModelIziPrivate
        switch (ModelIziPrivate.sUriMatcher.match(uri)) {
            case 0:
                data = processInstallationRequest(scheme, uri, projection, excludeFields, postBody, extras);
                break;
            case 1:
                data = processCreateBookmarksRequest(scheme, uri, projection, excludeFields, postBody, extras);
                break;
            case 2:
                data = processRemoveBookmarksRequest(scheme, uri, projection, excludeFields, postBody, extras);
                break;
            case 3:
                data = processFetchBookmarksRequest(scheme, uri, projection, excludeFields, postBody, extras);
                break;
            case 4:
                data = processListBookmarksRequest(scheme, uri, projection, excludeFields, postBody, extras);
                break;
            case 5:
                data = processAppContentProviderRequest(scheme, uri, projection, excludeFields, postBody, extras);
                break;
            case 6:
                data = processContentProviderTouristAttractionRequest(scheme, uri, projection, excludeFields, postBody, extras);
                break;
            case 7:
                data = processStoryCreationStatus(scheme, uri, projection, excludeFields, postBody, extras);
                break;
            case 8:
                data = processTouristAttraction(scheme, uri, projection, excludeFields, postBody, extras);
                break;
            case 9:
                data = processTouristAttractionStatus(scheme, uri, projection, excludeFields, postBody, extras);
                break;
            case 10:
                data = processUserSignInInfo(scheme, uri, projection, excludeFields, postBody, extras);
                break;
            case 11:
                data = processContentProviderInvite(scheme, uri, projection, excludeFields, postBody, extras);
                break;
            // An unmatched URI leaves data null. The caller has to handle a null endpoint.
            default:
                break;
        }

        return data;
    }

    /**
     * Has no relative path name, so the endpoint's getRelativePath returns null.
     */
    private IEndpoint processInstallationRequest(final String scheme, final Uri uri, final Set<String> projection, final Set<String> excludeFields,
            final String postBody, final Bundle extras) {
        //URL: http://client-private-api.stage.izi.travel/installation
        String host = getServerName(uri.getAuthority());
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
                .authority(host)
                .appendEncodedPath("installation");
        // The null relative path matches the tourist attraction, status, sign-in and invite
        // builders.
        Endpoint data = new Endpoint(builder.toString(), false, null, true, false);
        // postBody is sent as the request body here. With no postBody the
        // body stays null.
        if (postBody != null) {
            data.setPostBodyParams(postBody);
        }

        return data;
    }

    /**
     * The model path bookmarks/create becomes the bare bookmarks path on the server. Creation is
     * told apart by the body alone, not by a path segment.
     */
    private IEndpoint processCreateBookmarksRequest(final String scheme, final Uri uri, final Set<String> projection, final Set<String> excludeFields,
            final String postBody, final Bundle extras) {
        //URL: http://client-private-api.stage.izi.travel/bookmarks
        String host = getServerName(uri.getAuthority());
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
                .authority(host)
                .appendEncodedPath("bookmarks");
        Endpoint data = new Endpoint(builder.toString(), false, "compact_bookmark", true, false);
        if (postBody != null) {
            data.setPostBodyParams(postBody);
        }

        return data;
    }

    private IEndpoint processRemoveBookmarksRequest(final String scheme, final Uri uri, final Set<String> projection, final Set<String> excludeFields,
            final String postBody, final Bundle extras) {
        //URL: http://client-private-api.stage.izi.travel/bookmarks/remove
        String host = getServerName(uri.getAuthority());
        // appendPath encodes its segment while the other builders use appendEncodedPath. For the
        // fixed text remove both give the same URL.
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
                .authority(host)
                .appendEncodedPath("bookmarks")
                .appendPath("remove");
        Endpoint data = new Endpoint(builder.toString(), false, "compact_bookmark", true, false);
        if (postBody != null) {
            data.setPostBodyParams(postBody);
        }

        return data;
    }

    private IEndpoint processFetchBookmarksRequest(final String scheme, final Uri uri, final Set<String> projection, final Set<String> excludeFields,
            final String postBody, final Bundle extras) {
        //URL: http://client-private-api.stage.izi.travel/bookmarks/fetch
        String host = getServerName(uri.getAuthority());
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
                .authority(host)
                .appendEncodedPath("bookmarks")
                .appendEncodedPath("fetch");
        // Uses the relative path name bookmark, while the create, remove and list builders use
        // compact_bookmark.
        Endpoint data = new Endpoint(builder.toString(), false, "bookmark", true, false);
        if (postBody != null) {
            data.setPostBodyParams(postBody);
        }

        return data;
    }

    private IEndpoint processListBookmarksRequest(final String scheme, final Uri uri, final Set<String> projection, final Set<String> excludeFields,
            final String postBody, final Bundle extras) {
        //URL: http://client-private-api.stage.izi.travel/bookmarks/uuids
        String host = getServerName(uri.getAuthority());
        // The model path bookmarks/list is sent to the server as bookmarks/uuids.
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
                .authority(host)
                .appendEncodedPath("bookmarks")
                .appendEncodedPath("uuids");
        Endpoint data = new Endpoint(builder.toString(), false, "compact_bookmark", true, false);
        if (postBody != null) {
            data.setPostBodyParams(postBody);
        }

        return data;
    }

    private IEndpoint processAppContentProviderRequest(final String scheme, final Uri uri, final Set<String> projection, final Set<String> excludeFields,
            final String postBody, final Bundle extras) {
        //URL: http://client-private-api.stage.izi.travel/content_providers
        String host = getServerName(uri.getAuthority());
        // The singular model path app_content_provider becomes the plural content_providers on the
        // server.
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
                .authority(host)
                .appendEncodedPath("content_providers");
        Endpoint data = new Endpoint(builder.toString(), false, "app_content_provider", true, false);
        if (postBody != null) {
            data.setPostBodyParams(postBody);
        }

        return data;
    }

    private IEndpoint processContentProviderTouristAttractionRequest(final String scheme, final Uri uri, final Set<String> projection, final Set<String> excludeFields,
            final String postBody, final Bundle extras) {

        //URL: http://client-private-api.stage.izi.travel/content_providers/<AppContentProviderUUID>/tourist_attractions
        String host = getServerName(uri.getAuthority());
        // Reads path segment 1 of the model URI. For app_content_provider/p1/tourist_attraction
        // this is p1, so the server path is content_providers/p1/tourist_attractions.
        String appContentProviderUUID = UrisModelIziPrivate.extractAppContentProviderUUID(uri);
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
                .authority(host)
                .appendEncodedPath("content_providers")
                .appendEncodedPath(appContentProviderUUID)
                .appendEncodedPath("tourist_attractions");
        // Uses the relative path name created_story, and no other builder here uses it.
        Endpoint data = new Endpoint(builder.toString(), false, "created_story", true, false);
        if (postBody != null) {
            data.setPostBodyParams(postBody);
        }

        return data;

    }

    private IEndpoint processStoryCreationStatus(final String scheme, final Uri uri, final Set<String> projection, final Set<String> excludeFields,
            final String postBody, final Bundle extras) {
        //URL: http://client-private-api.stage.izi.travel/tourist_attractions/<TouristAttractionUUID>/processing/status
        String host = getServerName(uri.getAuthority());
        // For tourist_attraction/t1/story_creation_status the UUID is t1, and the server path is
        // tourist_attractions/t1/processing/status.
        String touristAttractionUUID = UrisModelIziPrivate.extractTouristAttractionUUID(uri);
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
                .authority(host)
                .appendEncodedPath("tourist_attractions")
                .appendEncodedPath(touristAttractionUUID)
                .appendEncodedPath("processing")
                .appendEncodedPath("status");
        Endpoint data = new Endpoint(builder.toString(), false, "story_creation_status", true, false);
        if (postBody != null) {
            data.setPostBodyParams(postBody);
        }

        return data;
    }

    /**
     * Code 8. The model path tourist_attraction/t1 becomes tourist_attractions/t1 on the server,
     * with no relative path name.
     */
    private IEndpoint processTouristAttraction(final String scheme, final Uri uri, final Set<String> projection, final Set<String> excludeFields,
            final String postBody, final Bundle extras) {
        String host = getServerName(uri.getAuthority());
        String touristAttractionUUID = UrisModelIziPrivate.extractTouristAttractionUUID(uri);
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
                .authority(host)
                .appendEncodedPath("tourist_attractions")
                .appendEncodedPath(touristAttractionUUID);
        Endpoint data = new Endpoint(builder.toString(), false, null, true, false);
        if (postBody != null) {
            data.setPostBodyParams(postBody);
        }

        return data;
    }

    /**
     * Code 9. tourist_attraction/t1/status becomes tourist_attractions/t1/status. This route
     * differs from the story creation status route, which adds a processing segment.
     */
    private IEndpoint processTouristAttractionStatus(final String scheme, final Uri uri, final Set<String> projection, final Set<String> excludeFields,
            final String postBody, final Bundle extras) {
        String host = getServerName(uri.getAuthority());
        String touristAttractionUUID = UrisModelIziPrivate.extractTouristAttractionUUID(uri);
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
                .authority(host)
                .appendEncodedPath("tourist_attractions")
                .appendEncodedPath(touristAttractionUUID)
                .appendEncodedPath("status")
                ;
        Endpoint data = new Endpoint(builder.toString(), false, null, true, false);
        if (postBody != null) {
            data.setPostBodyParams(postBody);
        }

        return data;
    }

    /**
     * Code 10. The model path user/signin/info is copied unchanged onto the server host.
     */
    private IEndpoint processUserSignInInfo(final String scheme, final Uri uri, final Set<String> projection, final Set<String> excludeFields,
            final String postBody, final Bundle extras) {
        String host = getServerName(uri.getAuthority());
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
                .authority(host)
                .appendEncodedPath("user")
                .appendEncodedPath("signin")
                .appendEncodedPath("info")
                ;
        Endpoint data = new Endpoint(builder.toString(), false, null, true, false);
        if (postBody != null) {
            data.setPostBodyParams(postBody);
        }

        return data;
    }

    /**
     * Code 11. Of all the builders, only this one copies query parameters from the model URI.
     */
    private IEndpoint processContentProviderInvite(final String scheme, final Uri uri, final Set<String> projection, final Set<String> excludeFields,
            final String postBody, final Bundle extras) {
        String host = getServerName(uri.getAuthority());

        String appContentProviderUUID = UrisModelIziPrivate.extractAppContentProviderUUID(uri);
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
                .authority(host)
                .appendEncodedPath("content_providers")
                .appendEncodedPath(appContentProviderUUID)
                .appendEncodedPath("invite")
                        ;

        // Only the email and language query parameters are passed on to the server
        Set<String> paramNames = uri.getQueryParameterNames();
        // For example, p1/invite?email=a%40b&language=en&x=1 yields content_providers/p1/invite
        // with email and language only; x is dropped.
        for (String name : paramNames) {
            // The names come from a set, so each parameter is appended at most once.
            // getQueryParameter returns only the first, decoded value, and appendQueryParameter
            // encodes it again.
            if (name.equals("email")) {
                builder.appendQueryParameter("email", uri.getQueryParameter(name));
            }
            if (name.equals("language")) {
                builder.appendQueryParameter("language", uri.getQueryParameter(name));
            }
        }
        Endpoint data = new Endpoint(builder.toString(), false, null, true, false);
        if (postBody != null) {
            data.setPostBodyParams(postBody);
        }

        return data;
    }

    // Maps the model authority to the matching private API host
    private String getServerName(final String uriAuthority) {
        // Every builder calls this before it builds the URL, so an unknown authority stops the
        // request before any endpoint exists.
        String serverName;

        // A switch on a null string throws NullPointerException. The match is exact and
        // case-sensitive, so an authority carrying a port or different letter case falls to the
        // default branch.
        switch (uriAuthority) {
            case "izi.travel":
                serverName = "client-private-api.izi.travel";
                break;
            case "stage.izi.travel":
                serverName = "client-private-api.stage.izi.travel";
                break;
            default:
                // Only the plain authority and the stage authority have a host; any other
                // authority ends the request here.
                throw new RuntimeException("Unsupported authority");
        }

        return serverName;
    }
}
