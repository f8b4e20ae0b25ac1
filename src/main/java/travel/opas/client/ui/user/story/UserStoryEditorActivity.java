/*
 * Hosts the story editor: it either opens an existing story by UUID or creates a new draft, loads
 * that draft through a canister fragment, and lets hosted fragments read, update and publish it.
 * onCreate takes the UUID from the intent or from saved state, and onPostCreate registers with the
 * story client. When UserStoryMainFeature starts, it either creates a story under a fresh UUID or
 * requests the existing draft. A completed create task triggers the draft request, and the
 * canister listener keeps the first returned JSON element as mUserStory. mSelfFinish marks the one
 * finish the activity starts itself, so onPause does not treat it as the user leaving.
 */
package travel.opas.client.ui.user.story;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.model.userstory.IUserStory;
import org.tellevik.framework.model.userstory.json.JsonUserStory;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;

import travel.opas.client.R;
import travel.opas.client.data.userstory.UserStoriesListCanister;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.userstory.IUserStoryClient;
import travel.opas.client.userstory.UserStoryClient;
import travel.opas.client.userstory.service.UserStoryService;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class UserStoryEditorActivity extends AUserStoryActivity implements IUserStoryEditorActivity {

    private static final String LOG_TAG = UserStoryEditorActivity.class.getSimpleName();

    /**
     * Used both as the launch intent extra and as the saved-state key for the current UUID.
     */
    private static final String EXTRA_USER_STORY_UUID = "UserStoryEditorActivity#UUID";
    private static final String EXTRA_EXISTING_OPENED = "UserStoryEditorActivity#EXISTING_OPENED";

    private String mUserStoryUUID;
    private IUserStory mUserStory;
    /**
     * Set only in onNewIntent, just before the activity restarts itself.
     */
    private boolean mSelfFinish;
    private IUserStoryClient mUserStoryClient;
    /**
     * True only when the activity was launched with a UUID; it stays false for a story created
     * here, even after mUserStoryUUID is filled in.
     */
    private boolean mUserStoryExistingOpened;

    public static Intent getLaunchIntent(Context context, String userStoryUUID) {
        Intent intent = new Intent(context, UserStoryEditorActivity.class);
        intent.putExtra(EXTRA_USER_STORY_UUID, userStoryUUID);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mUserStoryUUID = getIntent() != null ? getIntent().getStringExtra(EXTRA_USER_STORY_UUID) : null;
        mUserStoryExistingOpened = mUserStoryUUID != null;

        // Saved state wins over the intent because mUserStoryUUID may have been replaced by a
        // created UUID. For example, launched with no UUID, then story X created and the screen
        // rotated: X is restored, so the feature requests draft X instead of creating a second
        // story.
        if (savedInstanceState != null) {
            mUserStoryUUID = savedInstanceState.getString(EXTRA_USER_STORY_UUID);
            mUserStoryExistingOpened = savedInstanceState.getBoolean(EXTRA_EXISTING_OPENED, false);
        }

        // The UUID is restored before super.onCreate so it is ready for
        // createActivityCanisterFragment.
        super.onCreate(savedInstanceState);
        setupNavigateUp();
        setTitle(R.string.user_story_new_story);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mUserStoryClient = getUserStoryClient();
        // Registered here and removed in onDestroy; create-task results only reach this activity
        // while it is registered.
        mUserStoryClient.addEntityListener(mClientEntityListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        StatisticHelper.sendScreenView(this, R.string.ga_screen_user_stories_editor);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs when the user leaves rather than on a self-restart: it cancels the story's import
        // tasks and opens the list screen without history or animation.
        if (isFinishing() && !mSelfFinish) {
            if (mUserStoryClient != null && !TextUtils.isEmpty(mUserStoryUUID)) {
                mUserStoryClient.cancelImportTasks(mUserStoryUUID);
            }
            startActivity(new Intent(this, UserStoryListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> features) {
        features.add(new UserStoryMainFeature());
    }

    @Override
    protected String[] getActivityCanisterFragmentTags() {
        return new String[]{"user_stories_canister_fragment"};
    }

    @Override
    protected ICanisterFragment createActivityCanisterFragment(String tag) {
        switch (tag) {
            case "user_stories_canister_fragment":
                return UserStoriesCanisterFragment.getInstance(mUserStoryUUID, true);
            default:
                return null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_USER_STORY_UUID, mUserStoryUUID);
        outState.putBoolean(EXTRA_EXISTING_OPENED, mUserStoryExistingOpened);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The menu key's release is consumed, so the hardware menu key has no effect here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String storyUuid = intent.getStringExtra(EXTRA_USER_STORY_UUID);
        // A different UUID, or any UUID while no story is loaded yet, restarts the activity with
        // the new intent; the same UUID is ignored. mSelfFinish is set before finish so onPause
        // skips cancelling imports and opening the list.
        if (storyUuid != null && (mUserStory == null || !storyUuid.equals(mUserStory.getUUID()))) {
            mSelfFinish = true;
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(LOG_TAG, "onDestroy");
        if (mUserStoryClient != null) {
            mUserStoryClient.removeEntityListener(mClientEntityListener);
        }
        // Cleared so later updateUserStory and createUserStory calls return early.
        mUserStoryClient = null;
        super.onDestroy();
    }

    @Override
    public boolean isExistingUserStoryOpened() {
        return mUserStoryExistingOpened;
    }

    @Override
    public IUserStory getUserStory() {
        return mUserStory;
    }

    @Override
    public void updateUserStory(ContentValues contentValues) {
        // Updates are dropped until the draft has loaded; a null or empty ContentValues is also
        // ignored.
        if (mUserStory == null)
            return;
        if (mUserStoryClient == null)
            return;
        if (contentValues != null && contentValues.size() > 0)
            mUserStoryClient.updateUserStory(mUserStory.getUUID(), contentValues);
    }

    @Override
    public void publishUserStory() {
        if (mUserStory != null) {
            // mSelfFinish stays false here, so the finish also runs onPause's cancel-imports and
            // open-list path.
            UserStoryService.publishUserStory(UserStoryEditorActivity.this, mUserStory.getUUID());
            sendUserStorySavedStatistics();
            finish();
        }
    }

    @Override
    protected void onAddCanisterListeners() {
        super.onAddCanisterListeners();
        // These fragment and canister tags must match the ones used in the other listener methods
        // and in createActivityCanisterFragment.
        addCanisterListener("user_stories_canister_fragment", "UserStoriesCanisterFragment#CANISTER_TAG_USER_STORIES_LIST", mCanisterListener);

    }

    @Override
    protected void onRemoveCanisterListeners() {
        super.onRemoveCanisterListeners();
        removeCanisterListener("user_stories_canister_fragment", "UserStoriesCanisterFragment#CANISTER_TAG_USER_STORIES_LIST", mCanisterListener);
    }

    @Override
    public void addUserStoryCanisterListener(ICanisterListener canisterListener) {
        addCanisterListener("user_stories_canister_fragment", "UserStoriesCanisterFragment#CANISTER_TAG_USER_STORIES_LIST", canisterListener);
    }

    @Override
    public void removeUserStoryCanisterListener(ICanisterListener canisterListener) {
        removeCanisterListener("user_stories_canister_fragment", "UserStoriesCanisterFragment#CANISTER_TAG_USER_STORIES_LIST", canisterListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The statistics event is sent after super.onBackPressed has started finishing.
        sendUserStorySavedStatistics();
    }

    @Override
    public void onNotInitializedStory() {
        // A replacement is created only for a story this activity created itself: none loaded, not
        // finishing or restarting, a UUID present, and not opened as an existing story. The new
        // UUID replaces the old one.
        if (mUserStory == null && !isFinishing() && !mSelfFinish && !TextUtils.isEmpty(mUserStoryUUID) && !mUserStoryExistingOpened) {
            Log.e(LOG_TAG, "onNotInitializedStory:create story");
            mUserStoryUUID = createUserStory();
        }
    }

    private String createUserStory() {
        if (mUserStoryClient == null)
            return null;
        // The UUID is generated locally and returned at once; the create task runs asynchronously
        // and reports back through onUserStoryCreateTaskStateChanged.
        String newStoryUUID = UUID.randomUUID().toString();
        // English is used when no preferred language is set
        String language = "en";
        // Only the first preferred language is used; for example, {"de", "en"} gives "de", while a
        // null or empty array keeps the default.
        String[] languages = PreferencesHelper.getInstance(this).getLanguages();
        if (languages != null && languages.length > 0) {
            language = languages[0];
        }
        mUserStoryClient.createUserStory(newStoryUUID, null, language);
        return newStoryUUID;
    }

    private void requestDraftUserStory(String userStoryUUID) {
        UserStoriesCanisterFragment fragment = (UserStoriesCanisterFragment) getSupportFragmentManager().findFragmentByTag("user_stories_canister_fragment");
        // If the canister fragment is not attached yet, nothing is requested.
        if (fragment != null) {
            // The UUID is set on the fragment before request, so the canister loads this story.
            fragment.setUserStoryUUID(userStoryUUID);
            fragment.request(null);
        }
    }

    private SimpleCanisterListener mCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle args) {
            super.onCanisterUpdated(canister, token, args);
            UserStoriesListCanister userStoriesListCanister = (UserStoriesListCanister) canister;
            if (userStoriesListCanister.hasData()) {
                // Only the first element is taken. No data, or an empty result, sets mUserStory to
                // null, so getUserStory returns null until the next update.
                Iterator i = userStoriesListCanister.getData().getIterator(JsonElement.class);
                if (i.hasNext()) {
                    mUserStory = new JsonUserStory((JsonElement) i.next());
                } else {
                    mUserStory = null;
                }
            } else {
                mUserStory = null;
            }
        }
    };

    private UserStoryClient.IUserStoryClientEntityListener mClientEntityListener = new UserStoryClient.IUserStoryClientEntityListener() {
        @Override
        public void onUserStoryCreateTaskStateChanged(UserStoryService.UserStoryServiceTaskState state, String storyUUID) {
            // Events are handled only when both UUIDs are non-empty and equal, so tasks for other
            // stories are ignored.
            if (!TextUtils.isEmpty(mUserStoryUUID) && !TextUtils.isEmpty(storyUUID) && mUserStoryUUID.equals(storyUUID)) {
                switch (state) {
                    case COMPLETED: {
                        // Only after the create task completes is the draft requested, so the
                        // canister does not query a story that does not exist yet.
                        requestDraftUserStory(storyUUID);
                    }
                    break;
                    case ERROR: {
                        Toast.makeText(UserStoryEditorActivity.this, R.string.user_story_create_unknown_error, Toast.LENGTH_SHORT).show();
                        // This finish is not a self-finish, so onPause also cancels imports and
                        // opens the list.
                        finish();
                    }
                    break;
                    default:
                        break;
                }
            }
        }

        // Update, delete and image-order task events are ignored by the editor.
        @Override
        public void onUserStoryUpdateTaskStateChanged(UserStoryService.UserStoryServiceTaskState state, String storyUUID) {

        }

        @Override
        public void onUserStoryDeleteTaskStateChanged(UserStoryService.UserStoryServiceTaskState state, String storyUUID) {

        }

        @Override
        public void onUserStoryUpdateImageOrderTaskStateChanged(UserStoryService.UserStoryServiceTaskState state, String storyUUID) {

        }
    };

    private void sendUserStorySavedStatistics() {
        IUiFeature iUiFeature = getCurrentFeature();
        // Statistics are sent only while the main feature is the current one.
        if (iUiFeature != null && iUiFeature instanceof UserStoryMainFeature) {
            ((UserStoryMainFeature) iUiFeature).sendUserStorySavedStatisticsEvent();
        }
    }

    private class UserStoryMainFeature extends AUiFeatureOneFragment {

        /**
         * This is the only tag used, so createFragment always returns a UserStoryCreateFragment.
         */
        private String mFragmentTag = "user_story_create_fragment_tag";

        UserStoryMainFeature() {
            super(13);
        }

        @Override
        protected String getFragmentTag() {
            return mFragmentTag;
        }

        @Override
        protected Fragment createFragment() {
            switch (mFragmentTag) {
                case "user_story_create_fragment_tag":
                    return UserStoryCreateFragment.getInstance();
                default:
                    return null;
            }
        }

        @Override
        public void onUiFeatureStart() {
            super.onUiFeatureStart();
            // An empty UUID means a new story: it is created and its UUID remembered. Any other
            // UUID is requested as an existing draft.
            if (TextUtils.isEmpty(mUserStoryUUID)) {
                Log.i(LOG_TAG, "onUiFeatureStart: Create story");
                mUserStoryUUID = createUserStory();
            } else {
                Log.i(LOG_TAG, "onUiFeatureStart: Request a draft story");
                requestDraftUserStory(mUserStoryUUID);
            }
        }

        void sendUserStorySavedStatisticsEvent() {
            Fragment fragment = getLoadedFragment();
            if (fragment != null && fragment instanceof IUserStoryCreateFragment) {
                IUserStoryCreateFragment userStoryCreateFragment = (IUserStoryCreateFragment) fragment;
                // The event records whether the create fragment has recorded "image_order" and
                // "language" changes.
                StatisticHelper.onUserStorySaved(userStoryCreateFragment.containsChange("image_order"), userStoryCreateFragment.containsChange("language"));
            }
        }
    }

}
