/*
 * Delivers a Response to onRequestComplete on the thread that created the callback. respond calls
 * it directly on that thread; from any other thread, it stores the response and posts itself to a
 * Handler on the creating thread's Looper, and run clears the response afterwards.
 */
package org.tellevik.framework.tanker;

import android.os.Handler;
import android.os.Looper;

public abstract class RequestCallback implements Runnable {

    private Thread mRequestThread;
    private Handler mHandler;
    private Response mResponse;

    public RequestCallback() {
        mRequestThread = Thread.currentThread();
        if (Looper.myLooper() != null)
            mHandler = new Handler(Looper.myLooper());
    }

    protected abstract void onRequestComplete(Response response);

    // call this method on the same thread
    public void respond(Response result) {

        if (mRequestThread == Thread.currentThread()) {
            onRequestComplete(result);
        } else {
            // Only reached when the creating thread had no Looper.
            if (mHandler == null)
                throw new RuntimeException("The respond method call on a different thread without the request thread handler");
            mResponse = result;
            mHandler.post(this);
        }
    }

    @Override
    public void run() {
        onRequestComplete(mResponse);
        mResponse=null;
    }

}
