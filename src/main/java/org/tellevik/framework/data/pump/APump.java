package org.tellevik.framework.data.pump;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

import travel.opas.client.util.Log;

/**
 * Base pump implementation that provides threads management
 * @param <D> data type 
 * @param <E> error type
 */
public abstract class APump<D, E> implements IPump<D, E> {
    private static final String LOG_TAG = "APump";
    private final String mLogTag;
    private boolean mIsLoading;
    private boolean mDestroyed;
    /**
     * Copy-on-write set, so a listener may detach itself during a notification loop without a
     * ConcurrentModificationException. Adding the same listener twice has no effect.
     */
    private CopyOnWriteArraySet<IPumpListener<D, E>> mListeners = new CopyOnWriteArraySet<>();
    private Handler mBgHandler;
    private Handler mFgHandler;
    private HandlerThread mBgHandlerThread;
    /**
     * The UI counts as stopped until onUiStart is called.
     */
    private boolean mUiStopped = true;

    /**
     * Constructor
     * @param canisterTag
     * @param owner
     */
    public APump(String canisterTag, String owner) {
        mLogTag = "[owner="+owner+", canister tag=" + canisterTag + "]";
    }

    /**
     * {@inheritDoc}
     */
    public void attachListener(IPumpListener<D, E> listener) {
        ensureNotDestroyed("attachListener");
        mListeners.add(listener);
        // A new listener gets the current loading state at once, with null args, instead of
        // waiting for the next change.
        listener.onPumpLoading(this, mIsLoading, null);
    }

    /**
     * {@inheritDoc}
     */
    public void invalidate(Bundle args) {
        ensureNotDestroyed("invalidate");
    }

    /**
     * Base internal invalidation call
     * @param args
     */
    protected void invalidateInternal(Bundle args) {
        ensureNotDestroyed("invalidateInternal");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUiStart() {
        ensureNotDestroyed("onUiStart");
        mUiStopped = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUiStop() {
        ensureNotDestroyed("onUiStop");
        mUiStopped = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void detachListener(IPumpListener<D, E> listener) {
        // No destroyed check here, so listeners can still be detached after onDestroy.
        mListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRequestInProgress() {
        return mIsLoading;
    }

    public boolean isUiStopped() {
        return mUiStopped;
    }

    /**
     * Exception will be thrown if the operation is called is on destroyed instance
     * @param operation
     */
    protected void ensureNotDestroyed(String operation) {
        if(mDestroyed) {
            throw new IllegalStateException(operation + " operation on a destroyed instance");
        }
    }

    /**
     * Flag indicates whether the pump instance has been destroyed
     * @return
     */
    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // A second onDestroy call throws.
        ensureNotDestroyed("destroy");
        // Quitting the looper drops background messages that are still queued.
        if(mBgHandlerThread != null) {
            mBgHandlerThread.quit();
            mBgHandlerThread = null;
        }
        if(isRequestInProgress()){
            cancelRequest();
        }
        // This flag is set last so that cancelRequest overrides, which call ensureNotDestroyed,
        // still pass during teardown.
        mDestroyed = true;
    }

    /**
     * Default implementation of loading state notification wrapper
     * @param isLoading
     * @param args
     */
    protected void notifyOnLoading(boolean isLoading, Bundle args) {
        if(!isDestroyed()) {
            debugLog(LOG_TAG, "Notify on loading, loading=" + isLoading);
            // The state is stored before listeners run, so isRequestInProgress inside a callback
            // already returns the new value.
            mIsLoading = isLoading;
            for(IPumpListener<D, E> listener : mListeners) {
                listener.onPumpLoading(this, isLoading, args);
            }
        } else {
            warningLog(LOG_TAG, "Notify on loading failed, the instance is destroyed");
        }
    }

    /**
     * Error notification wrapper
     * @param error
     * @param args
     */
    protected void notifyOnError(E error, Bundle args) {
        if (!isDestroyed()) {
            debugLog(LOG_TAG, "Notify on error");
            for(IPumpListener<D, E> listener : mListeners) {
                listener.onPumpError(this, error, args);
            }
        } else {
            warningLog(LOG_TAG, "Notify on error, the instance is destroyed");
        }
    }

    /**
     * Data update notification wrapper
     * @param data
     * @param args
     */
    protected void notifyOnUpdate(D data, Bundle args) {
        if (!isDestroyed()) {
            debugLog(LOG_TAG, "Notify on data update");
            for(IPumpListener<D, E> listener : mListeners) {
                listener.onPumpUpdate(this, data, args);
            }
        } else {
            warningLog(LOG_TAG, "Notify on update, the instance is destroyed");
        }
    }

    /**
     * Internal invalidation notification wrapper
     * @param args
     */
    protected void notifyOnInternalInvalidation(Bundle args) {
        if (!isDestroyed()) {
            debugLog(LOG_TAG, "Notify on internal invalidation");
            for(IPumpListener<D, E> listener : mListeners) {
                listener.onPumpInternalInvalidation(this, args);
            }
        } else {
            warningLog(LOG_TAG, "Notify on internal invalidation, the instance is destroyed");
        }
    }

    /**
     * Starts execution the passed runnable in a background thread
     * @param what
     * @param bgRunnable
     */
    protected void executeOnBgThread(int what, Runnable bgRunnable) {
        // Created lazily on first use. FgHandler binds to the looper of the thread making this
        // first call, so that thread must have a looper. Completions are delivered there.
        if(mBgHandlerThread == null) {
            mFgHandler = new FgHandler(new FgHandler.FgHandlerListener() {
                @Override
                public void onRunnableComplete(int what, Runnable runnable) {
                    // A completion that arrives after onDestroy is dropped.
                    if(!isDestroyed()) {
                        APump.this.onRunnableComplete(what, runnable);
                    }
                }
            });
            mBgHandlerThread = new HandlerThread(mLogTag);
            mBgHandlerThread.start();
            mBgHandler = new BgHandler(mLogTag, mBgHandlerThread.getLooper(), mFgHandler);
        }
        debugLog(LOG_TAG, "Send background runnable");
        Message message = mBgHandler.obtainMessage(what, bgRunnable);
        mBgHandler.sendMessage(message);
    }

    /**
     * Allows to cancel a job run on the background thread
     * @param what
     */
    protected void cancelExecuteOnBgThread(int what) {
        if(mBgHandlerThread != null) {
            // Only queued messages are removed. A runnable already running still finishes and
            // posts its completion.
            mBgHandler.removeMessages(what);
        }
    }

    private static class BgHandler extends Handler {
        private final Handler mFgHandler;
        private final String mLogTag;

        public BgHandler(String logTag, Looper looper, Handler fgHandler) {
            super(looper);
            mLogTag = logTag;
            mFgHandler = fgHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(LOG_TAG, "%s Start background runnable", mLogTag);
            Runnable runnable = (Runnable) msg.obj;
            // If the runnable throws, no completion message is posted.
            runnable.run();
            // The incoming message is recycled once handleMessage returns, so a fresh copy
            // carrying the same what and obj is forwarded.
            Message message = obtainMessage(msg.what);
            message.copyFrom(msg);
            mFgHandler.sendMessage(message);
            Log.d(LOG_TAG, "%s Background runnable complete", mLogTag);
        }

    }

    private static class FgHandler extends Handler {
        private final FgHandlerListener mListener;

        public FgHandler(FgHandlerListener listener) {
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Runnable runnable = (Runnable) msg.obj;
            // Runs on the thread that created the FgHandler.
            mListener.onRunnableComplete(msg.what, runnable);
        }

        public interface FgHandlerListener {
            void onRunnableComplete(int what, Runnable runnable);
        }

    }

    /**
     * Called whenever the background runnable complete the work
     * @param runnable
     */
    protected void onRunnableComplete(int what, Runnable runnable) {

    }

    /**
     * Default implementation of the verbose-level log with logging tag attached
     * @param logTag
     * @param msg
     */
    protected void verboseLog(String logTag, String msg) {
        Log.v(logTag, "%s %s", mLogTag, msg);
    }

    /**
     * Default implementation of the debug-level log with logging tag attached
     * @param logTag
     * @param msg
     */
    protected void debugLog(String logTag, String msg) {
        Log.d(logTag, "%s %s", mLogTag, msg);
    }

    /**
     * Default implementation of the debug-level log with logging tag attached
     * @param logTag
     * @param format
     * @param args
     */
    protected void debugLog(String logTag, String format, Object... args) {
        // Locale.US keeps formatted numbers identical whatever the device locale is.
        Log.d(logTag, "%s %s", mLogTag, String.format(Locale.US, format, args));
    }

    /**
     * Default implementation of the warning-level log with logging tag attached
     * @param logTag
     * @param msg
     */
    protected void warningLog(String logTag, String msg) {
        Log.w(logTag, "%s %s", mLogTag, msg);
    }

    /**
     * Default implementation of the warning-level log with logging tag attached
     * @param logTag
     * @param format
     * @param args
     */
    protected void warningLog(String logTag, String format, Object... args) {
        Log.w(logTag, "%s %s", mLogTag, String.format(Locale.US, format, args));
    }

    /**
     * Default implementation of the error-level log with logging tag attached
     * @param logTag
     * @param msg
     */
    protected void errorLog(String logTag, String msg) {
        Log.e(logTag, "%s %s", mLogTag, msg);
    }

    /**
     * Default implementation of the error-level log with logging tag attached
     * @param logTag
     * @param format
     * @param args
     */
    protected void errorLog(String logTag, String format, Object... args) {
        Log.e(logTag, "%s %s", mLogTag, String.format(Locale.US, format, args));
    }
}
