/*
 * Keeps a single UserStoriesListCanister, built from the fragment arguments and restored from
 * saved state. The factory methods store the change-tracking flag and an optional story UUID as
 * arguments. onAddCanister reads them back, restores the canister's saved bundle and registers the
 * canister. onSaveInstanceState nests the canister's state under EXTRA_CANISTER, so it comes back
 * when the fragment is recreated. Requests and UUID changes are forwarded to the canister and
 * ignored until it exists.
 */
package travel.opas.client.ui.user.story;

import android.os.Bundle;

import org.tellevik.framework.data.IRequestable;
import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.data.userstory.UserStoriesListCanister;

public class UserStoriesCanisterFragment extends CanisterFragment implements IRequestable {

    private static final String EXTRA_USER_STORY_UUID = "UserStoriesCanisterFragment#EXTRA_USER_STORY_UUID";
    private static final String EXTRA_TRACK_CHANGES = "UserStoriesCanisterFragment#EXTRA_TRACK_CHANGES";

    private static final String EXTRA_CANISTER = "UserStoriesCanisterFragment#EXTRA_CANISTER";

    private static final String CANISTER_TAG_USER_STORIES_LIST = "UserStoriesCanisterFragment#CANISTER_TAG_USER_STORIES_LIST";
    
    private UserStoriesListCanister mCanister;
    
    /**
     * No UUID is stored here, so onAddCanister reads null for it and leaves the canister without a
     * story UUID.
     */
    public static UserStoriesCanisterFragment getInstance(boolean trackChanges) {
        UserStoriesCanisterFragment fragment = new UserStoriesCanisterFragment();
        
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_TRACK_CHANGES, trackChanges);
        
        fragment.setArguments(bundle);
        
        return fragment;
    }
    
    public static UserStoriesCanisterFragment getInstance(String userStoryUUID, boolean trackChanges) {
        UserStoriesCanisterFragment fragment = new UserStoriesCanisterFragment();
        
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_USER_STORY_UUID, userStoryUUID);
        bundle.putBoolean(EXTRA_TRACK_CHANGES, trackChanges);
        
        fragment.setArguments(bundle);
        
        return fragment;
    }
    
    @Override
    protected void onAddCanister(Bundle savedInstanceState) {
        super.onAddCanister(savedInstanceState);
        
        Bundle arguments = getArguments();
        // Without arguments no canister is created, and request and setUserStoryUUID then do
        // nothing. Instances from getInstance always carry arguments.
        if (arguments != null) {
            String userStoryUUID = arguments.getString(EXTRA_USER_STORY_UUID);
            boolean trackChanges = arguments.getBoolean(EXTRA_TRACK_CHANGES);
            
        	Bundle bundle = null;
        	// savedInstanceState is null on first creation, so the canister then starts from a
        	// null bundle instead of restored state.
        	if (savedInstanceState != null) {
        		bundle = savedInstanceState.getBundle(EXTRA_CANISTER);
        	}
        	
	        // The tag passed here and the string that follows are fixed, so every instance of this
	        // fragment builds its canister under the same identifiers.
	        mCanister = new UserStoriesListCanister(CANISTER_TAG_USER_STORIES_LIST, "user_stories_canister_fragment", trackChanges, bundle);
	        
	        if (userStoryUUID != null) {
	            mCanister.setUserStoryUUID(userStoryUUID);
	        }
	        
	        addCanister(mCanister);
            
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
    	// The canister's state goes under EXTRA_CANISTER, the same key onAddCanister reads on
    	// recreation.
    	Bundle canisterBundle = mCanister.toBundle();
    	outState.putBundle(EXTRA_CANISTER, canisterBundle);
	}

    public void setUserStoryUUID(String userStoryUUID) {
        // This guard lets callers set the UUID before onAddCanister has run, without a crash.
        if (mCanister != null) {
            mCanister.setUserStoryUUID(userStoryUUID);
        }
    }
    
    @Override
    public void request(Bundle args) {
        if (mCanister != null) {
            mCanister.request(args);
        }
    }

}
