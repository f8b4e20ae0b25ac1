/*
 * Implements the drafts tab of the user story list: a grid of draft stories fed by the host
 * activity's draft-list canister, a per-item popup for delete or cancel-publish, and a periodic
 * sync poll. Listeners are attached to the host in onActivityCreated and detached in
 * onDestroyView, so the adapter created in onCreateView must already exist. The canister listener
 * chooses between progress, content and the error fragment. The sync-status listener ends
 * pull-to-refresh and reacts to sync errors or new publications. Deletion goes through a
 * confirmation dialog whose result comes back in onActivityResult with request code 16.
 */
package travel.opas.client.ui.user.story;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.userstory.IUserStory;
import org.tellevik.framework.retry.AErrorStrategy;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.utils.ConnectivityUtils;

import travel.opas.client.R;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.userstory.service.IUserStorySyncBinder;
import travel.opas.client.userstory.service.UserStoryService;

public class UserStoryListDraftsFragment extends AUserStoryListFragment {
    public static final String FRAGMENT_TAG = UserStoryListDraftsFragment.class.getName() + ".FRAGMENT_TAG";

    /**
     * Main-thread handler for mAutoSyncRunnable; the runnable reschedules itself here and onStop
     * removes it.
     */
    private Handler mHandler = new Handler();

    private AErrorStrategy mImageLoadErrorStrategy;

    private UserStoriesDraftRecyclerAdapter mAdapter;

    /**
     * Builds the more-actions popup for one item; the story's published status decides which of
     * the two menu entries is removed before it shows.
     */
    private UserStoriesDraftRecyclerAdapter.IUserStoryItemListener mItemListener = new UserStoriesDraftRecyclerAdapter.IUserStoryItemListener() {
        @Override
        public void onItemMoreActionClick(View v, int position, final IUserStory userStory) {
            if (userStory == null) {
                return;
            }

            PopupMenu popup = new PopupMenu(v.getContext(), v);
            popup.inflate(R.menu.user_story_list_item_draft);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            deleteSelectedUserStory(userStory.getUUID()); // request delete
                            return true;
                        case R.id.cancel_publish:
                            cancelPublishing(userStory.getUUID());
                            return true;
                    }
                    return false;
                }
            });

            // A null status removes cancel-publish, and so does failed. The in-progress states
            // listed remove delete, and any other status keeps both entries. For example, status
            // pending leaves only cancel-publish.
            String publishedStatus = userStory.getPublishedStatus();
            if (publishedStatus != null) {
                switch (publishedStatus) {
                    case "failed":
                        popup.getMenu().removeItem(R.id.cancel_publish);
                        break;
                    case "uploading":
                    case "processing":
                    case "canceling":
                    case "pending":
                    case "checking":
                    case "publishing":
                        popup.getMenu().removeItem(R.id.delete);
                        break;
                    default:
                        break;
                }
            } else {
                popup.getMenu().removeItem(R.id.cancel_publish);
            }

            popup.show();
        }
    };

    /**
     * Only completion matters. It always stops the pull-to-refresh spinner. For a sync error with
     * code 9 it then calls the host's onUserAuthorizationFailed; when a story was published, it
     * asks the host to refresh the published count and the content provider.
     */
    private IUserStorySyncBinder.IUserStorySyncStatusListener mSyncStatusListener = new IUserStorySyncBinder.IUserStorySyncStatusListener() {
        @Override
        public void onUserStorySyncStatusStarted() {
            // NOTE: do nothing
        }

        @Override
        public void onUserStorySyncStatusCompleted(Bundle status) {
            setListLayoutRefreshing(false);

            Bundle error = status.getBundle("sync_error");
            if (error != null) {
                TankerError e = new TankerError(error);

                if (e.getErrorCode() == 9) {
                    if (mUserStoryListActivity != null) {
                        mUserStoryListActivity.onUserAuthorizationFailed(true);
                    }
                }
            } else if (status.getBoolean("user_story_published")) {
                if (mUserStoryListActivity != null) {
                    mUserStoryListActivity.requestTouristAttractionPublishedCount();
                    mUserStoryListActivity.requestAppContentProvider(false);
                }
            }
        }
    };

    private SimpleCanisterListener mCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onCanisterLoading(ICanister canister, boolean loading, Bundle fetchExtras) {
            super.onCanisterLoading(canister, loading, fetchExtras);
            boolean shouldContentShown;
            // Content visibility is driven only on the first load. Once the adapter is
            // initialized, or a list or error-fragment refresh is running, those indicators give
            // the feedback and this listener leaves the view alone.
            shouldContentShown = !(mAdapter != null && mAdapter.isInitialized()
                    || isListLayoutRefreshing() || isErrorFragmentRefreshing());

            if (shouldContentShown) {
                // While loading, progress is shown. When loading ends, content shows immediately,
                // animated only while resumed.
                if (loading) {
                    setContentShown(false);
                } else {
                    if (isResumed()) {
                        setContentShown(true);
                    } else {
                        setContentShownNoAnimation(true);
                    }
                }
            }
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);

            if (canister.hasError()) {
                Toast.makeText(getActivity(), R.string.toast_internal_error, Toast.LENGTH_LONG).show();
            }

            // Both refresh indicators are cleared on every update, success or failure, so a
            // refresh never stays spinning.
            setListLayoutRefreshing(false);
            setErrorFragmentRefreshing(false);

            ListDataRootCanister listDataRootCanister = (ListDataRootCanister) canister;
            // Error takes precedence over empty: mode 3 for an error and mode 1 for loaded data
            // with zero items. Otherwise, including when no data has arrived yet, the error
            // fragment is hidden.
            if (listDataRootCanister.hasError()) {
                showErrorFragment(3);
            } else if (listDataRootCanister.hasData() && listDataRootCanister.getData().getListSize() == 0) {
                showErrorFragment(1);
            } else {
                hideErrorFragment();
            }
        }
    };

    /**
     * Polls sync status every 10 seconds while the device is online and the adapter reports
     * syncable items. It reschedules itself even when no request was made, and it stops
     * rescheduling once the host reference is null.
     */
    private Runnable mAutoSyncRunnable = new Runnable() {
        @Override
        public void run() {
            if (mUserStoryListActivity != null) {
                if (ConnectivityUtils.isOnline(getContext()) && mAdapter != null && mAdapter.isSyncable()) {
                    mUserStoryListActivity.requestSyncUserStoriesStatus(true);
                }

                mHandler.postDelayed(this, 10 * 1000);
            }
        }
    };

    public static UserStoryListDraftsFragment getInstance() {
        return new UserStoryListDraftsFragment();
    }

    /**
     * Runs after onCreateView has made the adapter, which is itself registered as a listener. The
     * drafts are then requested so the listeners receive the result.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onAddCanisterListeners();
        mUserStoryListActivity.requestDraftUserStories();
        mUserStoryListActivity.registerUserStoriesSyncStatusListener(mSyncStatusListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The error strategy is kept across view re-creation and created only when missing;
        // onDestroyView destroys and clears it.
        if (mImageLoadErrorStrategy == null) {
            mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());
        }
        mAdapter = new UserStoriesDraftRecyclerAdapter(getContext(), mItemListener);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Progress stays visible until the canister listener reports the first load.
        setContentShown(false);

        RecyclerView rv = (RecyclerView) view.findViewById(android.R.id.list);

        // Turning off clipping lets items draw into the bottom padding, so the last row can scroll
        // past it.
        rv.setClipToPadding(false);
        rv.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.user_story_list_container_height));

        rv.setLayoutManager(new GridLayoutManager(getActivity(), getActivity().getResources().getInteger(R.integer.tours_museums_grid_num_columns)) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // An IndexOutOfBoundsException from this layout pass is swallowed, dropping the
                // pass instead of crashing.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                }
            }
        });
        rv.setHasFixedSize(true);
        rv.setAdapter(mAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 16 matches the one given to the delete confirmation dialog. On OK the
        // returned UUID goes to the service for deletion; a missing extra gives a null UUID.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            String uuid = data != null && data.getExtras() != null ? data.getExtras().getString("extra_user_story_uuid") : null;
            UserStoryService.deleteUserStory(getContext(), uuid);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling starts with an immediate run and is cancelled in onStop, so it runs only while
        // the fragment is started.
        mHandler.post(mAutoSyncRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mAutoSyncRunnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listeners here mirrors onActivityCreated, so the host stops delivering
        // updates to this view's adapter.
        onRemoveCanisterListeners();

        if (mUserStoryListActivity != null) {
            mUserStoryListActivity.unregisterUserStoriesSyncStatusListener(mSyncStatusListener);
        }

        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }
    }

    @Override
    protected void onListRefresh() {
        boolean doRefresh = false;
        if (mUserStoryListActivity != null && mAdapter != null && mAdapter.isSyncable()) {
            if (ConnectivityUtils.isOnline(getContext())) {
                mUserStoryListActivity.requestSyncUserStoriesStatus(true);
                doRefresh = true;
            } else {
                Toast.makeText(getContext(), R.string.explore_error_no_connection_title, Toast.LENGTH_SHORT).show();
            }
        }

        if (!doRefresh) {
            setListLayoutRefreshing(false); // NOTE: disable list progressbar
        }
    }

    @Override
    public void onErrorRefresh(int errorMode) {
        if (mUserStoryListActivity != null) {
            mUserStoryListActivity.requestDraftUserStories();
        }
    }

    @Override
    protected AUserStoryListErrorFragment createErrorFragment(int uiMode) {
        return UserStoryListDraftsErrorFragment.getInstance(uiMode);
    }

    /**
     * Both the adapter and the loading listener observe the same draft list; these calls need the
     * host reference to be set.
     */
    private void onAddCanisterListeners() {
        mUserStoryListActivity.addDraftUserStoriesListener(mAdapter);
        mUserStoryListActivity.addDraftUserStoriesListener(mCanisterListener);
    }

    private void onRemoveCanisterListeners() {
        mUserStoryListActivity.removeDraftUserStoriesListener(mAdapter);
        mUserStoryListActivity.removeDraftUserStoriesListener(mCanisterListener);
    }

    private void deleteSelectedUserStory(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return;
        }

        FragmentManager fm = getFragmentManager();
        // Looking up the tag first prevents a second dialog on repeated taps; an empty UUID shows
        // nothing.
        Fragment f = fm.findFragmentByTag("user_story_delete_dialog_fragment");
        if (f == null) {
            // This fragment is passed as the dialog's target with request code 16, which
            // onActivityResult checks.
            UserStoryDeleteConfirmationDialog d = UserStoryDeleteConfirmationDialog.getInstance(this, 16, uuid);
            d.show(fm, "user_story_delete_dialog_fragment");
        }
    }

    private void cancelPublishing(String uuid) {
        UserStoryService.cancelPublishing(getContext(), uuid);
    }
}
