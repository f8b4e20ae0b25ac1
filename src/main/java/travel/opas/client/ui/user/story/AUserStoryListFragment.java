/*
 * Base fragment for user-story list screens. It wraps a swipe-to-refresh list inside
 * ProgressFragment and swaps an error fragment, supplied by the subclass, into the error
 * container. The host activity is cast to IUserStoryListActivity on attach and released on detach.
 * A pull-to-refresh and a refresh from the error fragment both call onListRefresh, which
 * subclasses override to reload. The refreshing setters let subclasses drive both spinners.
 * showErrorFragment and hideErrorFragment switch between the error state and the content state,
 * and keep mErrorFragment pointing at the error fragment currently shown.
 */
package travel.opas.client.ui.user.story;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import travel.opas.client.R;
import travel.opas.client.ui.base.fragment.ProgressFragment;
import travel.opas.client.uservoice.UserVoiceHelper;
import travel.opas.client.util.ViewUtils;

public abstract class AUserStoryListFragment extends ProgressFragment implements AUserStoryListErrorFragment.IUserStoryListErrorFragmentListener {
    /**
     * Set only between onAttach and onDetach. Attaching to a host that does not implement
     * IUserStoryListActivity fails with a ClassCastException.
     */
    protected IUserStoryListActivity mUserStoryListActivity;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Holds the last result of createErrorFragment. It is cleared on hide and in onDestroyView,
     * after which the error-refreshing helpers do nothing.
     */
    private AUserStoryListErrorFragment mErrorFragment;

    /**
     * May return null for a state that has no error screen; showErrorFragment then falls back to
     * hideErrorFragment.
     */
    protected abstract AUserStoryListErrorFragment createErrorFragment(int state);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mUserStoryListActivity = (IUserStoryListActivity) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setContentView(R.layout.fragment_user_story_recycler_view);

        // The layout may lack the refresh view, so every later use checks for null.
        mSwipeRefreshLayout = ViewUtils.findViewById(view, R.id.swipe_refresh, SwipeRefreshLayout.class);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    onListRefresh();
                }
            });
        }
    }

    /**
     * Does nothing by default; subclasses override it to start a reload for both the swipe gesture
     * and the error fragment's refresh.
     */
    protected void onListRefresh() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mSwipeRefreshLayout != null) {
            // Drops the listener, which references this fragment, together with the view it was
            // set on.
            mSwipeRefreshLayout.setOnRefreshListener(null);
        }
        mErrorFragment = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mUserStoryListActivity = null;
    }

    @Override
    public void onErrorRefresh(int state) {
        onListRefresh();
    }

    @Override
    public void onErrorAction(int state) {
        // State 2 opens the system Settings screen. State 3 hands the host activity to
        // UserVoiceHelper.startUserVoice, but only if the fragment is still attached. Any other
        // state does nothing.
        switch (state) {
            case 2:
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
                break;
            case 3:
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    UserVoiceHelper.startUserVoice(activity, null);
                }
                break;
        }
    }

    protected boolean isListLayoutRefreshing() {
        return mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing();
    }

    protected void setListLayoutRefreshing(boolean refreshing) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    protected boolean isErrorFragmentRefreshing() {
        return mErrorFragment != null && mErrorFragment.isRefreshing();
    }

    protected void setErrorFragmentRefreshing(boolean refreshing) {
        if (mErrorFragment != null) {
            mErrorFragment.setRefreshing(refreshing);
        }
    }

    @Override
    public void setErrorFragment(FragmentManager fragmentManager, Fragment fragment) {
        Activity activity = getActivity();
        // Skips the transaction when the fragment is detached or the activity is finishing.
        // commitAllowingStateLoss lets it run even after state has been saved, though the change
        // is then lost on restore.
        if (activity == null || activity.isFinishing()) return;

        fragmentManager.beginTransaction().replace(R.id.error_fragment_container, fragment, "content_error_fragment_tag").commitAllowingStateLoss();
    }

    protected void showErrorFragment(int errorState) {
        mErrorFragment = createErrorFragment(errorState);

        if (mErrorFragment != null) {
            // The empty state is cleared before the error fragment is placed, and content is then
            // shown without animation, so the error container becomes visible at once.
            setContentEmpty(false, true);
            setErrorFragment(getChildFragmentManager(), mErrorFragment);
            setContentShownNoAnimation(true);
        } else {
            hideErrorFragment();
        }
    }

    protected void hideErrorFragment() {
        mErrorFragment = null;
        setContentEmpty(false, false);
        setContentShownNoAnimation(true);
    }
}
