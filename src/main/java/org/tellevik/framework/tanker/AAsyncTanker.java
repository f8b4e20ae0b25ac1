/*
 * Lets a tanker in a chain load data for a request itself, either on the calling thread or in an
 * AsyncTask, and then either answer the caller or pass the request on. When the loader allows
 * further delegation, the next tanker's answer comes back through a LocalListener, which saves a
 * successful response with saveData before the original callback hears it. Subclasses supply
 * canBeHandled, loadData and saveData, and the base class decides threads and order. A Data task
 * notifies its listeners once, and clear() then drops its request, token and listener list.
 */
package org.tellevik.framework.tanker;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import travel.opas.client.util.Log;

/**
 * Tanker performs data proc in Async By Default
 */
public abstract class AAsyncTanker extends ATanker {

    private final static String LOG_TAG = AAsyncTanker.class.getSimpleName();

    public AAsyncTanker(String name, int code, String[] domains, ITanker next) {
        super(name, code, domains, next);
    }

    @Override
    public void execute(Request request, Bundle extra, RequestCallback listener, boolean async, Executor executor, Object callerToken) {
        Log.v(LOG_TAG, "execute called: tanker=%s request=%s", getName(), request.toString());

        // A terminated tanker, or a request this tanker cannot handle, skips loading and goes
        // straight to the next tanker. Marking the request processed first makes the end of the
        // chain report "No data found" instead of "Request not processed" if nothing further
        // answers.
        if (!isTerminated() && canBeHandled(request, extra)) {
            request.setProcessed(true);

            if (!async) {
                Log.v(LOG_TAG, "Async flag is false, call load data on the current thread");

                DataResult result = loadData(request, extra, callerToken);

                Log.v(LOG_TAG, "Load data complete, mAllowDeligationFurther=" + Boolean.toString(result.mAllowDeligationFurther));

                if (result.mAllowDeligationFurther) {
                    // The new Data is never started here; it only holds the LocalListener that
                    // will save the next tanker's answer and forward it to the caller.
                    delegateToNext(request, extra, new Data(request, extra, listener, async, executor, callerToken).getLocalListener(), async, executor, callerToken);
                } else {
                    listener.respond(result.mResponse);
                }

            } else {
                // Loading runs in doInBackground; null is passed because a load run ignores the
                // parameter.
                new Data(request, extra, listener, async, executor, callerToken).start(true, null);
            }
        } else {
            delegateToNext(request, extra, listener, async, executor, callerToken);
        }
    }

    protected abstract boolean canBeHandled(Request request, Bundle extra);

    protected abstract void saveData(Response response);

    protected abstract DataResult loadData(Request request, Bundle extra, Object callerToken);

    /**
     * Result of loadData: the response to return and whether the next tanker should still be
     * asked. When the flag is true, the response held here is not sent to the caller.
     */
    public class DataResult {
        public Response mResponse;
        public boolean mAllowDeligationFurther;

        public DataResult(Response response, boolean allowDeligationFurther) {
                this.mResponse = response;
                this.mAllowDeligationFurther = allowDeligationFurther;
        }

        @Override
        public String toString() {
            return "Data result dump: response=" + mResponse + " mAllowDeligationFurther=" + mAllowDeligationFurther;
        }
    }

    /**
     * loads stored data and then saves it.
     */
    protected class Data extends AsyncTask<DataResult, DataResult, DataResult> {

        private LocalListener mLocalListener;
        private Request mRequest;
        /**
         * Callbacks paired with their caller tokens; the constructor adds exactly one, and clear()
         * sets the list to null after notification.
         */
        private LinkedList<Pair<RequestCallback, Object>> mListeners = new LinkedList<>();
        private Bundle mExtra;
        /**
         * True for a load run and false for a save run; start sets it before the task executes.
         */
        private boolean mLoad = true;
        private boolean mAsync;
        private Executor mExecutor;
        private Object mCallerToken;

        public Data(Request request, Bundle extra, RequestCallback listener, boolean async, Executor executor, Object callerToken) {
            // A null callback is rejected because every path ends by calling respond on the
            // listeners.
            if (listener == null)
                throw new RuntimeException("callback is null");

            mRequest = request;
            mExtra = extra;
            mAsync = async;
            mCallerToken = callerToken;

            mListeners.add(Pair.create(listener, callerToken));
            mLocalListener = new LocalListener();
            mExecutor = executor;
        }

        /**
         * Uses the given executor when there is one, otherwise AsyncTask's default execute. A save
         * run (load=false) needs data that carries the response to save, as LocalListener passes
         * it.
         */
        public void start(boolean load, DataResult data) {
            mLoad = load;

            if (mExecutor != null)
                executeOnExecutor(mExecutor, data);
            else
                execute(data);
        }

        /**
         * Synchronized on this Data; the null check covers a list that clear() has already
         * dropped.
         */
        protected synchronized void notifyAndRemoveAll(Response response) {
            if (mListeners != null) {
                for (Pair<RequestCallback, Object> pair : mListeners)
                    pair.first.respond(response);
                mListeners.clear();

            }
        }

        @Override
        protected DataResult doInBackground(DataResult... params) {
            if (mLoad) {

                Log.v(LOG_TAG, "call loading on a background thread: tanker=%s request=%s", getName(), mRequest.toString());

                DataResult result = loadData(mRequest, mExtra, mCallerToken);

                Log.v(LOG_TAG, "call loading on a background thread complete: tanker=%s request=%s", getName(), mRequest.toString());

                return result;

            } else {
                // A save run uses params[0], the DataResult given to start, and returns it
                // unchanged so that onPostExecute forwards the same response.
                Log.v(LOG_TAG, "call saveData on a background thread: tanker=%s response=%s", getName(), params[0].mResponse.toString());

                saveData(params[0].mResponse);

                Log.v(LOG_TAG, "call saveData on a background thread complete: tanker=%s response=%s", getName(), params[0].mResponse.toString());

                return params[0];
            }
        }

        @Override
        protected void onPostExecute(DataResult result) {
            Log.d(LOG_TAG, "onPostExecute called: tanker=%s response=%s", getName(), mRequest.toString());

            // A save run always takes the else branch even though its DataResult allows
            // delegation, because mLoad is false. For example, start(false, new DataResult(r,
            // true)) ends in notifyAndRemoveAll(r).
            if (mLoad && result.mAllowDeligationFurther) {
                delegateToNext(mRequest, mExtra, mLocalListener, mAsync, mExecutor, mCallerToken);
            } else {

                notifyAndRemoveAll(result.mResponse);
                clear();

            }
        }

        public RequestCallback getLocalListener() {
            return mLocalListener;
        }

        private void clear() {
            mRequest = null;
            mCallerToken = null;

            mListeners.clear();
            mListeners = null;
            mExecutor = null;

        }

        /**
         * Receives the response of the next tankers and stores it before notifying the listeners.
         */
        private class LocalListener extends RequestCallback {
            @Override
            public void onRequestComplete(Response response) {
                // Failed responses skip saving and go straight to the listeners.
                if (!response.isOk())
                    notifyAndRemoveAll(response);
                else {
                    if (!mAsync) {
                        // saving on the current thread when inner async is off
                        saveData(response);
                        notifyAndRemoveAll(response);
                        clear();
                    }
                    // not removing listener when reload in async mode
                    else {
                        // Builds the save task from this Data's request, first listener and its
                        // token before clear() nulls them. The new task notifies that listener
                        // only after saveData has finished in the background.
                        new Data(mRequest, mExtra, mListeners.get(0).first, true, mExecutor, mListeners.get(0).second).start(false, new DataResult(response, true));
                        clear();
                    }
                }
            }
        }
    }
}
