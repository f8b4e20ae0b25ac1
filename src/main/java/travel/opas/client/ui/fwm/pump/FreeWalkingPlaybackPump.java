/*
 * Exposes the children list of the free walking playback as pump data, pushing loading, update and
 * error events to pump listeners. attachContext connects a playback client. When a playback binder
 * arrives, the client subscribes to its children loading events and reports the current state at
 * once. detachContext unsubscribes and disconnects. The binder pushes the data, so request and
 * cancelRequest do nothing.
 */
package travel.opas.client.ui.fwm.pump;

import android.content.Context;
import android.os.Bundle;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.pump.APump;
import org.tellevik.framework.data.pump.IPumpListener;
import org.tellevik.framework.task.AsyncResult;

import travel.opas.client.playback.PlaybackClient;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.fwm.FreeWalkingPlaybackError;
import travel.opas.client.playback.fwm.IFreeWalkingPlaybackBinder;

public class FreeWalkingPlaybackPump extends APump<IDataRoot, MTGObjectExError> {
    private final static String LOG_TAG = FreeWalkingPlaybackPump.class.getSimpleName();

    private LocalFwmPlaybackClient mClient;

    public FreeWalkingPlaybackPump(String uid, String tag) {
        super(uid, tag);
    }

    @Override
    public void attachContext(Context context) {
        mClient = new LocalFwmPlaybackClient(context);
        mClient.connect();
    }

    @Override
    public void detachContext() {
        // Assumes that attachContext ran first, because mClient is set only there.
        mClient.disconnect();
        mClient = null;
    }

    @Override
    public void attachListener(IPumpListener<IDataRoot, MTGObjectExError> listener) {
        super.attachListener(listener);

        // A listener attached before any context is only registered with the base pump and gets no
        // immediate data.
        if (mClient != null) {
            mClient.onAttachListener(listener);
        }
    }

    @Override
    public void request(Bundle extras) {
        // no-op
    }

    @Override
    public void cancelRequest() {
        // no-op
    }

    private class LocalFwmPlaybackClient extends PlaybackClient<IFreeWalkingPlaybackBinder> implements IFreeWalkingPlaybackBinder.IChildrenLoadingListener {

        /**
         * Set in onPlaybackCreated and null until then, so every use checks it first.
         */
        private IFreeWalkingPlaybackBinder mBinder;

        public LocalFwmPlaybackClient(Context context) {
            super(context, ".FWM", "any", null, PlaybackDescriptor.PlaybackMode.FREE_WALKING, null, LOG_TAG, true);
        }

        @Override
        protected void onConnected() {
            super.onConnected();
        }

        @Override
        protected void onPlaybackCreated(IFreeWalkingPlaybackBinder binder) {
            super.onPlaybackCreated(binder);
            mBinder = binder;
            mBinder.registerChildrenLoadingListener(this);

            // The current loading flag goes out right away. If loading has already finished, the
            // current children go out too, because a load that completed before registration sent
            // its completion event earlier.
            notifyOnLoading(mBinder.isChildrenLoading(), null);
            if (mBinder.isChildrenLoaded()) {
                notifyOnUpdate(mBinder.getChildren(), null);
            }
        }

        @Override
        protected void onPlaybackCreationError(PlaybackError error) {
            super.onPlaybackCreationError(error);

            errorLog(LOG_TAG, "Got playback creation error, %s", error);
        }

        @Override
        public void disconnect() {
            if (mBinder != null) {
                // Unregistering before the base disconnect stops binder callbacks from reaching a
                // client that is being discarded.
                mBinder.unregisterChildrenLoadingListener(this);
            }

            super.disconnect();
        }

        @Override
        public void onChildrenLoadingStarted(IFreeWalkingPlaybackBinder binder) {
            notifyOnLoading(true, null);
        }

        @Override
        public void onChildrenLoadingProgress(IFreeWalkingPlaybackBinder binder, int progress) {
            // no-op
        }

        @Override
        public void onChildrenLoadingCompleted(IFreeWalkingPlaybackBinder binder) {
            // Loading is reported as finished before the loaded children are delivered.
            notifyOnLoading(false, null);
            notifyOnUpdate(binder.getChildren(), null);
        }

        @Override
        public void onChildrenLoadingError(IFreeWalkingPlaybackBinder binder, FreeWalkingPlaybackError error) {
            notifyOnLoading(false, null);
            // the loading error is reported as a generic error
            notifyOnError(new MTGObjectExError(0, new AsyncResult.Error((short) 0, null)), null);
        }

        public void onAttachListener(IPumpListener<IDataRoot, MTGObjectExError> listener) {
            // A newly attached listener gets the children only when the binder exists and loading
            // is complete. While loading, or before creation, it waits for the regular events.
            if (mBinder != null && mBinder.isChildrenLoaded()) {
                // notify with retrieved data
                listener.onPumpUpdate(FreeWalkingPlaybackPump.this, mBinder.getChildren(), null);
            }
        }
    }
}
