/*
 * Holds a playback client connected to the playback service for one content item, which is decoded
 * from a content URI, together with a playback mode and a now-playing intent. onAttach requires
 * the host to implement IOutdoorPlaybackActivity. onCreate reads the arguments, restores or makes
 * a creation tag, then builds the client and connects it. Once connected, the inner client creates
 * the playback under that tag and reports the client, creation success and creation errors to the
 * host. When the activity finishes, the playback is destroyed; on any other teardown the client
 * only disconnects, and the saved tag lets a recreated fragment address the same playback.
 */
package travel.opas.client.ui.outdoor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackClient;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.util.Log;

public class OutdoorPlaybackClientFragment<T extends IPlaybackGroupBinder> extends CanisterFragment {

    /**
     * Also serves as the prefix of every newly made creation tag.
     */
    public static final String FRAGMENT_TAG = OutdoorPlaybackClientFragment.class.getSimpleName();

    private static final String LOG_TAG = OutdoorPlaybackClientFragment.class.getSimpleName();
    /**
     * Names the playback in the service; saved in onSaveInstanceState and restored in onCreate so
     * that create and destroy calls after recreation target the same playback.
     */
    private String mCreationTag;
    private LocalOutdoorPlaybackClient mLocalPlaybackClient;
    private IOutdoorPlaybackActivity mOutdoorPlaybackActivity;

    /**
     * The bundle keys written here are read back in onCreate, where contentUri must be non-null
     * and mode must be 1 or 2, otherwise onCreate throws.
     */
    public static <T extends IPlaybackGroupBinder> OutdoorPlaybackClientFragment<T> getInstance(Uri contentUri, int mode,
                                                                                                Intent nowPlayingIntent) {
        OutdoorPlaybackClientFragment<T> fragment = new OutdoorPlaybackClientFragment<T>();
        Bundle args = new Bundle();
        args.putParcelable("extra_content_uri", contentUri);
        args.putInt("extra_playback_mode", mode);
        args.putParcelable("extra_now_playing_intent", nowPlayingIntent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        Uri contentUri = arguments.getParcelable("extra_content_uri");
        Intent playbackIntent = arguments.getParcelable("extra_now_playing_intent");
        PlaybackDescriptor.PlaybackMode playbackMode;
        // Maps 1 to TOUR and 2 to OUTDOOR_QUEST; any other value, including the 0 that getInt
        // returns for a missing key, throws.
        switch (arguments.getInt("extra_playback_mode")) {
            case 2:
                playbackMode = PlaybackDescriptor.PlaybackMode.OUTDOOR_QUEST;
                break;
            case 1:
                playbackMode = PlaybackDescriptor.PlaybackMode.TOUR;
                break;
            default:
                throw new RuntimeException("unknown playback mode");
        }

        // URI is required.
        if (contentUri == null) {
            throw new IllegalArgumentException("Content uri not found");
        }

        // Get per this URI uuid of content and its language.
        Pair<String, String> uuidAndLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(contentUri);

        // Restore the creation tag on recreation, otherwise make a new one for this instance.
        if (savedInstanceState != null) {
            mCreationTag = savedInstanceState.getString("extra_creation_tag");
        } else {
            // A new tag is the fragment tag followed by the current time in milliseconds, so
            // instances created at different moments get different tags.
            mCreationTag = FRAGMENT_TAG + Long.toString(System.currentTimeMillis());
        }

        // Create PlaybackClient.
        mLocalPlaybackClient = new LocalOutdoorPlaybackClient(getActivity()
                .getApplicationContext(), uuidAndLanguage.first, uuidAndLanguage.second, playbackMode, playbackIntent);

        // Connection to PlaybackService.
        mLocalPlaybackClient.connect();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so the host is already set when the client's callbacks
        // reach it.
        if (!(activity instanceof IOutdoorPlaybackActivity)) {
            throw new RuntimeException("Parent activity must implement IOutdoorPlaybackActivity interface");
        }
        mOutdoorPlaybackActivity = (IOutdoorPlaybackActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the connection has already completed, the host is told here as well; a host may then
        // receive onPlaybackClientConnected twice, once from onConnected and once from here.
        if (mLocalPlaybackClient != null && mLocalPlaybackClient.isConnectedToPlaybackService()) {
            mOutdoorPlaybackActivity.onPlaybackClientConnected(mLocalPlaybackClient);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // A finishing activity tears the playback down already at pause; the later onDestroy call
        // then finds the client null and does nothing.
        if (getActivity().isFinishing()) {
            destroyClient(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With a non-finishing activity, such as during recreation, this only disconnects, so the
        // playback stays alive under the saved creation tag.
        destroyClient(getActivity().isFinishing());
    }

    /**
     * Does nothing without a connected client; play is only called when the binder is not already
     * PLAYING, and a null binder is only logged.
     */
    public void startPlayback() {
        if (mLocalPlaybackClient != null && mLocalPlaybackClient.isConnectedToPlaybackService()) {
            T outdoorPlaybackBinder = mLocalPlaybackClient.getPlaybackBinder();
            if (outdoorPlaybackBinder != null) {
                if (outdoorPlaybackBinder.getState() != PlaybackState.PLAYING) mLocalPlaybackClient
                        .play(null);
            } else {
                Log.w(LOG_TAG, "unable to start playback binder is null");
            }
        }
    }

    /**
     * Calls stop only while the binder reports PLAYING, so a stopped or unconnected client is left
     * untouched.
     */
    public void stopPlayback() {
        if (mLocalPlaybackClient != null && mLocalPlaybackClient.isConnectedToPlaybackService()) {
            T outdoorPlaybackBinder = mLocalPlaybackClient.getPlaybackBinder();
            if (outdoorPlaybackBinder != null &&
                    outdoorPlaybackBinder.getState() == PlaybackState.PLAYING) {
                mLocalPlaybackClient.stop();
            }
        }
    }

    /**
     * Returns null when the client was destroyed or is not connected yet, and otherwise whatever
     * the client holds, which may also be null.
     */
    public T getPlaybackBinder() {
        if (mLocalPlaybackClient != null && mLocalPlaybackClient.isConnectedToPlaybackService()) {
            return mLocalPlaybackClient.getPlaybackBinder();
        }
        return null;
    }

    /**
     * Does nothing unless the client exists. With playbackShouldBeDestroyed true and the client connected, the
     * playback under the creation tag is destroyed first.
     * Afterwards the client is always disconnected and cleared.
     */
    public void destroyClient(boolean playbackShouldBeDestroyed) {
        if (mLocalPlaybackClient != null) {
            if (playbackShouldBeDestroyed && mLocalPlaybackClient.isConnectedToPlaybackService()) {
                // The playback is destroyed only while connected; without a connection the client
                // is still disconnected and cleared below.
                mLocalPlaybackClient.destroy(null, mCreationTag);
            }

            mLocalPlaybackClient.disconnect();
            // Clearing the field makes every public method and later destroyClient calls no-ops.
            mLocalPlaybackClient = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("extra_creation_tag", mCreationTag);
    }

    /**
     * Local implementation of PlaybackClient.
     */
    private class LocalOutdoorPlaybackClient extends PlaybackClient<T> {

        public LocalOutdoorPlaybackClient(Context context, String uuid, String language,
                                          PlaybackDescriptor.PlaybackMode playbackMode,
                                          Intent playbackIntent) {
            super(context, uuid, language, null, playbackMode, playbackIntent,
                    LOG_TAG, true);
        }

        @Override
        protected void onConnected() {
            super.onConnected();

            // Create the playback with this fragment's creation tag.
            create(null, mCreationTag, false);

            // Pass connected playback client to global UI of Outdoor tour screen.
            mOutdoorPlaybackActivity.onPlaybackClientConnected(this);
        }

        @Override
        protected void onPlaybackCreated(T playback) {
            super.onPlaybackCreated(playback);
            // The host is notified after the base class has handled the new playback.
            mOutdoorPlaybackActivity.onPlaybackCreated();
        }

        @Override
        protected void onPlaybackCreationError(PlaybackError error) {
            super.onPlaybackCreationError(error);
            mOutdoorPlaybackActivity.onPlaybackCreationError(error);
        }
    }
}
