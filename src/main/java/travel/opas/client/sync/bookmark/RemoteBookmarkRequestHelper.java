/*
 * Wraps the four bookmark calls (create, list, fetch and remove) and adds parsers that turn the
 * first value of a response into bookmark objects. Each call method builds a request with the same
 * domain and OpenID token and serialises its input into a JSON body where there is one. It then
 * hands the request to the shared Tankers instance with a fresh RemoteBookmarksRequestCallback and
 * reads the stored response once initiateRequest returns. A response that is not OK becomes a
 * RemoteBookmarkException carrying the error code and message. An OK response is returned so the
 * caller can pass it to one of the parsers.
 */
package travel.opas.client.sync.bookmark;

import android.content.Context;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.izi_private.IRemoteBookmark;
import org.tellevik.framework.model.izi_private.IRemoteCompactBookmark;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;
import org.tellevik.framework.model.izi_private.json.JsonCompactRemoteBookmark;
import org.tellevik.framework.model.izi_private.json.JsonRemoteBookmark;
import org.tellevik.framework.model.izi_private.json.JsonRemoteBookmarksUuids;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.model.installation.RequestBuilderModelIziPrivate;

class RemoteBookmarkRequestHelper {
    /**
     * Appends each root's JSON element unchanged to one array and sends it as the PUT body; an
     * empty collection sends an empty JSON array.
     */
    public static Response createRemoteBookmarks(Context context, Collection<IDataRoot> bookmarks, String openIDToken) throws RemoteBookmarkException {
        RequestBuilderModelIziPrivate builder = new RequestBuilderModelIziPrivate(context);
        builder.tankerDomain("server.izi.travel");
        builder.setOpenIDToken(openIDToken);

        JsonArray bookmarksArray = new JsonArray();
        for (IDataRoot bookmark : bookmarks) {
            bookmarksArray.add(bookmark.getData(JsonElement.class));
        }
        builder.appendCreateBookmarks(Action.PUT, bookmarksArray.toString(), null, null);

        Tankers tankers = Tankers.mInstance;
        // Each call makes sure the shared Tankers instance is initialised before issuing a
        // request, so callers need no setup of their own.
        tankers.ensureInitialized(context);
        RemoteBookmarksRequestCallback callback = new RemoteBookmarksRequestCallback();

        tankers.initiateRequest(builder.build(context), callback, false, null);
        // The response is read as soon as initiateRequest returns and is whatever
        // onRequestComplete stored in this callback.
        Response response = callback.getResponse();

        // A failed response is turned into a checked exception, so every response that reaches the
        // caller is OK.
        if (!response.isOk()) {
            TankerError error = response.getError();
            throw new RemoteBookmarkException(error.getErrorCode(), error.getErrorMessage());
        }
        return response;
    }


    /**
     * Sends a GET with no body; the token set on the builder is the only per-call input.
     */
    public static Response listRemoteBookmarks(Context context, String openIDToken) throws RemoteBookmarkException {
        RequestBuilderModelIziPrivate builder = new RequestBuilderModelIziPrivate(context);
        builder.tankerDomain("server.izi.travel");
        builder.setOpenIDToken(openIDToken);
        builder.appendListBookmarks(Action.GET, null, null);

        Tankers tankers = Tankers.mInstance;
        tankers.ensureInitialized(context);
        RemoteBookmarksRequestCallback callback = new RemoteBookmarksRequestCallback();

        tankers.initiateRequest(builder.build(context), callback, false, null);
        Response response = callback.getResponse();
        if (!response.isOk()) {
            TankerError error = response.getError();
            throw new RemoteBookmarkException(error.getErrorCode(), error.getErrorMessage());
        }
        return response;
    }


    /**
     * Only the remote IDs of the compact bookmarks go into the POST body, in iteration order; two
     * compact bookmarks give a UUID list of two entries.
     */
    public static Response fetchRemoteBookmarks(Context context, Collection<IRemoteCompactBookmark> bookmarks, String openIDToken) throws RemoteBookmarkException {
        RequestBuilderModelIziPrivate builder = new RequestBuilderModelIziPrivate(context);
        builder.tankerDomain("server.izi.travel");
        builder.setOpenIDToken(openIDToken);

        JsonRemoteBookmarksUuids.Builder uuidsBuilder = new JsonRemoteBookmarksUuids.Builder();
        for (IRemoteCompactBookmark bookmark : bookmarks) {
            uuidsBuilder.addUUID(bookmark.getRemoteID());
        }

        // The body is the JSON text of the built UUID object.
        String postBody = uuidsBuilder.build().getData(JsonElement.class).toString();

        builder.appendFetchBookmarks(Action.POST, postBody, null, null);

        Tankers tankers = Tankers.mInstance;
        tankers.ensureInitialized(context);
        RemoteBookmarksRequestCallback callback = new RemoteBookmarksRequestCallback();

        tankers.initiateRequest(builder.build(context), callback, false, null);
        Response response = callback.getResponse();
        if (!response.isOk()) {
            TankerError error = response.getError();
            throw new RemoteBookmarkException(error.getErrorCode(), error.getErrorMessage());
        }
        return response;
    }


    /**
     * Each (uuid, version) pair becomes one compact bookmark JSON element; for example, [("a", 3),
     * ("b", 1)] gives a two-element array that is sent as the POST body.
     */
    public static Response removeRemoteBookmarks(Context context, List<Pair<String, Integer>> uuidAndVersion, String openIDToken) throws RemoteBookmarkException {

        RequestBuilderModelIziPrivate builder = new RequestBuilderModelIziPrivate(context);
        builder.tankerDomain("server.izi.travel");
        builder.setOpenIDToken(openIDToken);
        JsonArray array = new JsonArray();

        for (Pair<String, Integer> pair : uuidAndVersion) {
            array.add(JsonCompactRemoteBookmark.getInstance(pair.first, pair.second).getData(JsonElement.class));
        }
        builder.appendRemoveBookmarks(Action.POST, array.toString(), null, null);

        Tankers tankers = Tankers.mInstance;
        tankers.ensureInitialized(context);
        RemoteBookmarksRequestCallback callback = new RemoteBookmarksRequestCallback();

        tankers.initiateRequest(builder.build(context), callback, false, null);
        Response response = callback.getResponse();
        if (!response.isOk()) {
            TankerError error = response.getError();
            throw new RemoteBookmarkException(error.getErrorCode(), error.getErrorMessage());
        }
        return response;
    }
    
    /**
     * Treats the response's first value as a list and wraps each element as a compact bookmark
     * bound to the private model; the LinkedList keeps the server's order and any duplicates, and
     * it is empty when the list has no elements.
     */
    public static List<IRemoteCompactBookmark> getCompactBookmarkObjects(Response response) {
        List<IRemoteCompactBookmark> bookmarks = new LinkedList<IRemoteCompactBookmark>();
        IDataRoot data = response.getFirst().getValue();
        Iterator<JsonElement> iter = data.getIterator(JsonElement.class);
        while (iter.hasNext()) {
            JsonElement element = iter.next();
            IRemoteCompactBookmark bookmark = new JsonCompactRemoteBookmark(element, Models.mInstance.getModel(ModelIziPrivate.class));
            bookmarks.add(bookmark);
        }
        return bookmarks;
    }
    
    
    /**
     * Same parsing as getCompactBookmarkObjects, but keyed by remote ID; when two elements share
     * an ID the later one replaces the earlier, so the map can hold fewer entries than the
     * response list.
     */
    public static Map<String, IRemoteCompactBookmark> getCompactBookmarkObjectsMap(Response response) {
        Map<String, IRemoteCompactBookmark> bookmarks = new HashMap<String, IRemoteCompactBookmark>();
        IDataRoot data = response.getFirst().getValue();
        Iterator<JsonElement> iter = data.getIterator(JsonElement.class);
        while (iter.hasNext()) {
            JsonElement element = iter.next();
            IRemoteCompactBookmark bookmark = new JsonCompactRemoteBookmark(element, Models.mInstance.getModel(ModelIziPrivate.class));
            bookmarks.put(bookmark.getRemoteID(), bookmark);
        }
        return bookmarks;
    }

    /**
     * Builds full bookmarks into an array whose length comes from getListSize, filled in iterator
     * order; index advances once for each element the iterator yields.
     */
    public static IRemoteBookmark[] getBookmarkObjects(Response response) {
        IDataRoot data = response.getFirst().getValue();
        Iterator<JsonElement> iter = data.getIterator(JsonElement.class);
        IRemoteBookmark[] bookmarks = new IRemoteBookmark[data.getListSize()];
        int index = 0;
        while (iter.hasNext()) {
            JsonElement element = iter.next();
            IRemoteBookmark bookmark = new JsonRemoteBookmark(element, Models.mInstance.getModel(ModelIziPrivate.class));
            bookmarks[index++] = bookmark;
        }
        return bookmarks;
    }

    /**
     * Keeps the numeric code from the TankerError next to the message, so callers can branch on
     * the code.
     */
    public static class RemoteBookmarkException extends Exception {
        private final int mErrorCode;

        public RemoteBookmarkException(int errorCode, String message) {
            super(message);
            mErrorCode = errorCode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

    }

    /**
     * Stores the response passed to onRequestComplete; each call method creates its own instance,
     * so responses from different calls never share one callback.
     */
    private static class RemoteBookmarksRequestCallback extends RequestCallback {
        private Response mCallbackResponse;

        @Override
        protected void onRequestComplete(Response response) {
            mCallbackResponse = response;
        }

        public Response getResponse() {
            return mCallbackResponse;
        }
    }
}
