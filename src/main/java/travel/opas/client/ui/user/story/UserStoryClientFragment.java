/*
 * Owns a single IUserStoryClient for its host activity, which must implement IUserStoryActivity or
 * onAttach throws. The client is built from the application context and connected in onCreate. It
 * is disconnected and dropped in onDestroy through destroyClient, which callers may also invoke
 * earlier.
 */
package travel.opas.client.ui.user.story;

import android.content.Context;
import android.os.Bundle;

import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.userstory.IUserStoryClient;
import travel.opas.client.userstory.UserStoryClient;

public class UserStoryClientFragment extends CanisterFragment {

    public static UserStoryClientFragment getInstance() {
        return new UserStoryClientFragment();
    }

    private IUserStoryActivity mUserStoryActivity;
    private IUserStoryClient mUserStoryClient;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof IUserStoryActivity)) {
            throw new RuntimeException("Parent activity must implement IUserStoryActivity interface");
        }
        mUserStoryActivity = (IUserStoryActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Using the application context keeps the client from holding a reference to the activity
        // itself.
        mUserStoryClient = new UserStoryClient(getActivity().getApplicationContext());
        mUserStoryClient.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyClient();
        mUserStoryActivity = null;
    }

    /**
     * Returns null once destroyClient has run, so callers must check before use.
     */
    public IUserStoryClient getUserStoryClient() {
        return mUserStoryClient;
    }

    public void destroyClient() {
        // A client still connecting is disconnected too, so its pending binding is released.
        if (mUserStoryClient != null) {
            mUserStoryClient.disconnect();
            mUserStoryClient = null;
        }
    }

}
