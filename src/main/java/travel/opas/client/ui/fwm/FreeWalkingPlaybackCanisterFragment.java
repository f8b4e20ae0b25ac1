/*
 * Creates and registers the list canister for free-walking playback, with a
 * FreeWalkingPlaybackPump attached as its data source.
 */
package travel.opas.client.ui.fwm;

import android.os.Bundle;

import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.ui.fwm.pump.FreeWalkingPlaybackPump;

public class FreeWalkingPlaybackCanisterFragment extends CanisterFragment {

    private static final String LOG_TAG = FreeWalkingPlaybackCanisterFragment.class.getSimpleName();
    private ListDataRootCanister mCanister;
    private FreeWalkingPlaybackPump mPump;

    public static FreeWalkingPlaybackCanisterFragment getInstance() {

        return new FreeWalkingPlaybackCanisterFragment();
    }

    @Override
    protected void onAddCanister(Bundle args) {
        super.onAddCanister(args);

        // The canister's initial data comes from a bundle nested in the arguments; with no
        // arguments it starts with none.
        Bundle canisterData = args != null ? args.getBundle("free_walking_mode_playback_canister_fragment.EXTRA_DATA") : null;

        mCanister = new ListDataRootCanister("free_walking_mode_playback_canister_tag", LOG_TAG, canisterData, -1);

        mPump = new FreeWalkingPlaybackPump("free_walking_mode_playback_canister_tag", LOG_TAG);
        // The pump is applied before addCanister, so it is in place when the canister is
        // registered.
        mCanister.applyPump(mPump);

        addCanister(mCanister);

    }
}
