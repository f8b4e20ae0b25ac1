/*
 * Keeps a bound connection to the download service and relays its events to registered listeners.
 * The constructor starts an asynchronous bind through the application context. Once
 * onServiceConnected stores the binder, the manager registers itself on it, so service state and
 * new-request events arrive through onNewServiceState and onNewRequest and are passed on to the
 * listeners. Until then findRequest returns null. destroy is meant as the last call: it unbinds,
 * drops listeners and the context, and a connection that completes afterwards is ignored.
 */
package travel.opas.client.download.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import java.util.concurrent.CopyOnWriteArraySet;

import travel.opas.client.util.Log;

/**
 * Binds to the download service through the application context and forwards its events to the listeners.
 */
public class DownloadManager implements DownloadService.IDownloadServiceListener {
    private static final String LOG_TAG = DownloadManager.class.getSimpleName();
    /**
     * Copy-on-write set: duplicate registrations are ignored, and listeners may register or
     * unregister while a notification loop is iterating.
     */
    private final CopyOnWriteArraySet<IDownloadManagerListener> mManagerListeners = new CopyOnWriteArraySet<>();
    private Context mContext;
    private DownloadService.DownloadServiceBinder mBoundServiceBinder;
    /**
     * Set only by destroy; it blocks a late connection from being used and stops a second destroy
     * from unbinding again.
     */
    private boolean mDestroyed;

    public DownloadManager(Context context) {
        mContext = context;
        // Binding completes asynchronously, so the binder is still null when the constructor
        // returns.
        doBinding();
    }

    public IDownloadRequest findRequest(Uri uri) {
        // A non-null binder is the only sign of a connection; before onServiceConnected has run
        // this logs a warning and returns null.
        if (isConnectedToDownloadService()) {
            return mBoundServiceBinder.findRequest(uri);
        }

        Log.w(LOG_TAG, "Calling the interface without a connection to the service");
        return null;
    }

    /**
     * Notify about Download service state changes
     */
    @Override
    public void onNewServiceState(int state) {
        if (state == DownloadService.STATE_READY) {
            notifyAboutReady();
        }
    }

    @Override
    public void onNewRequest(IDownloadRequest request) {
        notifyAboutNewRequest(request.getUri());
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If destroy ran before the bind completed, the binder is not stored and the manager
            // never registers on it.
            if (!mDestroyed) {
                mBoundServiceBinder = (DownloadService.DownloadServiceBinder) service;
                Log.d(LOG_TAG, "service bound successfully");
                mBoundServiceBinder.addListener(DownloadManager.this);
            } else {
                Log.d(LOG_TAG, "Service connected, but the manager is destroyed");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "service unbound successfully");
        }
    };

    private boolean doBinding() {
        if (!isConnectedToDownloadService()) {
            Log.d(LOG_TAG, "initiate service binding");
            // BIND_AUTO_CREATE creates the service if it is not running; binding through the
            // application context keeps the connection independent of the passed context.
            return mContext.getApplicationContext().bindService(new Intent(mContext, DownloadService.class),
                    mConnection, Context.BIND_AUTO_CREATE);
        }

        return true;
    }

    private void doUnbind() {
        // The binder is cleared before unbinding, so isConnectedToDownloadService reports false at
        // once.
        if (isConnectedToDownloadService()) {
            Log.d(LOG_TAG, "initiate service unbinding");
            mBoundServiceBinder.removeListener(this);
            mBoundServiceBinder = null;

            mContext.getApplicationContext().unbindService(mConnection);

        } else {
            Log.i(LOG_TAG, "doUnbind() called before connected.");
            // On a repeated destroy the flag is already true, so this unbind, which would
            // dereference the cleared context, is skipped.
            if (!mDestroyed) {
                // Release the pending binding so a later connection is not left bound.
                mContext.getApplicationContext().unbindService(mConnection);
            }
        }
    }

    public boolean isConnectedToDownloadService() {
        return mBoundServiceBinder != null;
    }


    private void notifyAboutReady() {
        for (IDownloadManagerListener listener : mManagerListeners) {
            listener.onDownloadManagerReady();
        }

    }

    private void notifyAboutNewRequest(Uri uri) {
        for (IDownloadManagerListener listener : mManagerListeners) {
            listener.onNewDownloadRequestAdded(this, uri);
        }

    }

    /**
     * Registers a state change listener. No need to unregister if the manager is destroyed.
     * @see #destroy()
     */
    public void registerListener(IDownloadManagerListener listener) {
        mManagerListeners.add(listener);
    }

    public void unregisterListener(IDownloadManagerListener listener) {
        mManagerListeners.remove(listener);
    }

    /**
     * Destroys this manager: unregisters all listeners, unbinds from Download service and clears references.
     */
    public void destroy() {
        Log.d(LOG_TAG, "destroy called");

        // Order matters: doUnbind still needs the context and must see mDestroyed false to release
        // a pending bind; only then are the flag set and the context dropped.
        doUnbind();
        mManagerListeners.clear();

        mDestroyed = true;
        mContext = null;
    }

    public interface IDownloadManagerListener {

        /*
         * called when DownloadService instance is bound and it is ready to get user commands
         */
        void onDownloadManagerReady();

        void onNewDownloadRequestAdded(DownloadManager downloadManager, Uri uri);
    }


}
