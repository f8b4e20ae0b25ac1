/*
 * Wraps a UserStoriesPump in a list data-root canister. The constructor restores the pump from its
 * own sub-bundle of the saved state and applies it. toBundle nests the pump's state under
 * EXTRA_PUMP so both restore together, and story UUID changes are forwarded to the pump.
 */
package travel.opas.client.data.userstory;

import android.os.Bundle;

import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;

public class UserStoriesListCanister extends ListDataRootCanister{
    private static final String LOG_TAG = "UserStoriesListCanister";

    private static final String EXTRA_PUMP = UserStoriesListCanister.class.getSimpleName() + "#EXTRA_PUMP";

    private final UserStoriesPump mPump;

    public UserStoriesListCanister(String tag, String owner, boolean trackModelChanges, Bundle savedState) {
        super(tag, owner, savedState, -1);
        // A null saved state gives the pump a null bundle, so it starts with no story UUID and
        // loads all stories.
        mPump = new UserStoriesPump(tag, LOG_TAG, trackModelChanges, savedState != null ? savedState.getBundle(EXTRA_PUMP) : null);
        applyPump(mPump);
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putBundle(EXTRA_PUMP, mPump.toBundle());
        return bundle;
    }

    public void setUserStoryUUID(String userStoryUUID){
        mPump.setUserStoryUUID(userStoryUUID);
    }
}
