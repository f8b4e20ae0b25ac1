/*
 * Runs one tanker request as a downloader step and turns the outcome into stored data or a
 * DownloaderException. The constructor forces the no-cache flag into the extras. execute() links
 * the cancellation signal to the request, starts the request with an inner callback and then reads
 * the response that callback stored. An ok response goes to onSuccessResponse, and an error
 * response is mapped to a downloader code or passed to onNonCriticalException.
 */
package travel.opas.client.download.service.ops;

import android.os.Bundle;
import android.os.CancellationSignal;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.tanker.base.CacheControl;

import travel.opas.client.download.service.DownloaderException;
import travel.opas.client.download.service.IModelDownloaderOperation;
import travel.opas.client.util.Log;

public class TankerDownloaderOperation implements IModelDownloaderOperation, CancellationSignal.OnCancelListener {
    private static final String LOG_TAG = TankerDownloaderOperation.class.getSimpleName();

    //
    // FIELDS
    //

    protected Request mRequest;
    protected Bundle mExtra;
    protected CancellationSignal mCancellationSignal;
    protected Response mResponse;
    protected IDataRoot mData;
    /**
     * Receives the request result: it keeps the response and, when the response is ok, sets mData
     * on the outer operation.
     */
    private TankerCallback mTankerCallback = new TankerCallback();

    //
    // PUBLIC METHODS
    //

    public TankerDownloaderOperation(Request request, Bundle extra, CancellationSignal cancellationSignal) {
        if (extra == null) {
            extra = new Bundle();
        }
        // When a Bundle is given, the flag is written into the caller's own Bundle, so every
        // request made through this operation skips the cache.
        extra.putBoolean(CacheControl.BUNDLE_FIELD_NO_CACHE, true);

        mRequest = request;
        mExtra = extra;
        mCancellationSignal = cancellationSignal;
    }

    @Override
    public void execute() throws DownloaderException {
        try {
            // Registered before the request starts so that a cancel during the request reaches
            // onCancel and cancels the request.
            mCancellationSignal.setOnCancelListener(this);

            Tankers.mInstance.initiateRequest(mRequest, mTankerCallback, false, null, mExtra, null);
            mResponse = mTankerCallback.mResponse;

            // A canceled response ends quietly: nothing is thrown and mData stays unset, so
            // isResultOk() reports false.
            if (mResponse.isCanceled()) {
                Log.d(LOG_TAG, "Operation canceled, request=%s", mRequest.toString());
                return;
            }
            if (mResponse.isOk()) {
                onSuccessResponse(mRequest, mExtra, mCancellationSignal, mResponse);
            } else {
                TankerError error = mResponse.getError();
                int errCode = error.getErrorCode();
                String errMsg = error.getErrorMessage();
                Log.d(LOG_TAG, "Tanker error happened, code=%s msg=%s", Integer.toString(errCode), errMsg);
                // Map tanker error codes to downloader error codes
                if (errCode == 1 || errCode == 2) {
                    throw new DownloaderException(2, errMsg);
                } else if (errCode == 6) {
                    throw new DownloaderException(3, errMsg);
                } else if (errCode == 7) {
                    throw new DownloaderException(0, errMsg);
                } else if (errCode == 10) {
                    throw new DownloaderException(1, errMsg);
                } else {
                    // Codes other than 1, 2, 6, 7 and 10 come here, so a subclass can override
                    // this hook to tolerate them; by default it throws with code 0.
                    onNonCriticalException(errCode, errMsg);
                }
            }
        } finally {
            // Cleared in finally, after success or an exception, so a later cancel on the signal
            // no longer reaches this finished request.
            mCancellationSignal.setOnCancelListener(null);
        }
    }

    /**
     * This method gets called in case the tanker reports an error that has no specific handling
     *
     * @throws DownloaderException
     */
    protected void onNonCriticalException(int errCode, String errMsg) {
        throw new DownloaderException(0, errMsg);
    }

    @Override
    public void onCancel() {
        mRequest.cancel();
    }

    @Override
    public void rollback() throws DownloaderException {
        // Do nothing
    }

    @Override
    public void finish() throws DownloaderException {
        // Do nothing
    }

    @Override
    public boolean isResultOk() {
        // True only once the callback has seen an ok response, since no other method in this class
        // assigns mData.
        return mData != null;
    }

    public Response getResponse() {
        return mResponse;
    }

    public IDataRoot getData() {
        return mData;
    }

    //
    // PROTECTED AND PRIVATE
    //

    protected void onSuccessResponse(Request request, Bundle extra, CancellationSignal cancellationSignal, Response response)
            throws DownloaderException {
    }

    private class TankerCallback extends RequestCallback {
        public Response mResponse;

        @Override
        protected void onRequestComplete(Response response) {
            mResponse = response;
            if (response.isOk()) {
                // Only entity 0 is read, so when a request has several entities the others are not
                // kept in mData.
                mData = mResponse.getEntity(0).getValue();
            }
        }
    }

}
