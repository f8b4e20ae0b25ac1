/*
 * Base fragment for user-story editor screens. It builds its content view through
 * onCreateContentView and forwards canister loading and update events from the host activity to
 * two overridable hooks. The host must implement IUserStoryEditorActivity. The listener is
 * registered in onActivityCreated and removed in onDestroyView, so the hooks only fire while a
 * view exists. It also keeps the last saved Bundle in memory, so a view recreated with a null
 * platform state still receives it.
 */
package travel.opas.client.ui.user.story;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;

import travel.opas.client.ui.base.fragment.ProgressFragment;

public abstract class AUserStoryProgressFragment extends ProgressFragment {
    protected IUserStoryEditorActivity mUserStoryActivity;
    private View mContentView;
    private Bundle mInternalSavedInstanceState;
    /**
     * Each callback runs the base listener's handling first, then the matching protected hook.
     */
    private SimpleCanisterListener mListener = new SimpleCanisterListener(true) {
        @Override
        public void onCanisterLoading(ICanister canister, boolean loading, Bundle fetchExtras) {
            super.onCanisterLoading(canister, loading, fetchExtras);

            onUserStoryCanisterLoading(canister, loading, fetchExtras);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);

            onUserStoryCanisterUpdated(canister, token, fetchExtras);
        }
    };

    protected abstract View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mUserStoryActivity = (IUserStoryEditorActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        addCanisterListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content view is inflated before super.onCreateView, so it is ready when
        // onViewCreated passes it to setContentView.
        mContentView = onCreateContentView(inflater, savedInstanceState != null ? savedInstanceState : mInternalSavedInstanceState);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState != null ? savedInstanceState : mInternalSavedInstanceState);

        setContentView(mContentView);
        // Cleared once used, so a later view creation does not replay stale state.
        mInternalSavedInstanceState = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fragment whose view is destroyed and recreated while it stays alive, as on the back
        // stack, gets a null savedInstanceState. This kept bundle fills that gap.
        mInternalSavedInstanceState = outState;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        removeCanisterListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mInternalSavedInstanceState = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mUserStoryActivity = null;
    }

    protected void addCanisterListeners() {
        // Needs mUserStoryActivity, so it is only valid between onAttach and onDetach.
        mUserStoryActivity.addUserStoryCanisterListener(mListener);
    }

    protected void removeCanisterListeners() {
        mUserStoryActivity.removeUserStoryCanisterListener(mListener);
    }

    protected void onUserStoryCanisterLoading(ICanister canister, boolean isBeingLoaded, Bundle extras) {

    }

    protected void onUserStoryCanisterUpdated(ICanister canister, long version, Bundle extras) {

    }
}
