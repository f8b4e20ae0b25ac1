/*
 * Progress fragment base that holds the host as an IOutdoorPlaybackActivity only between onAttach
 * and onDetach. Subclasses must therefore null-check mPlaybackActivity outside that window, and
 * for hosts that do not implement the interface.
 */
package travel.opas.client.ui.outdoor;

import android.content.Context;

import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.ui.base.fragment.ProgressFragment;

public class AOutdoorProgressFragment<T extends IPlaybackGroupBinder> extends ProgressFragment {

    protected IOutdoorPlaybackActivity<T> mPlaybackActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IOutdoorPlaybackActivity) {
            mPlaybackActivity = (IOutdoorPlaybackActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mPlaybackActivity = null;
    }
}
