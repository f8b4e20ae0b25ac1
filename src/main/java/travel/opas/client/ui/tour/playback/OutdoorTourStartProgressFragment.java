/*
 * Drives tour start-up: load the children, then prepare playback, then ask the activity to start
 * playback. One progress bar shows loading in its first 70% and preparation in the remaining 30%.
 * onRefresh and onPlaybackCreated both begin at the first unfinished step, and a completed load
 * goes straight on to preparation. A failure in any step replaces the content with an error
 * fragment. The creation listener is registered in onResume and, together with the binder
 * listeners, removed in onPause.
 */
package travel.opas.client.ui.tour.playback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import travel.opas.client.R;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.ui.error.MTGObjectErrorFragment;
import travel.opas.client.ui.outdoor.AOutdoorProgressFragment;
import travel.opas.client.ui.outdoor.IOutdoorPlaybackActivity;

/**
 *
 * Fragment that starts the tour playback - loads the children, if necessary, and prepares the playback.
 * On completion the playback activity is asked to start the playback.
 */
public class OutdoorTourStartProgressFragment extends AOutdoorProgressFragment<ITourPlaybackBinder> implements IPlaybackGroupBinder.IGroupPlaybackChildrenLoadListener, IPlaybackGroupBinder.IPlaybackPrepareListener, IOutdoorPlaybackActivity.IPlaybackCreationListener, MTGObjectErrorFragment.IMTGObjectErrorFragmentListener
{
    public static final String FRAGMENT_TAG = OutdoorTourStartProgressFragment.class.getSimpleName();
    private ProgressBar mProgressBar;

    public static OutdoorTourStartProgressFragment getInstance()
    {
        return new OutdoorTourStartProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_outdoor_tour_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // An empty placeholder becomes the base fragment's content, and content is hidden so the
        // progress layout stays visible.
        setContentView(new View(getActivity()));
        mProgressBar = (ProgressBar) view.findViewById(R.id.pbOutdoorTourLoader);
        setContentShown(false);
    }

    @Override
    public void onRefresh()
    {
        ITourPlaybackBinder playbackBinder = mPlaybackActivity.getPlaybackBinder();

        // Assumes the binder already exists; only the first unfinished step is started, and later
        // steps follow from the completion callbacks.
        if(!playbackBinder.isChildrenLoaded())
        {
            playbackBinder.loadChildrenObject(this, true);
        }
        else
        {
            if(!playbackBinder.isPrepared())
            {
                playbackBinder.preparePlayback(this);
            }
        }

        // Content stays hidden without animation, so the progress view remains on screen while
        // work runs.
        setContentShownNoAnimation(false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mProgressBar = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mPlaybackActivity.addPlaybackCreationListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mPlaybackActivity.removePlaybackCreationListener(this);
        // The binder may be null here; unregistering both listeners stops load and prepare
        // callbacks from arriving while paused.
        ITourPlaybackBinder playbackBinder = mPlaybackActivity.getPlaybackBinder();
        if(playbackBinder != null)
        {
            playbackBinder.unregisterChildrenLoadListener(this);
            playbackBinder.unregisterPlaybackPrepareListener(this);
        }
    }

    @Override
    public void onPlaybackChildrenLoadingProgress(IPlaybackGroupBinder groupPlaybackBinder, int progress)
    {
        if(mProgressBar == null)
        {
            return;
        }

        // Loading fills the first 70% of the bar; for example, a load progress of 50 gives
        // (int)(35.0) = 35.
        mProgressBar.setProgress((int) (progress * .7f));
    }

    @Override
    public void onPlaybackChildrenLoadingComplete(IPlaybackGroupBinder groupPlaybackBinder)
    {
        if(mPlaybackActivity == null)
        {
            return;
        }
        mPlaybackActivity.onChildrenLoaded();

        // Loading then runs straight into preparation, unless the binder reports it is already
        // prepared.
        if(!mPlaybackActivity.getPlaybackBinder().isPrepared())
        {
            mPlaybackActivity.getPlaybackBinder().preparePlayback(this);
        }
    }

    @Override
    public void onPlaybackChildrenLoadingError(IPlaybackGroupBinder groupPlaybackBinder, PlaybackError tourPlaybackError)
    {
        if(mPlaybackActivity == null)
        {
            return;
        }
        // Errors swap the content for an error fragment whose mode comes from
        // playbackErrorToUiMode, then show it.
        setContentEmpty(false, true);
        setErrorFragment(getChildFragmentManager(), MTGObjectErrorFragment.getInstance(playbackErrorToUiMode(tourPlaybackError)));
        setContentShown(true);
    }

    /**
     * Never consumes the back press, so the host handles it as usual.
     */
    public boolean onBackPressed()
    {
        return false;
    }

    @Override
    public void onPlaybackPrepareStarted()
    {

    }

    @Override
    public void onPlaybackPrepareProgress(int percentages)
    {
        if(mProgressBar == null)
        {
            return;
        }
        // Preparation starts where loading ended, at 70% of the maximum. With a maximum of 100 and
        // 40 percent prepared, the bar shows (int)(70 + 12) = 82.
        mProgressBar.setProgress((int) (mProgressBar.getMax() * .7f + percentages * .3f));
    }

    @Override
    public void onPlaybackPrepareComplete()
    {
        if(mPlaybackActivity == null)
        {
            return;
        }
        // Preparation is the last step, so playback starts only after both loading and preparation
        // succeed.
        mPlaybackActivity.startPlayback();
    }

    @Override
    public void onPlaybackPrepareCanceled()
    {

    }

    @Override
    public void onPlaybackPrepareError(PlaybackError error)
    {
        if(mPlaybackActivity == null)
        {
            return;
        }
        setContentEmpty(false, true);
        setErrorFragment(getChildFragmentManager(), MTGObjectErrorFragment.getInstance(playbackErrorToUiMode(error)));
        setContentShown(true);
    }

    /**
     * Same step selection as onRefresh, but content visibility is left as it is.
     */
    @Override
    public void onPlaybackCreated()
    {
        ITourPlaybackBinder playbackBinder = mPlaybackActivity.getPlaybackBinder();

        if(!playbackBinder.isChildrenLoaded())
        {
            playbackBinder.loadChildrenObject(this, true);
        }
        else
        {
            if(!playbackBinder.isPrepared())
            {
                playbackBinder.preparePlayback(this);
            }
        }
    }

    @Override
    public void onPlaybackCreationError(PlaybackError tourError)
    {
        setContentEmpty(false, true);
        setErrorFragment(getChildFragmentManager(), MTGObjectErrorFragment.getInstance(playbackErrorToUiMode(tourError)));
        setContentShown(true);
    }


    // Error code 1 maps to error UI mode 1, every other code to mode 2
    private int playbackErrorToUiMode(PlaybackError error)
    {
        // The error must be non-null, because its code is read directly.
        switch(error.mErrorCode)
        {
            case 1:
                return 1;
            default:
                return 2;
        }
    }
}
