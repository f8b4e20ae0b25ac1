/*
 * Wraps a tanker Request in an AndroidX AsyncTaskLoader so its Response survives loader restarts.
 * loadInBackground either builds a Response straight from an MTG object preloaded into the loader
 * bundle, or runs the request through Tankers and takes whatever the callback has stored.
 * deliverResult caches non-null results in mResult, and onStartLoading redelivers that cache
 * instead of loading again. The stop, reset and cancel hooks cancel the load and the request, and
 * onReset drops the cache.
 */
package org.tellevik.framework.data.mtg.dataroot;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.util.Log;

public class TankerLoader extends AsyncTaskLoader<Response> {
    /**
     * Bundle key for a Parcelable IMTGObject; when present, no network request is made.
     */
    public static final String BUNDLE_FIELD_MTG_OBJECT = TankerLoader.class.getName() + ".BUNDLE_FIELD_MTG_OBJECT";
    private static final String LOG_TAG = "TankerLoader";
    /**
     * Last non-null result, kept so a restart redelivers it without reloading; null means a load
     * is still needed.
     */
    private Response mResult;
    private String mLogTag;
    protected Request mRequest;
    private Bundle mLoaderBundle;

    public TankerLoader(String logTag, Context context, Request request, Bundle bundle) {
        super(context);
        mLogTag = logTag;
        mRequest = request;
        mLoaderBundle = bundle;
    }

    public Bundle getBundle() {
        return mLoaderBundle;
    }

    private static class Callback extends RequestCallback {
        public Response mResponse;

        @Override
        protected void onRequestComplete(Response response) {
            mResponse = response;
        }
    }

    @Override
    public Response loadInBackground() {
        Log.d(LOG_TAG, "Call in background, loader %s", mLogTag);

        if (mLoaderBundle != null && mLoaderBundle.getParcelable(BUNDLE_FIELD_MTG_OBJECT) != null) {
            Log.v(LOG_TAG, "%s The loader bundle contains the preloaded MTG object, use it instead of real loading", mLogTag);

            // The shortcut needs mRequest to hold at least one entity, because index 0 supplies
            // the entity name.
            IMTGObject mtg = (IMTGObject) mLoaderBundle.getParcelable(BUNDLE_FIELD_MTG_OBJECT);

            Response response = new Response(mRequest, null);
            // The preloaded object is wrapped under the first requested entity's name, so
            // consumers read it as if the request had returned it.
            Response.Entity entity = response.new Entity(mRequest.getEntity(0)
                .getName(), mtg);
            response.addEntity(entity);

            Log.v(LOG_TAG, "%s Call in background completed", mLogTag);
            return response;
        }

        // The response is only what this callback has stored by the time initiateRequest returns,
        // so a canceled request, or a callback that has not yet run, yields null.
        Callback callback = new Callback();

        if (!mRequest.isCanceled()) {
            Log.v(LOG_TAG, "%s Call background loading of the request %s", mLogTag, mRequest.toString());

            Tankers.mInstance.ensureInitialized(getContext());
            Tankers.mInstance.initiateRequest(mRequest, callback, false, null);

            Log.v(LOG_TAG, "%s Call background loading completed, request=%s", mLogTag, mRequest.toString());
        } else {
            Log.d(LOG_TAG, "%s Request background loading canceled, request=%s", mLogTag, mRequest.toString());
        }

        Log.v(LOG_TAG, "%s Call in background completed", mLogTag);

        return callback.mResponse;
    }

    @Override
    public void deliverResult(Response result) {

        // A null result comes from cancellation or a missing response; it is neither cached nor
        // delivered, so the previous cache stays in place.
        if (result != null) {
            mResult = result;

            // The result is still cached while stopped, so the next onStartLoading hands it over.
            if (isStarted()) {
                super.deliverResult(result);
            }
        } else {
            Log.d(LOG_TAG, "%s deliverResult failed, the result is null (canceled)", mLogTag);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        } else {
            // reset clears the cancel state left by an earlier onCanceled, so the isCanceled check
            // in loadInBackground lets the new load run.
            mRequest.reset();
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (mResult != null) {
            // Clearing the cache makes the next start run a fresh load.
            mResult = null;
        }
    }

    @Override
    public void onCanceled(Response response) {
        super.onCanceled(response);

        // Also canceling the tanker request makes a later loadInBackground on the same request
        // skip the Tankers call until onStartLoading resets it.
        mRequest.cancel();
    }
}
