/*
 * Base for outdoor playback map fragments. On attach it keeps the host as a typed
 * IOutdoorPlaybackActivity when the host implements that interface.
 */
package travel.opas.client.ui.outdoor;

import android.content.Context;

import travel.opas.client.playback.IPlaybackGroupBinder;

public abstract class AOutdoorPlaybackMapFragment<T extends IPlaybackGroupBinder> extends AOutdoorBasePlaybackMapFragment {

    private static final String LOG_TAG = AOutdoorPlaybackMapFragment.class.getSimpleName();

    /**
     * Stays null for a host that is not an IOutdoorPlaybackActivity. It is not cleared on detach.
     */
    protected IOutdoorPlaybackActivity<T> mOutdoorPlaybackActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IOutdoorPlaybackActivity) {
            mOutdoorPlaybackActivity = (IOutdoorPlaybackActivity) context;
        }
    }

    public abstract boolean isTriggerZoneShown();
}
