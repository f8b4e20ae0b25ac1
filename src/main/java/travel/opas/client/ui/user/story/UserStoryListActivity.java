/*
 * Hosts the user story list screen and acts as a broker between its list fragment and four
 * headless data fragments, each looked up by a fixed tag. The base activity asks
 * getActivityCanisterFragmentTags for the tags and builds each fragment through
 * createActivityCanisterFragment. The request, listener and pager methods then find those same
 * fragments by tag and forward calls to them, doing nothing when a fragment is absent. Background
 * task events are offered first to every registered listener. Only when none consumes an event
 * does the activity fall back to its own wait dialog and its default result handling.
 */
package travel.opas.client.ui.user.story;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.appcontentprovider.AppUserContentProviderCanisterFragment;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.filter.Filter;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.data.search.SearchCanisterFragment;
import travel.opas.client.ui.dialog.WaitProgressDialogFragment;
import travel.opas.client.ui.user.story.list.backround.IUserStoryListBackgroundTaskListener;
import travel.opas.client.ui.user.story.list.backround.UserStoryListBackgroundTaskFragment;
import travel.opas.client.ui.user.story.list.backround.UserStoryListBackgroundTaskTag;
import travel.opas.client.userstory.service.UserStoryService;
import travel.opas.client.util.PreferencesHelper;

public class UserStoryListActivity extends AUserStoryActivity implements IUserStoryListActivity, IUserStoryListBackgroundTaskListener {

    /**
     * Recognised in onNewIntent, which Android calls when an intent is delivered to an already
     * running instance of this activity.
     */
    public static final String ACTION_SHOW_DRAFTS = UserStoryListActivity.class.getName() + ".ACTION_SHOW_DRAFTS";

    /**
     * Copy-on-write iteration lets listeners register or unregister during a callback without a
     * concurrent modification error, and the set ignores a second registration of the same
     * listener.
     */
    private CopyOnWriteArraySet<IUserStoryListBackgroundTaskListener> mBackgroundTaskListeners = new CopyOnWriteArraySet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.user_story_title);

        setupNavigateUp();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The only action handled; the request is passed on only when the current feature is the
        // main list feature.
        if (ACTION_SHOW_DRAFTS.equals(intent.getAction())) {
            IUiFeature feature = getCurrentFeature();
            if (feature instanceof UserStoryListMainFeature) {
                ((UserStoryListMainFeature) feature).showDrafts();
            }
        }
    }

    @Override
    protected UiFeatureManager createUiManager(List<IUiFeature> uiFeatures) {
        return new UiFeatureManager(this, uiFeatures, R.layout.activity_user_story_list, R.id.container_main);
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> uiFeatures) {
        uiFeatures.add(new UserStoryListMainFeature());
    }

    /**
     * These strings must match exactly the tags used in createActivityCanisterFragment and in
     * every findFragmentByTag call below.
     */
    @Override
    protected String[] getActivityCanisterFragmentTags() {
        return new String[]{
                "app_user_content_provider_canister_fragment",
                "user_stories_canister_fragment",
                "mtg_object_search_canister_fragment",
                "user_story_list_background_fragment"
        };
    }

    @Override
    protected ICanisterFragment createActivityCanisterFragment(String tag) {
        switch (tag) {
            case "app_user_content_provider_canister_fragment":
                // Uses the same flag as requestAppContentProvider, so the first load and later
                // reloads send the same request extras.
                Bundle bundle = new Bundle();
                bundle.putBoolean("request_published_list_extra", true);
                return AppUserContentProviderCanisterFragment.getInstance(bundle);

            case "user_stories_canister_fragment":
                return UserStoriesCanisterFragment.getInstance(true);

            case "mtg_object_search_canister_fragment":
                return new SearchCanisterFragment.Builder().build();

            case "user_story_list_background_fragment":
                return new UserStoryListBackgroundTaskFragment();

            default:
                // Unknown tags produce no fragment.
                return null;
        }
    }

    @Override
    public void requestAppContentProvider(boolean clearCache) {
        FragmentManager fm = getSupportFragmentManager();
        AppUserContentProviderCanisterFragment fragment = (AppUserContentProviderCanisterFragment) fm.findFragmentByTag("app_user_content_provider_canister_fragment");

        if (fragment != null) {
            if (clearCache) {
                invalidatePublishedList();
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("request_published_list_extra", true);
            fragment.request(bundle);
        }
    }

    @Override
    public void addAppContentProviderListener(ICanisterListener listener) {
        // A listener is keyed by the fragment tag plus a canister tag string, and the matching
        // remove call must pass the identical pair.
        addCanisterListener("app_user_content_provider_canister_fragment", "AppUserContentProviderCanisterFragment#CANISTER_TAG_APP_USER_CONTENT_PROVIDER", listener);
    }

    @Override
    public void removeAppContentProviderListener(ICanisterListener listener) {
        removeCanisterListener("app_user_content_provider_canister_fragment", "AppUserContentProviderCanisterFragment#CANISTER_TAG_APP_USER_CONTENT_PROVIDER", listener);
    }

    @Override
    public void requestDraftUserStories() {
        // A content provider publisher sync is started through the service before the draft list
        // fragment is asked to reload, with no request parameters.
        UserStoryService.syncContentProviderPublisher(this);

        FragmentManager fm = getSupportFragmentManager();
        UserStoriesCanisterFragment fragment = (UserStoriesCanisterFragment) fm.findFragmentByTag("user_stories_canister_fragment");

        if (fragment != null) {
            fragment.request(null);
        }
    }

    @Override
    public void addDraftUserStoriesListener(ICanisterListener listener) {
        addCanisterListener("user_stories_canister_fragment", "UserStoriesCanisterFragment#CANISTER_TAG_USER_STORIES_LIST", listener);
    }

    @Override
    public void removeDraftUserStoriesListener(ICanisterListener listener) {
        removeCanisterListener("user_stories_canister_fragment", "UserStoriesCanisterFragment#CANISTER_TAG_USER_STORIES_LIST", listener);
    }

    @Override
    public void requestPublishedUserStories(String publisher, boolean invalidate) {
        FragmentManager fm = getSupportFragmentManager();
        SearchCanisterFragment fragment = (SearchCanisterFragment) fm.findFragmentByTag("mtg_object_search_canister_fragment");
        if (fragment == null) {
            return;
        }

        Filter filter = new Filter();

        List<String> typeFilter = new ArrayList<>(1);
        typeFilter.add("tourist_attraction");
        filter.setTypeFilter(typeFilter);

        List<String> languageFilter = new ArrayList<>();
        languageFilter.addAll(Arrays.asList(PreferencesHelper.getInstance(this).getLanguages()));
        languageFilter.add("any");
        filter.setLanguageFilter(languageFilter);

        fragment.setFilter(filter);
        fragment.setPublishers(new String[] {publisher});
        fragment.setSearchLocation(new Location(""));

        if (invalidate) {
            fragment.setOffset(0);
            fragment.resetPaging();
        }

        fragment.request(null);
    }

    @Override
    public void addPublishedUserStoriesListener(ICanisterListener listener) {
        addCanisterListener("mtg_object_search_canister_fragment", "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG", listener);
    }

    @Override
    public void removePublishedUserStoriesListener(ICanisterListener listener) {
        removeCanisterListener("mtg_object_search_canister_fragment", "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG", listener);
    }

    @Override
    public IPager getPublishedUserStoriesPager() {
        FragmentManager fm = getSupportFragmentManager();
        return (IPager) fm.findFragmentByTag("mtg_object_search_canister_fragment");
    }

    @Override
    public void deleteTouristAttraction(String touristAttractionUUID) {
        FragmentManager fm = getSupportFragmentManager();
        UserStoryListBackgroundTaskFragment fragment = (UserStoryListBackgroundTaskFragment) fm.findFragmentByTag("user_story_list_background_fragment");
        if (fragment != null) {
            Bundle bundle = new Bundle();

            Bundle params = new Bundle();
            // The task expects its arguments nested as a bundle under "extra_key_params", with the
            // UUID stored under "uuid".
            params.putString("uuid", touristAttractionUUID);
            bundle.putBundle("extra_key_params", params);

            fragment.execute(this, UserStoryListBackgroundTaskTag.DELETE_TOURIST_ATTRACTION, bundle);
        }
    }

    @Override
    public void requestTouristAttractionPublishedCount() {
        FragmentManager fm = getSupportFragmentManager();
        UserStoryListBackgroundTaskFragment fragment = (UserStoryListBackgroundTaskFragment) fm.findFragmentByTag("user_story_list_background_fragment");
        if (fragment != null) {
            Bundle bundle = new Bundle();
            // This task needs no parameters, so an empty bundle is passed.
            fragment.execute(this, UserStoryListBackgroundTaskTag.PUBLISHED_TOURIST_ATTRACTION_COUNT, bundle);
        }
    }

    @Override
    public void invalidatePublishedList() {
        FragmentManager fm = getSupportFragmentManager();
        SearchCanisterFragment fragment = (SearchCanisterFragment) fm.findFragmentByTag("mtg_object_search_canister_fragment");
        if (fragment != null) {
            fragment.invalidate(null);
        }
    }

    @Override
    public boolean isAppContentProviderLoading() {
        FragmentManager fm = getSupportFragmentManager();
        AppUserContentProviderCanisterFragment fragment = (AppUserContentProviderCanisterFragment) fm.findFragmentByTag("app_user_content_provider_canister_fragment");
        // Reports false when the provider fragment is missing.
        return fragment != null && fragment.isRequestInProgress();
    }

    @Override
    public boolean onBackgroundTaskStopped(UserStoryListBackgroundTaskTag taskTag, Bundle extras) {
        boolean consumed = false;
        for (IUserStoryListBackgroundTaskListener listener : mBackgroundTaskListeners) {
            if (listener.onBackgroundTaskStopped(taskTag, extras) || consumed) {
                consumed = true;
            }
        }

        if (!consumed) {
            FragmentManager fm = getSupportFragmentManager();
            DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("wait_progress_dialog_fragment");
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        return consumed;
    }

    @Override
    public boolean onBackgroundTaskStarted(UserStoryListBackgroundTaskTag taskTag, Bundle extras) {
        boolean consumed = false;
        for (IUserStoryListBackgroundTaskListener listener : mBackgroundTaskListeners) {
            // Every listener is notified, as in onBackgroundTaskStopped. The fallback shows the
            // wait dialog only when no dialog with that tag exists yet, so repeated starts don't
            // stack dialogs.
            if (listener.onBackgroundTaskStarted(taskTag, extras) || consumed) {
                consumed = true;
            }
        }

        if (!consumed) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag("wait_progress_dialog_fragment") == null) {
                WaitProgressDialogFragment.getInstance().show(fm, "wait_progress_dialog_fragment");
            }
        }

        return consumed;
    }

    @Override
    public boolean onBackgroundTaskResult(UserStoryListBackgroundTaskTag taskTag, Bundle extras) {
        boolean consumed = false;
        for (IUserStoryListBackgroundTaskListener listener : mBackgroundTaskListeners) {
            if (listener.onBackgroundTaskResult(taskTag, extras) || consumed) {
                consumed = true;
            }
        }

        if (!consumed) {
            String status = extras.getString("extra_key_status");
            if (status != null) {
                if (status.equals("success")) {
                    requestAppContentProvider(true);
                    consumed = true;

                } else if (status.equals("error")) {
                    Bundle errorBundle = extras.getBundle("extra_key_error");
                    TankerError error = new TankerError(errorBundle);
                    switch (error.getErrorCode()) {
                        // Codes 1, 2 and 6 share the no-connection toast.
                        case 1:
                        case 2:
                        case 6:
                            Toast.makeText(this, R.string.explore_error_no_connection_title, Toast.LENGTH_SHORT).show();
                            break;

                        // Code 9 reloads the provider and then calls
                        // onUserAuthorizationFailed(true).
                        case 9:
                            requestAppContentProvider(true);
                            onUserAuthorizationFailed(true);
                            break;

                        default:
                            Toast.makeText(this, R.string.explore_error_unexpected_error_title, Toast.LENGTH_SHORT).show();
                            consumed = true;
                    }

                    // Every error status counts as handled, whichever branch ran above.
                    consumed = true;
                }
            }
        }

        return consumed;
    }

    @Override
    public void registerUserStoryListBackgroundTaskListener(IUserStoryListBackgroundTaskListener listener) {
        mBackgroundTaskListeners.add(listener);
    }

    @Override
    public void unregisterUserStoryListBackgroundTaskListener(IUserStoryListBackgroundTaskListener listener) {
        mBackgroundTaskListeners.remove(listener);
    }

    /**
     * Single-fragment feature that shows UserStoryListFragment in the activity's main container.
     */
    private class UserStoryListMainFeature extends AUiFeatureOneFragment {

        UserStoryListMainFeature() {
            super(13);
        }

        @Override
        protected String getFragmentTag() {
            return UserStoryListFragment.FRAGMENT_TAG;
        }

        @Override
        protected Fragment createFragment() {
            return UserStoryListFragment.getInstance();
        }

        @Override
        public void onUiFeatureStart() {
            super.onUiFeatureStart();

            // Runs on every feature start after the base start logic, so the published count is
            // requested again each time.
            requestTouristAttractionPublishedCount();
        }

        void showDrafts() {
            // Does nothing when the list fragment has not been loaded yet.
            UserStoryListFragment fragment = (UserStoryListFragment) getLoadedFragment();
            if (fragment != null) {
                fragment.showDrafts();
            }
        }
    }
}
