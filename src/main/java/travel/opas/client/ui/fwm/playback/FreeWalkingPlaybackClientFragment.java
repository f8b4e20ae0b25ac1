/*
 * Owns the connection to the free walking playback service for its host activity and hands the
 * created playback binder to that activity. onCreate connects a local client, and once connected
 * the client asks the service to create a playback keyed by a creation tag that survives
 * recreation through saved state. The binder reaches the activity either from the creation
 * callback or from onActivityCreated. The activity starts or stops playback through this fragment.
 * On teardown the client is disconnected, and the playback itself is destroyed only when the
 * activity is finishing.
 */
package travel.opas.client.ui.fwm.playback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.playback.PlaybackClient;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.fwm.IFreeWalkingPlaybackBinder;
import travel.opas.client.ui.fwm.IFreeWalkingActivity;
import travel.opas.client.util.Log;

/**
 * Holds the FWM playback client and passes its playback binder to the parent activity
 */
public class FreeWalkingPlaybackClientFragment extends CanisterFragment {
    private static final String LOG_TAG = FreeWalkingPlaybackClientFragment.class.getSimpleName();

    private LocalFwmPlaybackClient mLocalPlaybackClient;

    private IFreeWalkingActivity mFreeWalkingActivity;

    /**
     * Identifies the playback this fragment creates and later destroys. It must stay the same
     * across recreation, so it is saved and restored rather than rebuilt.
     */
    private String mCreationTag;

    public static FreeWalkingPlaybackClientFragment getInstance(final Intent nowPlayingIntent) {
        FreeWalkingPlaybackClientFragment fragment = new FreeWalkingPlaybackClientFragment();

        Bundle args = new Bundle();
        args.putParcelable("extra_now_playing_intent", nowPlayingIntent);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        final Intent nowPlayingIntent = args.getParcelable("extra_now_playing_intent");
        // Create fragment own tag
        if (savedInstanceState != null) {
            mCreationTag = savedInstanceState.getString("extra_creation_tag");
        } else {
            // A fresh fragment appends the current time in milliseconds to the class name, so
            // fragments created in different milliseconds get different tags.
            mCreationTag = FreeWalkingPlaybackClientFragment.class.getSimpleName() + Long.toString(System.currentTimeMillis());
        }
        // The application context keeps the client from holding a reference to this activity.
        mLocalPlaybackClient = new LocalFwmPlaybackClient(getActivity().getApplicationContext(), nowPlayingIntent);
        mLocalPlaybackClient.connect();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here lets the activity callbacks below rely on the interface without further
        // checks.
        if (!(context instanceof IFreeWalkingActivity)) {
            throw new RuntimeException("Parent activity must implement IFreeWalkingActivity interface");
        }

        mFreeWalkingActivity = (IFreeWalkingActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that the client's creation callback skips forwarding while no activity is
        // attached.
        mFreeWalkingActivity = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Send activity created playback binder
        if (mLocalPlaybackClient != null && mLocalPlaybackClient.isConnectedToPlaybackService()) {
            IFreeWalkingPlaybackBinder binder = mLocalPlaybackClient.getPlaybackBinder();
            if (binder != null) {
                mFreeWalkingActivity.onPlaybackCreated(binder);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroy the playback early when the activity is finishing
        if (getActivity().isFinishing()) {
            // Destroying here, before onDestroy, releases the playback as soon as the activity is
            // known to be finishing. The later onDestroy call then finds a null client and does
            // nothing.
            destroyClient(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroy the client
        destroyClient(getActivity().isFinishing());
    }

    public void startPlayback() {
        if (mLocalPlaybackClient != null && mLocalPlaybackClient.isConnectedToPlaybackService()) {
            IFreeWalkingPlaybackBinder binder = mLocalPlaybackClient.getPlaybackBinder();
            if (binder != null) {
                // A binder in the PLAYING state is left alone, and any other state, including an
                // error state, triggers play.
                if (binder.getState() != PlaybackState.PLAYING) {
                    mLocalPlaybackClient.play(null);
                }
            } else {
                Log.w(LOG_TAG, "unable to start playback binder is null");
            }
        }
    }

    public void stopPlayback() {
        if (mLocalPlaybackClient != null && mLocalPlaybackClient.isConnectedToPlaybackService()) {
            IFreeWalkingPlaybackBinder binder = mLocalPlaybackClient.getPlaybackBinder();
            // Stop only if its playing, not if it's in error for example
            if (binder != null && binder.getState() == PlaybackState.PLAYING) {
                mLocalPlaybackClient.stop();
            }
        }
    }

    /**
     * Gets playback binder
     *
     * @return a {@link IFreeWalkingPlaybackBinder} instance or null if there is no connection to the playback service
     */
    public IFreeWalkingPlaybackBinder getPlaybackBinder() {
        if (mLocalPlaybackClient != null && mLocalPlaybackClient.isConnectedToPlaybackService()) {
            return mLocalPlaybackClient.getPlaybackBinder();
        }

        return null;
    }

    /**
     * Dispose playback thus free resources
     */
    public void destroyClient(boolean playbackShouldBeDestroyed) {
        // A client that is not connected yet cancels its pending binding, so no playback is
        // created. After the first call the client is null, so repeated calls are no-ops.
        if (mLocalPlaybackClient != null) {
            // Destroy the playback itself only when requested
            if (playbackShouldBeDestroyed && mLocalPlaybackClient.isConnectedToPlaybackService()) {
                // The destroy call carries the same creation tag, so it targets the playback
                // requested in onConnected.
                mLocalPlaybackClient.destroy(null, mCreationTag);
            }
            mLocalPlaybackClient.disconnect();
            mLocalPlaybackClient = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("extra_creation_tag", mCreationTag);
    }

    private class LocalFwmPlaybackClient extends PlaybackClient<IFreeWalkingPlaybackBinder> {
        public LocalFwmPlaybackClient(Context context, Intent nowPlayingIntent) {
            super(context, ".FWM", "any", null, PlaybackDescriptor.PlaybackMode.FREE_WALKING, nowPlayingIntent, LOG_TAG, true);
        }

        @Override
        protected void onConnected() {
            super.onConnected();
            // Every connection requests a playback under the saved creation tag. Success arrives
            // in onPlaybackCreated and failure in onPlaybackCreationError.
            create(null, mCreationTag, false);
        }

        @Override
        protected void onPlaybackCreated(IFreeWalkingPlaybackBinder binder) {
            super.onPlaybackCreated(binder);
            if (mFreeWalkingActivity != null) {
                mFreeWalkingActivity.onPlaybackCreated(binder);
            }
        }

        @Override
        protected void onPlaybackCreationError(PlaybackError error) {
            super.onPlaybackCreationError(error);

            // A creation error is only logged, and the activity is not told.
            errorLog(LOG_TAG, "Got playback creation error, %s", error);
        }
    }
}
