/*
 * Base of a chain of tankers, in which each tanker holds a link to the next and hands on any
 * request it does not answer. init and terminate propagate down the whole chain. delegateToNext
 * passes the request on, reports a cancellation, or, at the end of the chain, builds an error
 * response.
 */
package org.tellevik.framework.tanker;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.Executor;

import travel.opas.client.util.Log;

public abstract class ATanker implements ITanker {

    private final static String LOG_TAG = ATanker.class.getSimpleName();

    private ITanker mNext;
    private final String mName;
    private final int mCode;
    private final String[] mDomains;


    /**
     * Set by terminate and reset by init; subclasses read it through isTerminated.
     */
    private boolean mTerminated;


    public ATanker(String name, int code, String[] domains, ITanker tanker) {
        mName = name;
        mCode = code;
        mNext = tanker;
        mDomains = domains;
    }

    @Override
    public void init(Context context) {
        // nullify mTerminated flag
        mTerminated = false;

        if (mNext != null)
            mNext.init(context);
    }

    @Override
    public void terminate() {
        mTerminated = true;

        if (mNext != null)
            mNext.terminate();
    }

    @SuppressWarnings("unused")
    protected void delegateToNext(Request request, Bundle extra, RequestCallback listener, boolean async, Executor executor, Object callerToken) {
        Log.d(LOG_TAG, "delegateToNext called: tanker=%s request=%s", getName(), request.toString());

        if (mNext != null) {
            // A canceled request stops here, and the listener gets a response with no entities.
            if (!request.isCanceled()) {
                mNext.execute(request, extra, listener, async, executor, callerToken);
            } else {
                notifyCanceled(request, listener, callerToken);
            }
        } else {
            // At the end of the chain, the error depends on whether any tanker marked the request
            // processed: 0 with "Request not processed" if none did, otherwise 4 with "No data
            // found". Both branches read entity 0, so the request must contain at least one
            // entity.
            if (!request.isProcessed()) {
                Log.d(LOG_TAG, "No more tankers, return Request not processed");

                TankerError error = new TankerError(mCode, mName, 0, "Request not processed", request.getEntity(0).getUri());
                Response response = new Response(request, callerToken);
                response.addEntity(response.new Entity(request.getEntity(0).getName(), error, 0));
                listener.respond(response);

            } else {
                Log.d(LOG_TAG, "Request was processed but no data was found");

                TankerError error = new TankerError(mCode, mName, 4, "No data found", request.getEntity(0).getUri());
                Response response = new Response(request, callerToken);
                response.addEntity(response.new Entity(request.getEntity(0).getName(), error, 0));
                listener.respond(response);
            }
        }
    }

    protected void notifyCanceled(Request request, RequestCallback listener, Object callerToken) {
        // The response carries only the request and the caller token, with no entities.
        Response response = new Response(request, callerToken);
        listener.respond(response);
    }

    public String getName() {
        return mName;
    }

    public String[] getDomains() {
        return mDomains;
    }

    protected boolean isTerminated() {
        return mTerminated;
    }
}
