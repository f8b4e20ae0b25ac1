/*
 * Tour variant of the outdoor playback details fragment: it creates itself with a playback-details
 * flag in its arguments and plugs in an adapter bound to the tour playback binder.
 */
package travel.opas.client.ui.tour.details;

import android.os.Bundle;

import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.ui.outdoor.IBaseOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.details.AOutdoorBaseDetailsAdapter;
import travel.opas.client.ui.outdoor.details.AOutdoorBaseDetailsFragment;
import travel.opas.client.ui.outdoor.details.AOutdoorPlaybackDetailsFragment;

public class OutdoorTourPlaybackDetailsFragment extends AOutdoorPlaybackDetailsFragment<ITourPlaybackBinder> {

    public static OutdoorTourPlaybackDetailsFragment getInstance(boolean isPlaybackDetails) {
        OutdoorTourPlaybackDetailsFragment retVal = new OutdoorTourPlaybackDetailsFragment();
        Bundle arguments = new Bundle();
        // Passing the flag through the arguments rather than a field keeps it across fragment
        // recreation.
        arguments.putBoolean(AOutdoorBaseDetailsFragment.EXTRA_IS_PLAYBACK_DETAILS, isPlaybackDetails);

        retVal.setArguments(arguments);
        
        return retVal;
    }

    @Override
    protected AOutdoorBaseDetailsAdapter createAdapter(IBaseOutdoorPlaybackController playbackController, boolean isPlayback) {
        // mBinder comes from the base class and is handed on to every holder this adapter builds.
        return new OutdoorTourPlaybackDetailsAdapter(playbackController, mBinder, isPlayback);
    }

}
