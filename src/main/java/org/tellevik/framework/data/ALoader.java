package org.tellevik.framework.data;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import org.tellevik.framework.task.AsyncResult;

/**
 * Keeps the last result so a restarted loader can hand it back without loading again.
 */
public abstract class ALoader<In, L extends AsyncResult<?>> extends AsyncTaskLoader<L> {

    protected L mResult;

    private final In mInData;
    private Bundle mBundle;

    /**
     * The input that the loader loads for, made by createInData(). The input of a later request
     * is compared with it to decide whether to load again.
     */
    public static class ALoaderInData {
        protected boolean compare(ALoaderInData newParams) {
            return true;
        }
    }

    public ALoader(Context context) {
        super(context);
        mInData = createInData();
    }

    protected abstract In createInData();

    public In getInData() {
        return mInData;
    }

    /**
     * The Bundle of the request being loaded, which the pump hands on to its listeners.
     */
    public Bundle getBundle() {
        return mBundle;
    }

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    public static class LoaderResult<D, In> extends AsyncResult<D> {
        public final In mInData;

        public LoaderResult(D data, In inData) {
            super(data);
            mInData = inData;
        }

        public LoaderResult(Error error, In inData) {
            super (error);
            mInData = inData;
        }
    }

    @Override
    public void deliverResult(L result) {
        // Stored even while stopped, so the next onStartLoading can deliver it.
        mResult = result;

        if (isStarted())
            super.deliverResult(result);
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }

        // Reload when content changed or nothing is cached. A cached result was already delivered
        // above, so it may arrive before the fresh one.
        if (takeContentChanged() || mResult == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mResult != null)
            mResult = null;
    }
}
