/*
 * Supplies the free-walking version of the outdoor details adapter. The constructor always passes
 * false as the playback-details flag, and each view holder is a FreeWalkingViewHolder bound to the
 * given controller, whatever isPlaybackDetails is.
 */
package travel.opas.client.ui.fwm.details;

import android.view.View;

import travel.opas.client.ui.outdoor.IBaseOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.details.AOutdoorBaseDetailsAdapter;
import travel.opas.client.ui.outdoor.details.AOutdoorBaseDetailsViewHolder;

@SuppressWarnings("unchecked")
public class FreeWalkingDetailsAdapter extends AOutdoorBaseDetailsAdapter {

	public FreeWalkingDetailsAdapter(IBaseOutdoorPlaybackController playbackController) {
		super(playbackController, false);
	}

	@Override
	protected AOutdoorBaseDetailsViewHolder createDetailsViewHolder(View view, IBaseOutdoorPlaybackController playbackController, boolean isPlaybackDetails) {
		return new FreeWalkingViewHolder(view, playbackController);
	}
}
