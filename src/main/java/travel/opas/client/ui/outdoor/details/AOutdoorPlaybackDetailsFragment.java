/*
 * Gives the details fragment access to the host activity's playback. The activity is captured in
 * onAttach when it implements IOutdoorPlaybackActivity. Between onViewCreated and onDestroyView,
 * the fragment listens for playback creation, and once a binder is available it calls setAdapter.
 * The binder is fetched lazily from the activity and cached until onDetach.
 */
package travel.opas.client.ui.outdoor.details;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.ui.outdoor.IOutdoorPlaybackActivity;
import travel.opas.client.util.Log;

/**
 * Generic class for giving access to playback in outdoor ta details, through (outdoor) playback activity itself.
 * The adapter is set once the activity reports that the playback has been created.
 *
 */
public abstract class AOutdoorPlaybackDetailsFragment<T extends IPlaybackGroupBinder> extends AOutdoorBaseDetailsFragment implements IOutdoorPlaybackActivity.IPlaybackCreationListener {
    private static final String LOG_TAG = AOutdoorPlaybackDetailsFragment.class.getSimpleName();

    protected IOutdoorPlaybackActivity<T> mOutdoorPlaybackActivity;
    protected T mBinder;

    private String mOpenedUUID;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface, because onViewCreated and onDestroyView
        // call it without a null check.
        if (context instanceof IOutdoorPlaybackActivity) {
            //noinspection unchecked
            mOutdoorPlaybackActivity = (IOutdoorPlaybackActivity<T>) context;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOutdoorPlaybackActivity.addPlaybackCreationListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mOutdoorPlaybackActivity.removePlaybackCreationListener(this);
    }

    @Override
    public void onPlaybackCreated() {
        // The adapter is installed only when the activity actually returns a binder; otherwise the
        // list stays empty.
        if (getPlaybackBinder() != null) {
            setAdapter();
        }
    }

    @Override
    public void onPlaybackCreationError(PlaybackError playbackError) {
        // A creation error is only logged, and no adapter is set.
        Log.e(LOG_TAG, "Got playback creation error, %s", playbackError);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing both fields makes getPlaybackBinder return null after detaching, until the
        // fragment is attached again.
        mBinder = null;
        mOutdoorPlaybackActivity = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("extra_opened_tourist_attraction_uuid", mOpenedUUID);
    }

    public final T getPlaybackBinder() {
        // The first call with no cached binder asks the activity, and later calls return the
        // cached value. If the activity returns null, it is asked again on the next call.
        if (mBinder == null && mOutdoorPlaybackActivity != null) {
            mBinder = mOutdoorPlaybackActivity.getPlaybackBinder();
        }
        return mBinder;
    }
}
