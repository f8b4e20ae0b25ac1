/*
 * Base fragment that shows an error screen for a user-story list. It picks its layout from the int
 * argument "ui_mode_extra": 2 for no connection, 3 for an unexpected error. It wires an optional
 * swipe-to-refresh, an optional action view and, in no-connection mode, a refresh button. Refresh
 * and action events are passed, with the mode, to the parent fragment when it implements
 * IUserStoryListErrorFragmentListener. onDestroyView clears the listeners and view references.
 */
package travel.opas.client.ui.user.story;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import travel.opas.client.R;
import travel.opas.client.util.ViewUtils;

public abstract class AUserStoryListErrorFragment extends Fragment {

    /**
     * These values must match what callers put under "ui_mode_extra".
     */
    private static final int MODE_COMMON_ERROR_NO_CONNECTION = 2;
    private static final int MODE_COMMON_ERROR_UNEXPECTED = 3;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mAction;
    private TextView mButtonRefresh;
    private int mMode;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the mode is -1, and a missing key gives 0 from Bundle.getInt. Either
        // value falls outside the switch in onCreateView.
        mMode = getArguments() != null ? getArguments().getInt("ui_mode_extra") : -1;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View rootView = null;
        // For example, mode 3 inflates the unexpected-error layout. Any mode other than 2 or 3
        // returns null, so the fragment has no view.
        switch (mMode) {
            case MODE_COMMON_ERROR_NO_CONNECTION:
                rootView = inflater.inflate(R.layout.user_story_list_common_error_no_connection_view, container, false);
                break;
            case MODE_COMMON_ERROR_UNEXPECTED:
                rootView = inflater.inflate(R.layout.user_story_list_common_error_unexpected_view, container, false);
                break;
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The swipe layout and action view are optional in either layout, hence the null checks.
        mSwipeRefreshLayout = ViewUtils.findViewById(view, R.id.swipe_container_layout, SwipeRefreshLayout.class);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    onProcessRefresh();
                }
            });
        }
        mAction = ViewUtils.findViewById(view, R.id.action, TextView.class);
        if (mAction != null) {
            mAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onProcessAction();
                }
            });
        }
        // The refresh button is looked up only in no-connection mode. It and the swipe gesture
        // both lead to onProcessRefresh.
        if (mMode == MODE_COMMON_ERROR_NO_CONNECTION) {
            mButtonRefresh = ViewUtils.findViewById(view, R.id.refresh, TextView.class);
            mButtonRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onProcessRefresh();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        if (mSwipeRefreshLayout != null) {
            // The spinner is stopped before its listener and reference are dropped.
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setOnRefreshListener(null);
            mSwipeRefreshLayout = null;
        }
        if (mAction != null) {
            mAction.setOnClickListener(null);
            mAction = null;
        }
        if (mButtonRefresh != null) {
            mButtonRefresh.setOnClickListener(null);
        }
        // The reference is cleared even when no button was found.
        mButtonRefresh = null;
        super.onDestroyView();
    }

    /**
     * Returns false when the layout has no swipe container.
     */
    public boolean isRefreshing() {
        return mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing();
    }

    /**
     * Does nothing when the layout has no swipe container.
     */
    public void setRefreshing(final boolean refreshing) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Lets subclasses read the mode parsed in onCreate, which is -1 when there were no arguments.
     */
    protected int getUiMode() {
        return mMode;
    }

    /**
     * When the parent does not implement the listener interface, the refresh is dropped.
     */
    protected void onProcessRefresh() {
        Fragment parent = getParentFragment();
        if (parent instanceof IUserStoryListErrorFragmentListener) {
            ((IUserStoryListErrorFragmentListener) parent).onErrorRefresh(mMode);
        }
    }

    /**
     * When the parent does not implement the listener interface, the action is dropped.
     */
    protected void onProcessAction() {
        Fragment parent = getParentFragment();
        if (parent instanceof IUserStoryListErrorFragmentListener) {
            ((IUserStoryListErrorFragmentListener) parent).onErrorAction(mMode);
        }
    }

    /**
     * Both callbacks receive the fragment's mode, so one parent can tell no-connection from
     * unexpected errors.
     */
    public interface IUserStoryListErrorFragmentListener {

        void onErrorAction(int mode);

        void onErrorRefresh(int mode);
    }
}
