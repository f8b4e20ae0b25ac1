/*
 * Shows the user's published stories in a grid, driven by canisters and background tasks owned by
 * the host activity. The activity first loads an app content provider; once that succeeds and the
 * fetch extras ask for it, the provider's publisher UUID is used to request the published stories
 * list. That list's canister feeds both the adapter and a second listener, which decides between
 * showing the list, a toast over existing items, or an error fragment. Listeners are attached in
 * onActivityCreated and detached in onDestroyView, and the adapter they include is built in
 * onCreateView. Deletion goes through a confirmation dialog whose result comes back through
 * onActivityResult with request code 17.
 */
package travel.opas.client.ui.user.story;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import java.util.Iterator;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.appcontentprovider.AppUserContentProviderCanister;
import org.tellevik.framework.data.appcontentprovider.AppUserContentProviderError;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.model.izi_private.IAppContentProvider;
import org.tellevik.framework.model.izi_private.json.JsonAppContentProvider;
import org.tellevik.framework.retry.AErrorStrategy;
import org.tellevik.framework.tanker.TankerError;

import travel.opas.client.R;
import travel.opas.client.account.ISignInListener;
import travel.opas.client.account.SimpleSignInListener;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.user.story.list.backround.IUserStoryListBackgroundTaskListener;
import travel.opas.client.ui.user.story.list.backround.UserStoryListBackgroundTaskTag;
import travel.opas.client.ui.user.story.welcometocms.WelcomeToCMSActivity;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.ShareHelper;

/**
 * User's published stories list fragment
 */
public class UserStoryListPublishedFragment extends AUserStoryListFragment implements IUserStoryListBackgroundTaskListener {

    /**
     * Assigned in the static block to the fully qualified class name plus a suffix, so it differs
     * from tags built the same way by other classes.
     */
    public static final String FRAGMENT_TAG;
    /**
     * Rebuilt on every onCreateView. It is also registered as a published-stories listener and a
     * background-task listener, so it must exist before onAddCanisterListeners runs.
     */
    private UserStoriesPublishedRecyclerAdapter mAdapter;
    /**
     * Created lazily and destroyed and nulled in onDestroyView, so each new view gets a fresh
     * strategy.
     */
    private AErrorStrategy mImageLoadErrorStrategy;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment;
     * deletion results are posted through it.
     */
    private Handler mUIHandler = new Handler();

    static {
        FRAGMENT_TAG = UserStoryListPublishedFragment.class.getName() + ".FRAGMENT_TAG";
    }

    public static UserStoryListPublishedFragment getInstance() {
        return new UserStoryListPublishedFragment();
    }

    /**
     * Opens a popup anchored on the item's more-action view. A handled menu id returns true to
     * consume the click, and any other id returns false.
     */
    private UserStoriesPublishedRecyclerAdapter.IUserStoryItemListener mItemListener = new UserStoriesPublishedRecyclerAdapter.IUserStoryItemListener() {

        @Override
        public void onItemMoreActionClick(View anchorView, int position, final IMTGObject tourAttraction) {
            PopupMenu popup = new PopupMenu(anchorView.getContext(), anchorView);
            popup.inflate(R.menu.user_story_list_item_published);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.user_story_list_item_published_item_menu_item_id_edit:
                            startActivity(WelcomeToCMSActivity.getLaunchIntent(getActivity()));

                            return true;

                        case R.id.user_story_list_item_published_item_menu_item_id_delete:
                            confirmDeletion(tourAttraction.getUuid());

                            return true;

                        case R.id.user_story_list_item_published_item_menu_item_id_share:
                            shareUserStory(tourAttraction);

                            return true;

                        default:
                            return false;

                    }

                }


            });
            popup.show();


        }
    };
    /**
     * Follows the app content provider load. That load must succeed before the published stories
     * can be requested.
     */
    private SimpleCanisterListener mCanisterAppContentProviderListener = new SimpleCanisterListener(false) {
        @Override
        public void onCanisterLoading(ICanister canister, boolean loading, Bundle fetchExtras) {
            super.onCanisterLoading(canister, loading, fetchExtras);

            // The full-screen progress state is used only for loads the user did not start by
            // pulling the list or retrying from the error fragment, because those already show
            // their own spinner.
            if (loading) {
                if (!isErrorFragmentRefreshing() && !isListLayoutRefreshing()) {
                    setContentEmpty(false, false);
                    setContentShownNoAnimation(false);
                }

            }

        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            // Intermediate updates can arrive while the canister is still loading; only the final
            // one is handled.
            if (canister.isLoading()) {
                return;
            }

            AppUserContentProviderCanister appUserContentProviderCanister = (AppUserContentProviderCanister) canister;
            AppUserContentProviderError error = appUserContentProviderCanister.hasError() ? appUserContentProviderCanister.getError() : null;
            IAppContentProvider data = null;
            if (error != null) {

                // Code 1 always reports an authorization failure, and code 2 does so only when its
                // nested tanker error code is 9. The boolean tells the activity whether a
                // user-started refresh was running. Any other code skips the activity call but
                // still reaches the error fragment below.
                switch (error.getCode()) {
                    case 1:
                        mUserStoryListActivity.onUserAuthorizationFailed(isListLayoutRefreshing() || isErrorFragmentRefreshing());

                        break;
                    case 2:
                        MTGObjectExError mtgObjectExError = error.getMtgObjectError();
                        // Code 2 dereferences the nested object error directly, so that path
                        // expects getMtgObjectError to be non-null.
                        TankerError tankerError = mtgObjectExError.getTankerError();

                        if (tankerError != null && tankerError.getErrorCode() == 9) {
                            mUserStoryListActivity.onUserAuthorizationFailed(isListLayoutRefreshing() || isErrorFragmentRefreshing());

                        }
                        break;
                }

                // Every error path stops both refresh indicators, shows an error mode derived from
                // the error, and invalidates the published list.
                setErrorFragmentRefreshing(false);
                setListLayoutRefreshing(false);

                int uiModeFromAppUserContentProviderError = UserStoryListPublishedErrorFragment.getUiModeFromAppUserContentProviderError(error);
                showErrorFragment(uiModeFromAppUserContentProviderError);

                mUserStoryListActivity.invalidatePublishedList();
                return;
            } else if (appUserContentProviderCanister.getData() != null) {
                // Only the first JsonElement is wrapped; any further elements are ignored. An
                // empty iterator leaves data null, which leads to error mode 1 below.
                Iterator iter = appUserContentProviderCanister.getData().getIterator(JsonElement.class);
                if (iter.hasNext()) {
                    data = new JsonAppContentProvider((JsonElement) iter.next());
                }
            }

            // Finishing without an error but also without usable data is treated as error mode 1.
            if (data == null) {
                setErrorFragmentRefreshing(false);
                setListLayoutRefreshing(false);

                showErrorFragment(1);
                return;
            }
            // On success the refresh indicators stay on. They are cleared by the published-stories
            // listener when the list request it triggers completes.
            boolean refresh = false;
            if (fetchExtras != null) {
                // Stories are requested only when the extras carry this flag as true; with a null
                // bundle or a missing key, the load ends here.
                refresh = fetchExtras.getBoolean("request_published_list_extra", false);
            }

            if (refresh) {
                mUserStoryListActivity.requestPublishedUserStories(data.getPublisherUUID(), true);
            }
        }
    };
    /**
     * Follows the published stories list and settles the visible state once a load finishes.
     */
    private SimpleCanisterListener mCanisterPublishedStoriesListener = new SimpleCanisterListener(false) {
        @Override
        public void onCanisterLoading(ICanister canister, boolean loading, Bundle fetchExtras) {
            super.onCanisterLoading(canister, loading, fetchExtras);
            // Do we show spinner?
            if (loading && !isErrorFragmentRefreshing() && !isListLayoutRefreshing() && !canister.hasData()) {
                setContentEmpty(false, false);

                setContentShown(false);
            }
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            if (canister.isLoading()) {

                return;
            }
            // While the activity reports the provider as loading, the provider listener owns the
            // screen state, so this update is left unsettled.
            if (mUserStoryListActivity.isAppContentProviderLoading()) {

                return;
            }

            setErrorFragmentRefreshing(false);
            setListLayoutRefreshing(false);

            ListDataRootCanister listDataRootCanister = (ListDataRootCanister) canister;

            // With an error and a non-empty list already loaded, the list stays and only a toast
            // appears. Tanker codes 1 and 2 map to the no-connection text, 6 to the timeout text,
            // and any other code to the generic text. A null tanker error shows no toast.
            if (listDataRootCanister.hasError()) {

                // Has old data (refresh)?
                if (listDataRootCanister.hasData() && listDataRootCanister.getData().getListSize() != 0) {

                    // Show error about failed additional request
                    MTGObjectExError objectExError = listDataRootCanister.getError();
                    TankerError error = objectExError.getTankerError();

                    if (error != null) {
                        int message;

                        switch (error.getErrorCode()) {
                            case 1:
                            case 2:
                                message = R.string.explore_error_no_connection_title;
                                break;

                            case 6:
                                message = R.string.explore_error_connection_timeout_title;
                                break;

                            default:
                                message = R.string.error_retrieving_data;

                        }

                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Show error fragment, first request failed
                    MTGObjectExError objectExError = listDataRootCanister.getError();
                    // No earlier items to keep, so the failure replaces the list with an error
                    // fragment whose mode comes from the object error.
                    showErrorFragment(UserStoryListPublishedErrorFragment.getUiModeFromMTGObjectExError(objectExError));

                }

                return;
            }

            // No data and no error? Show error fragment
            if ((listDataRootCanister.hasData() && listDataRootCanister.getData().getListSize() == 0) || mAdapter.getItemCount() == 0) {
                showErrorFragment(1);
                return;
            }

            // In other cases hide error fragment
            hideErrorFragment();

        }
    };
    /**
     * After a successful sign-in, the content provider is reloaded, which leads again to the
     * published list request.
     */
    private ISignInListener mSignInListener = new SimpleSignInListener() {
        @Override
        public void onSignedIn() {
            IUserStoryListActivity userStoryListActivity = mUserStoryListActivity;
            // Null check skips the reload when the activity reference is gone.
            if (userStoryListActivity != null) {
                userStoryListActivity.requestAppContentProvider(true);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Placed here rather than in onCreateView because mAdapter, one of the registered
        // listeners, is built there first.
        onAddCanisterListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mImageLoadErrorStrategy == null) {
            mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());
        }
        // Reads the pager from mUserStoryListActivity without a null check, unlike the guarded
        // uses elsewhere in this class.
        mAdapter = new UserStoriesPublishedRecyclerAdapter(getContext(), mUserStoryListActivity.getPublishedUserStoriesPager()
                , 1,
                mImageLoadErrorStrategy, null, mItemListener,
                null);

        IUserStoryActivity userStoryListActivity = this.mUserStoryListActivity;
        if (userStoryListActivity != null) {
            // Added here and removed in onDestroyView, so the listener lives exactly as long as
            // the view.
            userStoryListActivity.addSignInListener(mSignInListener);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView listView = (RecyclerView) view.findViewById(android.R.id.list);
        // The column count comes from resources, so it can change with configuration.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), getActivity().getResources().getInteger(R.integer.tours_museums_grid_num_columns), GridLayoutManager.VERTICAL, false);

        listView.setLayoutManager(gridLayoutManager);
        listView.setAdapter(mAdapter);
        // Content starts hidden until a canister update chooses the list or an error.
        setContentShown(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors onAddCanisterListeners so a destroyed view stops receiving canister and task
        // updates; they are re-added on the next onActivityCreated.
        onRemoveCanisterListeners();

        IUserStoryActivity userStoryListActivity = this.mUserStoryListActivity;
        if (userStoryListActivity != null) {
            userStoryListActivity.removeSignInListener(mSignInListener);
        }

        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }
    }

    @Override
    protected void onListRefresh() {
        IUserStoryListActivity userStoryListActivity = this.mUserStoryListActivity;
        if (userStoryListActivity != null) {
            userStoryListActivity.requestAppContentProvider(false);
        }
    }

    @Override
    public void onErrorAction(int mode) {
        switch (mode) {
            // Error mode 5 starts sign-in; every other mode falls back to the base fragment's
            // handling.
            case 5:
                IUserStoryActivity userStoryListActivity = mUserStoryListActivity;
                if (userStoryListActivity != null) {
                    userStoryListActivity.performSignIn(false);
                }
                break;
            default:
                super.onErrorAction(mode);
        }
    }

    private void onAddCanisterListeners() {
        mUserStoryListActivity.addAppContentProviderListener(mCanisterAppContentProviderListener);
        mUserStoryListActivity.addPublishedUserStoriesListener(mAdapter);
        mUserStoryListActivity.addPublishedUserStoriesListener(mCanisterPublishedStoriesListener);
        mUserStoryListActivity.registerUserStoryListBackgroundTaskListener(mAdapter);
        mUserStoryListActivity.registerUserStoryListBackgroundTaskListener(this);
    }

    private void onRemoveCanisterListeners() {
        mUserStoryListActivity.removeAppContentProviderListener(mCanisterAppContentProviderListener);
        mUserStoryListActivity.removePublishedUserStoriesListener(mAdapter);
        mUserStoryListActivity.removePublishedUserStoriesListener(mCanisterPublishedStoriesListener);
        mUserStoryListActivity.unregisterUserStoryListBackgroundTaskListener(mAdapter);
        mUserStoryListActivity.unregisterUserStoryListBackgroundTaskListener(this);
    }

    @Override
    protected AUserStoryListErrorFragment createErrorFragment(int mode) {
        return UserStoryListPublishedErrorFragment.getInstance(mode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 17 matches the request code given to the delete dialog in confirmDeletion. If the
        // result carries no extras, tipUuid stays null and is still passed on.
        if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                String tipUuid = null;
                if (data != null && data.getExtras() != null) {
                    tipUuid = data.getExtras().getString("extra_user_story_uuid");
                }
                deleteTouristAttraction(tipUuid);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void deleteTouristAttraction(String tipUuid) {
        // Delegates to the activity, which reports the outcome back through
        // onBackgroundTaskResult.
        IUserStoryListActivity userStoryListActivity = mUserStoryListActivity;
        if (userStoryListActivity != null) {
            userStoryListActivity.deleteTouristAttraction(tipUuid);
        }
    }

    private void confirmDeletion(String tipUuid) {

        FragmentManager fragmentManager = getFragmentManager();

        // The tag lookup keeps rapid repeated taps from stacking a second confirmation dialog.
        if (fragmentManager.findFragmentByTag("user_story_delete_dialog_fragment") == null) {
            // This fragment is passed as the target with code 17, so the dialog's answer arrives
            // in onActivityResult.
            UserStoryDeleteConfirmationDialog.getInstance(UserStoryListPublishedFragment.this, 17, tipUuid)
                    .show(fragmentManager, "user_story_delete_dialog_fragment");
        }
    }

    private void shareUserStory(IMTGObject userStory) {
        // Shares in the language of the story's first content, and also passes the current
        // rental-mode preference.
        IContent iContent = userStory.getFirstContent();

        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(getContext());

        boolean isRentalModeEnabled = preferencesHelper.isRentalModeEnabled();
        ShareHelper.share(userStory, null, iContent.getLanguage(), getContext(), isRentalModeEnabled);
    }

    @Override
    public boolean onBackgroundTaskStarted(final UserStoryListBackgroundTaskTag tag, Bundle data) {
        return false;
    }

    @Override
    public boolean onBackgroundTaskResult(UserStoryListBackgroundTaskTag tag, Bundle data) {

        switch (tag) {
            case DELETE_TOURIST_ATTRACTION:
                // Posting queues the check behind messages already pending on that thread. If no
                // items remain after a deletion, error mode 1 replaces the empty grid.
                mUIHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mAdapter.getItemCount() == 0) {
                            showErrorFragment(1);
                        }
                    }
                });

                break;
        }
        // Returns false for every tag, including DELETE_TOURIST_ATTRACTION after posting its
        // check.
        return false;
    }

    @Override
    public boolean onBackgroundTaskStopped(final UserStoryListBackgroundTaskTag tag, Bundle data) {
        return false;
    }
}
