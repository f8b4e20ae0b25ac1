package org.tellevik.framework.data.mtg.dataroot;

import android.os.Bundle;

import kotlin.coroutines.Continuation;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.pump.ACoroutinePump;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.util.Log;

/**
 * Abstract class for tanker requests
 */
public abstract class ATankerPump extends ACoroutinePump<IDataRoot, Response, MTGObjectExError> {
    private static final String LOG_TAG = "ATankerPump";

    private final String mLogTag;
    /**
     * Flags: 1 remote, 2 downloads, 4 memory cache, 8 file cache. The default 15 sets all four
     * flags.
     */
    private int mTankerSourceMask = 15;

    /**
     * Collects the response. If the callback has not run by the time initiateRequest returns,
     * execute returns null.
     */
    private static class Callback extends RequestCallback {
        Response mResponse;

        @Override
        protected void onRequestComplete(Response result) {
            mResponse = result;

        }
    }

    /**
     * Creates an instance of the content loader
     *
     * @param tag    - loader tag to differentiate between several loaders used in the same context
     * @param owner  - string with any value. Used to separate loaders for differerent object. For the MTG loaders
     *               The owner string usually contains MTG object UUID
     */
    public ATankerPump(String tag, String owner) {
        super(tag, owner);
        mLogTag = LOG_TAG + " [owner=" + owner + ", tag=" + tag + "]";
    }

    /**
     * The method should return last part of the MTG object URI. For instance, for a POI object
     * the method should return "poi".
     *
     * @return the entity compatible with this loader in the form of the last part of the MTG object URI
     */
    protected abstract String getResultEntityName();

    /**
     * The concrete implementation should convert request params into {@link Request} object
     *
     * @param domains - the 'domains' property of the request. This can be specified in the {@link ATankerPump#setTankerDomainsMask(int)}
     * @return the request object
     */
    protected abstract Request paramsToRequest(String[] domains);

    @Override
    protected IDataRoot extractData(Response data, Bundle requestBundle) {
        // A null entity name takes the first entity. Otherwise the entity is looked up by name.
        String entityName = getResultEntityName();
        if (entityName == null) {
            return data.getFirst().getValue();
        } else {
            return data.find(entityName).getValue();
        }
    }

    @Override
    protected MTGObjectExError extractError(Response data) {
        // Returns null when the response carries no error.
        return data.getError() != null ? new MTGObjectExError(data.getError()) : null;
    }

    @Override
    protected Object execute(Bundle params, Continuation<? super Response> continuation) {
        try {
            Log.d(LOG_TAG, "Call in background, loader %s", mLogTag);

            Request request = paramsToRequest(getTankerDomains());
            if (params != null) {
                // A preloaded MTG object skips loading. The response is built locally under the
                // request's first entity name, so the request needs at least one entity.
                IMTGObject mtgObject = params.getParcelable(TankerLoader.BUNDLE_FIELD_MTG_OBJECT);
                if (mtgObject != null) {
                    Log.v(LOG_TAG, "%s The loader bundle contains the preloaded MTG object, use it instead of real loading", mLogTag);

                    Response result = new Response(request, null);
                    result.addEntity(result.new Entity(request.getEntity(0).getName(), mtgObject));
                    Log.v(LOG_TAG, "%s Call in background completed", mLogTag);
                    return result;
                }
            }

            Callback callback = new Callback();
            // A canceled request never reaches the tanker. callback.mResponse stays null, and null
            // is returned.
            if (!request.isCanceled()) {
                Log.v(LOG_TAG, "%s Call background loading of the request %s", mLogTag, request.toString());
                Tankers tankers = Tankers.mInstance;
                tankers.ensureInitialized(getContext());
                tankers.initiateRequest(request, callback, false, null);
                Log.v(LOG_TAG, "%s Call background loading completed, request=%s", mLogTag, request.toString());
            } else {
                Log.d(LOG_TAG, "%s Request background loading canceled, request=%s", mLogTag, request.toString());
            }
            Log.v(LOG_TAG, "%s Call in background completed", mLogTag);
            return callback.mResponse;

        } catch (Exception ex) {
            // Any failure is turned into an error response with no request instead of being
            // thrown.
            Log.e(LOG_TAG, ex);
            Response errorResponse = new Response(null, null);
            errorResponse.addEntity(
                    errorResponse.new Entity(
                            null,
                            new TankerError(7, "", 0, ex.getMessage(), null),
                            0));
            return errorResponse;
        }
    }

    private String[] getTankerDomains() {
        int source = mTankerSourceMask;
        String[] result;

        // Mask 15 gives "izi.travel", and 12 (memory 4 plus file 8) gives "cache.izi.travel". Any
        // other mask lists one domain per set bit, in the order remote, memory, file, downloads.
        // For example, 5 gives the server and memory-cache domains, and 0 gives an empty array.
        if (source == 15) {
            result = new String[]{"izi.travel"};
        } else if (source == 12) {
            result = new String[]{"cache.izi.travel"};
        } else {
            boolean useRemote = (source & 1) != 0;
            boolean useMemoryCache = (source & 4) != 0;
            boolean useFileCache = (source & 8) != 0;
            boolean useDownloads = (source & 2) != 0;

            int count = (useRemote ? 1 : 0) + (useMemoryCache ? 1 : 0) + (useFileCache ? 1 : 0)
                    + (useDownloads ? 1 : 0);

            result = new String[count];
            int i = 0;
            if (useRemote) {
                result[i++] = "server.izi.travel";
            }
            if (useMemoryCache) {
                result[i++] = "mem.cache.izi.travel";
            }
            if (useFileCache) {
                result[i++] = "file.cache.izi.travel";
            }
            if (useDownloads) {
                result[i++] = "download.izi.travel";
            }
        }

        return result;
    }

    /**
     * Gets the mask of domains tanker should use to receive the next request data
     *
     * @return - tanker domains
     */
    public int getTankerDomainsMask() {
        return mTankerSourceMask;
    }

    /**
     * Sets the mask of domains tanker should use to receive the next request data
     *
     * @param tankerSourceMask - mask of flags: 1 - remote server, 2 - downloads, 4 - memory cache, 8 - file cache
     */
    public void setTankerDomainsMask(int tankerSourceMask) {
        // Takes effect on the next execute. The value is not validated.
        mTankerSourceMask = tankerSourceMask;
    }
}
