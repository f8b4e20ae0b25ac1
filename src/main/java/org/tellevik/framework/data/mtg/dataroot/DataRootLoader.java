/*
 * Base for background loaders of an IDataRoot that keep the last result and a private copy of the
 * caller's parameters. onStartLoading hands back a stored result and starts a load when the
 * content changed or nothing is stored yet. Stopping cancels the running load, and a reset swaps
 * the stored result for a sentinel so it is not handed back again.
 */
package org.tellevik.framework.data.mtg.dataroot;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import org.tellevik.core2.IDataRoot;

import travel.opas.client.util.Log;

public abstract class DataRootLoader  extends AsyncTaskLoader<IDataRoot> {

    private static final String LOG_TAG = DataRootLoader.class.getSimpleName();

    /**
     * Sentinel that onReset puts in mResult; onStartLoading does not deliver it.
     */
    private static final Object CANCELED_OBJECT = new Object();
    private Bundle mLoaderBundle;
    /**
     * Typed as Object so it can hold either the last IDataRoot or the sentinel; null means nothing
     * has been loaded yet.
     */
    private Object mResult;

    public DataRootLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(IDataRoot data) {

        if (data != CANCELED_OBJECT) {
            // Stored even while stopped, so the next onStartLoading can deliver it.
            mResult = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        } else {
            Log.d(LOG_TAG, "deliverResult failed, the result is null (canceled)");
        }
    }

    public Bundle getBundle() {
        return mLoaderBundle;
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (mResult != null) {
            mResult = CANCELED_OBJECT;
        }
    }

    @Override
    protected void onStartLoading() {
        // Deliver cached result
        if (mResult != null && mResult != CANCELED_OBJECT) {
            deliverResult((IDataRoot) mResult);
        }
        // takeContentChanged also clears the pending change flag, so one change leads to one
        // reload.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    public void setBundle(Bundle bundle) {

        if (bundle != null) {
            // Copied so later puts on the caller's bundle do not change this loader's parameters.
            mLoaderBundle = new Bundle(bundle);
        } else {
            mLoaderBundle = null;
        }
    }
}
