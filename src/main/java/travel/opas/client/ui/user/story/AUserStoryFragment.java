/*
 * Base fragment that ties its view lifetime to the user-story canister of the host activity. It
 * registers one listener once the activity is created and removes it when the view is destroyed.
 * The listener forwards loading and update events to two hooks that do nothing unless overridden.
 * The host must implement IUserStoryEditorActivity.
 */
package travel.opas.client.ui.user.story;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;

public class AUserStoryFragment extends Fragment {
    protected IUserStoryEditorActivity mUserStoryActivity;

    /**
     * The superclass handling runs before each forwarding hook. The listener is built with true
     * passed to SimpleCanisterListener.
     */
    private SimpleCanisterListener mListener = new SimpleCanisterListener(true) {
        @Override
        public void onCanisterLoading(final ICanister canister, final boolean loading, final Bundle fetchExtras) {
            super.onCanisterLoading(canister, loading, fetchExtras);
            onUserStoryCanisterLoading(canister, loading, fetchExtras);
        }

        @Override
        public void onCanisterUpdated(final ICanister canister, final long token, final Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            onUserStoryCanisterUpdated(canister, token, fetchExtras);
        }
    };

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement
        // IUserStoryEditorActivity. The add and remove calls below depend on this field.
        mUserStoryActivity = (IUserStoryEditorActivity) context;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is added only after the activity is created and is removed again in
        // onDestroyView, so it is registered only while a view exists.
        addCanisterListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeCanisterListeners();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The reference is cleared after detach, so the add and remove helpers run only between
        // onAttach and onDetach.
        mUserStoryActivity = null;
    }

    protected void addCanisterListeners() {
        mUserStoryActivity.addUserStoryCanisterListener(mListener);
    }

    protected void removeCanisterListeners() {
        mUserStoryActivity.removeUserStoryCanisterListener(mListener);
    }

    /**
     * Called with the loading flag and fetch extras of every canister loading event. It does
     * nothing by default.
     */
    protected void onUserStoryCanisterLoading(ICanister canister, boolean loading, Bundle params) {

    }

    /**
     * Called with the canister token as version on every update. It does nothing by default.
     */
    public void onUserStoryCanisterUpdated(ICanister canister, long version, Bundle params) {

    }


}
