/*
 * Supplies the tour playback details list with view holders that also get the tour playback binder
 * given at construction, so each holder reads tour objects from that binder.
 */
package travel.opas.client.ui.tour.details;

import android.view.View;

import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.ui.outdoor.IBaseOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.details.AOutdoorBaseDetailsAdapter;
import travel.opas.client.ui.outdoor.details.AOutdoorBaseDetailsViewHolder;

public class OutdoorTourPlaybackDetailsAdapter extends AOutdoorBaseDetailsAdapter {

    private final ITourPlaybackBinder mBinder;

    public OutdoorTourPlaybackDetailsAdapter(IBaseOutdoorPlaybackController playbackController, ITourPlaybackBinder binder, boolean isPlayback) {
        super(playbackController, isPlayback);

        mBinder = binder;
    }

    @Override
    protected AOutdoorBaseDetailsViewHolder createDetailsViewHolder(View v, IBaseOutdoorPlaybackController playbackController, boolean isPlayback) {
        // The binder is added to each holder on top of what the base class passes in.
        return new OutdoorTourPlaybackDetailsViewHolder(v, playbackController, mBinder, isPlayback);
    }
}
