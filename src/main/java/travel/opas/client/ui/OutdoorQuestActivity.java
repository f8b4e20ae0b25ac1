/*
 * Shows an outdoor quest in two stages run by the UI feature manager. A loading feature with id 14
 * shows progress until the playback client connects and the quest's child objects load, or shows
 * an error screen whose retry repeats the step that failed. A main feature with id 13 then shows
 * either a details fragment or a playback fragment, chosen from the playback state and switched by
 * startQuest and stopQuest. The activity keeps the connected client in mPlaybackClient and queues
 * listeners that wait for it. The mInstanceSaved flag stops fragment swaps between
 * onSaveInstanceState and the next onStart or onResume.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMap;
import org.tellevik.core2.v1_2.IQuestSegment;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.location.LocationProviderRequest;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.appindexing.AppIndexingClient;
import travel.opas.client.data.location.LocationCanisterFragment;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.playback.quest.outdoor.OutdoorQuestPlaybackClient;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.statistic.fabric.CrashlyticsKeys;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.base.fragment.ProgressFragment;
import travel.opas.client.ui.bookmarks.BookmarksAuthResultFragment;
import travel.opas.client.ui.bookmarks.BookmarksCanisterFragment;
import travel.opas.client.ui.error.MTGObjectErrorFragment;
import travel.opas.client.ui.feature.DefaultProgressFragmentCreator;
import travel.opas.client.ui.feature.setup.UiSetupFeaturesListFiller;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.ui.quest.outdoor.AOutdoorQuestFragment;
import travel.opas.client.ui.quest.outdoor.IOutdoorQuestActivity;
import travel.opas.client.ui.quest.outdoor.OutdoorQuestDetailsFragment;
import travel.opas.client.ui.quest.outdoor.OutdoorQuestPlaybackClientFragment;
import travel.opas.client.ui.quest.outdoor.OutdoorQuestPlaybackFragment;
import travel.opas.client.ui.review.ReviewsCanisterFragment;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Implements IOutdoorQuestActivity, which the quest fragments use to start and stop the quest,
 * reach the playback binder and register listeners on the bookmarks and reviews canisters.
 */
public class OutdoorQuestActivity extends ABaseUiFeatureFragmentActivity implements IOutdoorQuestActivity {
    private static final String LOG_TAG = OutdoorQuestActivity.class.getSimpleName();
    /**
     * Created in onCreate, connected in onStart and disconnected in onStop.
     */
    private AppIndexingClient mAppIndexingClient;
    /**
     * mInternalView decides whether leaving the loading screen opens MainActivity first, and
     * restartWithLanguage carries it over. mInstanceSaved is set in onSaveInstanceState and
     * cleared in onStart and onResume; UI swaps and error screens are skipped while it is true.
     */
    private boolean mInternalView, mInstanceSaved;
    private OutdoorQuestPlaybackClient mPlaybackClient;
    /**
     * Listeners registered before the client connects, run once and then cleared; iterating a
     * CopyOnWriteArrayList works on a snapshot, so listeners added during the loop do not disturb
     * it.
     */
    private CopyOnWriteArrayList<IPlaybackConnectionListener> mPlaybackConnectionListeners = new CopyOnWriteArrayList<IPlaybackConnectionListener>();
    /**
     * Set by the loading feature once a non-limited quest object is known, and passed to the
     * indexing client again on each onStart and onStop.
     */
    private AppIndexingClient.IndexedObject mIndexedObject;

    /**
     * Same as the three-argument form with internalView true.
     */
    public static Intent getLaunchIntent(Context context, String contentUri) {
        return getLaunchIntent(context, contentUri, true);
    }

    /**
     * The content URI extra written here is read back by onCreate, the canister fragments and the
     * main feature's fragments, so every launch path must set it.
     */
    public static Intent getLaunchIntent(Context context, String contentUri, boolean internalView) {
        Intent in = new Intent(context, OutdoorQuestActivity.class);
        in.putExtra("travel.opas.client.extra.EXTRA_CONTENT_URI", contentUri);
        in.putExtra("extra_internal_view", internalView);
        return in;
    }

    /**
     * Used to open the quest with a pin preselected: the view is always internal, and
     * selectedTaUuid is read later by processLaunchPinSelect.
     */
    public static Intent getLaunchIntent(Context context, String contentUri, String action, String actionSuffix, String selectedTaUuid) {
        Intent in = new Intent(context, OutdoorQuestActivity.class);
        // The action may carry a "." suffix, for example "x.y" for action "x" and suffix
        // "y". For that reason processLaunchPinSelect matches with startsWith rather than equals.
        in.setAction(action + (actionSuffix != null ? "." + actionSuffix : ""));
        in.putExtra("travel.opas.client.extra.EXTRA_CONTENT_URI", contentUri);
        in.putExtra("extra_internal_view", true);
        in.putExtra("extra_selected_uuid", selectedTaUuid);
        return in;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which connects it.
        mAppIndexingClient = new AppIndexingClient(this);
        final Intent intent = getIntent();
        // Without an intent or the extra the launch counts as internal.
        mInternalView = intent == null || intent.getBooleanExtra("extra_internal_view", true);
        // Models are initialized before the content URI is parsed below.
        Models.mInstance.ensureInitialized();
        String mtgObjectUri = getIntent().getStringExtra("travel.opas.client.extra.EXTRA_CONTENT_URI");
        // Only when the URI extra is present, the object's UUID (the first element of the
        // extracted pair) is recorded as a crash report key.
        if (mtgObjectUri != null) {
            CrashlyticsKeys.setLastOpenedMtgObjectUuid(UrisModel1_2.extractMtgObjectUuidAndContentLanguage(Uri.parse(mtgObjectUri)).first);
        }
    }

    @Override
    protected UiFeatureManager createUiManager(List<IUiFeature> bindedFeatures) {
        // Feature fragments are placed into R.id.fragment_content of the quest layout.
        return new UiFeatureManager(this, bindedFeatures, R.layout.activity_outdoor_quest, R.id.fragment_content);
    }

    @Override
    protected void onUiFeatureManagerCreated(UiFeatureManager uiManager) {
        super.onUiFeatureManagerCreated(uiManager);
        // The manager's default progress screen is told there is no action bar; the loading
        // fragment below draws its own toolbar instead.
        uiManager.setCustomDefaultProgressFragmentCreator(new DefaultProgressFragmentCreator() {
            @Override
            public boolean isActionBarDisplayed() {
                return false;
            }
        });
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> bindedFeatures) {
        // Features are added in order: background initialization, then the loading feature, then
        // the main feature. getObtainQuestObjectFeature only finds the loading feature while it is
        // the current one.
        UiSetupFeaturesListFiller.addBackgroundInitialization(bindedFeatures, false);
        bindedFeatures.add(new ObtainQuestObjectFeature());
        bindedFeatures.add(new OutdoorQuestActivityMainFeature());
    }

    @Override
    protected String[] getCanisterFragmentTags() {
        // Each tag here must have a matching branch in createCanisterFragment, or that canister is
        // created as null.
        return new String[]{OutdoorQuestPlaybackClientFragment.FRAGMENT_TAG, "LocationCanisterFragment",
                "reviews_canister_fragment", "BookmarksAuthResultFragment",
                "bookmarks_canister_fragment"
        };
    }

    @Override
    protected ICanisterFragment createCanisterFragment(String tag) {
        if (OutdoorQuestPlaybackClientFragment.FRAGMENT_TAG.equals(tag)) {
            // The playback client fragment is built from the same content URI the activity was
            // launched with.
            return OutdoorQuestPlaybackClientFragment.getInstance(Uri.parse(getIntent().getStringExtra("travel.opas.client.extra.EXTRA_CONTENT_URI")));
        } else if ("LocationCanisterFragment".equals(tag)) {
            return LocationCanisterFragment.getInstance(new LocationProviderRequest(1, 5000L, 0L, 0.0F, 1));
        } else if ("reviews_canister_fragment".equals(tag)) {
            return ReviewsCanisterFragment.getInstance(getIntent().getExtras().getString("travel.opas.client.extra.EXTRA_CONTENT_URI"), true);
        } else if ("BookmarksAuthResultFragment".equals(tag)) {
            return new BookmarksAuthResultFragment();
        } else if ("bookmarks_canister_fragment".equals(tag)) {
            return BookmarksCanisterFragment.getInstance(getIntent().getStringExtra("travel.opas.client.extra.EXTRA_CONTENT_URI"));
        }
        // Any tag without a branch gets no canister.
        return null;
    }

    @Override
    public void onBackPressed() {
        // Records the Back navigation before the default handling runs.
        StatisticHelper.onNavigation(this, "Back");
        super.onBackPressed();
    }

    @Override
    public void startQuest() {
        if (mPlaybackClient != null) {
            if (mPlaybackClient.getPlaybackBinder().getState() == PlaybackState.PLAYING) {
                throw new IllegalStateException("The quest is already started!");
            }
            ((OutdoorQuestActivityMainFeature) findFeature(13)).showQuestPlayback();
            mPlaybackClient.play(null);
        }
    }

    @Override
    public void stopQuest() {
        if (mPlaybackClient != null) {
            if (mPlaybackClient.getPlaybackBinder().getState() == PlaybackState.PLAYING) {
                mPlaybackClient.stop();
            }
            ((OutdoorQuestActivityMainFeature) findFeature(13)).showQuestDetails();
        }
    }

    @Override
    public IQuestSegment getActiveSegment() {
        // Null until onPlaybackClientConnected has run, and again after onDestroy.
        return mPlaybackClient != null ? mPlaybackClient.getPlaybackBinder().getActiveSegment() : null;
    }

    @Override
    public IOutdoorQuestBinder getPlaybackBinder() {
        return mPlaybackClient != null ? mPlaybackClient.getPlaybackBinder() : null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if ("show_stop_confirmation".equals(
                intent != null ? intent.getAction() : null)) {
            ((OutdoorQuestActivityMainFeature) findFeature(
                    13)).showStopConfirmationDialog();
        }
        processLaunchPinSelect();
    }

    @Override
    protected void onStart() {
        // Clearing the flag here re-enables fragment swaps once the activity is visible again.
        mInstanceSaved = false;
        // Connect the client.
        mAppIndexingClient.connect();
        // After reconnecting, the indexing client is told again about the object indexed before
        // the stop.
        if (mIndexedObject != null) {
            mAppIndexingClient.onStartWatching(mIndexedObject);
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        mInstanceSaved = false;
        super.onResume();
    }

    @Override
    protected void onStop() {
        // The indexed object is passed to the client before it is disconnected, the reverse of the
        // order in onStart.
        if (mIndexedObject != null) {
            mAppIndexingClient.onStartWatching(mIndexedObject);
        }
        mAppIndexingClient.disconnect();
        super.onStop();
    }

    @Override
    public void restartActivity() {
        Log.i(LOG_TAG, "Restarting the activity");
        // Destroy the playback client so that data can be reloaded.
        final OutdoorQuestPlaybackClientFragment fragment = (OutdoorQuestPlaybackClientFragment) getSupportFragmentManager().findFragmentByTag(OutdoorQuestPlaybackClientFragment.FRAGMENT_TAG);
        if (fragment != null) {
            fragment.destroyClient();
        }
        finish();
        startActivity(getIntent());
    }

    @Override
    public void restartWithLanguage(String language) {
        // Start the new activity with a new language uri
        Uri mtgObjectUri = Uri.parse(getIntent().getStringExtra("travel.opas.client.extra.EXTRA_CONTENT_URI"));
        Pair<String, String> objectIdAndLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(mtgObjectUri);
        // Check for the same language and ignore the restart.
        if (objectIdAndLanguage.second.equals(language)) {
            Log.v(LOG_TAG, "Restart requested with the same language %s, ignoring", language);
            return;
        }
        Uri replaceLanguageUri = UrisModel1_2.getContentUri(mtgObjectUri.getScheme(), mtgObjectUri.getAuthority(), objectIdAndLanguage.first, language);
        Intent in = getLaunchIntent(this, replaceLanguageUri.toString(), mInternalView);
        finish();
        startActivity(in);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Set before super so that callbacks arriving after this point skip fragment transactions;
        // committing them after state is saved throws IllegalStateException.
        mInstanceSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Queued listeners and the client reference are dropped, so no callback reaches a
        // destroyed activity through them.
        super.onDestroy();
        if (!mPlaybackConnectionListeners.isEmpty()) {
            mPlaybackConnectionListeners.clear();
        }
        mPlaybackClient = null;
    }

    @Override
    public void onPlaybackClientConnected(OutdoorQuestPlaybackClient client) {
        mPlaybackClient = client;
        final boolean ready = client.getPlaybackBinder().isChildrenLoaded();
        if (ready) {
            for (IPlaybackConnectionListener listener : mPlaybackConnectionListeners) {
                listener.onPlaybackConnected();
            }
            mPlaybackConnectionListeners.clear();
        }
        onPlaybackCreated(ready);
    }

    @Override
    public void onPlaybackCreationError(PlaybackError error) {
        final ObtainQuestObjectFeature obtainQuestObjectFeature = getObtainQuestObjectFeature();
        if (obtainQuestObjectFeature != null) {
            obtainQuestObjectFeature.onPlaybackCreationError(error);
        }
    }

    @Override
    public IMTGObject getQuestObject() {
        // Null until a client is connected and bound.
        return mPlaybackClient != null && mPlaybackClient.isBound() ? mPlaybackClient.getPlaybackBinder().getMtgObject() : null;
    }

    /**
     * While loading is unfinished, the loading feature starts the child load. Otherwise a client
     * that connects without loaded children restarts the activity. Example: main feature current
     * and ready false goes to restartActivity; main feature current and ready true does nothing.
     */
    private void onPlaybackCreated(boolean ready) {
        final ObtainQuestObjectFeature obtainQuestObjectFeature = getObtainQuestObjectFeature();
        if (obtainQuestObjectFeature != null && !obtainQuestObjectFeature.isComplete()) {
            obtainQuestObjectFeature.onPlaybackCreated();
        } else if (!ready) {
            restartActivity();
        }
    }

    @Override
    public void addBookmarkCanisterListener(ICanisterListener listener) {
        addCanisterListener("bookmarks_canister_fragment",
                BookmarksCanisterFragment.CANISTER_TAG_BOOKMARKS_LIST, listener);
    }

    @Override
    public void removeBookmarkCanisterListener(ICanisterListener listener) {
        removeCanisterListener("bookmarks_canister_fragment",
                BookmarksCanisterFragment.CANISTER_TAG_BOOKMARKS_LIST, listener);
    }

    @Override
    public void addMyReviewCanisterListener(ICanisterListener listener) {
        addCanisterListener("reviews_canister_fragment",
                ReviewsCanisterFragment.CANISTER_TAG_MY_REVIEW, listener);
    }

    @Override
    public void removeMyReviewCanisterListener(ICanisterListener listener) {
        removeCanisterListener("reviews_canister_fragment",
                ReviewsCanisterFragment.CANISTER_TAG_MY_REVIEW, listener);
    }

    @Override
    public boolean isInternalLaunch() {
        return mInternalView;
    }

    @Override
    public void processLaunchPinSelect() {
        if (getPlaybackBinder() == null) {
            return;
        }
        Intent i = getIntent();
        String action = i.getAction();
        if (action != null && action.startsWith("outdoor_quest_playback_view_selected_pin")) {
            String selectedUuid = i.getStringExtra("extra_selected_uuid");
            if (!TextUtils.isEmpty(selectedUuid)) {
                ((OutdoorQuestActivityMainFeature) findFeature(13)).showSelectedPin(selectedUuid);
            }
        }
    }

    @Override
    public IAuthResultListener getAuthResultsListener() {
        return (BookmarksAuthResultFragment) getSupportFragmentManager().findFragmentByTag("BookmarksAuthResultFragment");
    }

    @Override
    public void addPlaybackConnectionOneTimeListener(IPlaybackConnectionListener listener) {
        if (mPlaybackClient != null) {
            listener.onPlaybackConnected();
            return;
        }

        if (!mPlaybackConnectionListeners.contains(listener)) {
            mPlaybackConnectionListeners.add(listener);
        }
    }

    /**
     * Null whenever any other feature, such as the main one, is current.
     */
    private ObtainQuestObjectFeature getObtainQuestObjectFeature() {
        final IUiFeature uiFeature = getCurrentFeature();
        return uiFeature instanceof ObtainQuestObjectFeature ? (ObtainQuestObjectFeature) uiFeature : null;
    }

    /**
     * Loading stage: shows ObtainQuestObjectFragment, starts the child load once playback exists,
     * and completes when the children are loaded. It records which step failed so that a retry
     * repeats that step.
     */
    private class ObtainQuestObjectFeature
            extends AUiFeatureOneFragment
            implements IPlaybackGroupBinder.IGroupPlaybackChildrenLoadListener, MTGObjectErrorFragment.IMTGObjectErrorFragmentListener {
        /**
         * Saved only while the feature is incomplete, so a recreated loading screen still knows
         * what to retry.
         */
        private final String SAVED_STATE_ERROR_SOURCE = ObtainQuestObjectFeature.class.getSimpleName() + "#SAVED_STATE_ERROR_SOURCE";
        private final int ERROR_SOURCE_NONE = -1, ERROR_SOURCE_PLAYBACK = 0, ERROR_SOURCE_CHILDREN = 1;

        private int mErrorSource = ERROR_SOURCE_NONE;

        @Override
        protected String getFragmentTag() {
            return ObtainQuestObjectFragment.FRAGMENT_TAG;
        }

        @Override
        protected Fragment createFragment() {
            return new ObtainQuestObjectFragment();
        }

        ObtainQuestObjectFeature() {
            // Feature id 14; the main feature uses 13.
            super(14, false);
        }

        @Override
        public void onUiFeatureCreate(UiFeatureManager manager, Bundle savedInstanceState) {
            super.onUiFeatureCreate(manager, savedInstanceState);
            // A restored error source lets onRefresh retry the right step after recreation.
            if (savedInstanceState != null) {
                mErrorSource = savedInstanceState.getInt(SAVED_STATE_ERROR_SOURCE, ERROR_SOURCE_NONE);
            }
        }

        @Override
        public void onUiFeatureStart() {
            super.onUiFeatureStart();
            // Request quest object data if required.
            IPlaybackGroupBinder binder = getPlaybackBinder();
            if (binder != null && !binder.isChildrenLoading()) {
                if (!binder.isChildrenLoaded()) {
                    binder.loadChildrenObject(this, false);
                } else {
                    // Call onSuccessComplete if the children are already loaded.
                    notifyOnSuccessComplete();
                }
            }
        }

        @Override
        public void notifyOnSuccessComplete() {
            // Do not remove the Ui if the instance state has been saved.
            if (!mInstanceSaved) {
                removeUi();
            }
            // The UI removal above happens first; super then reports completion.
            super.notifyOnSuccessComplete();
        }

        @Override
        public boolean onUiFeatureBackPressed() {
            notifyToFinish();
            return true;
        }

        @Override
        public void onUiFeatureSaveInstanceState(Bundle outState) {
            super.onUiFeatureSaveInstanceState(outState);
            // Once complete there is nothing to retry, so no error source is stored.
            if (!isComplete()) {
                outState.putInt(SAVED_STATE_ERROR_SOURCE, mErrorSource);
            }
        }

        @Override
        public void onRefresh() {
            switch (mErrorSource) {
                case ERROR_SOURCE_NONE:
                default:
                    Log.w(LOG_TAG, "Got refresh when no error source is set");
                    break;
                case ERROR_SOURCE_PLAYBACK:
                    // Re-create playback.
                    final OutdoorQuestPlaybackClientFragment fragment = (OutdoorQuestPlaybackClientFragment) getSupportFragmentManager().findFragmentByTag(OutdoorQuestPlaybackClientFragment.FRAGMENT_TAG);
                    fragment.createPlayback();
                    break;
                case ERROR_SOURCE_CHILDREN:
                    // Retry child loading.
                    IPlaybackGroupBinder binder = getPlaybackBinder();
                    if (binder != null) {
                        binder.loadChildrenObject(this, false);
                    }
                    break;
            }
            // Show progress.
            final ObtainQuestObjectFragment fragment = (ObtainQuestObjectFragment) getLoadedFragment();
            fragment.showProgress();
        }

        @Override
        public boolean onUiFeatureHomeButtonPressed() {
            notifyToFinish();
            return true;
        }


        @Override
        public void onPlaybackChildrenLoadingProgress(IPlaybackGroupBinder binder, int progress) {
            // No-op
        }

        @Override
        public void onPlaybackChildrenLoadingComplete(IPlaybackGroupBinder binder) {
            Log.d(LOG_TAG, "onPlaybackChildrenLoadingComplete");
            mErrorSource = ERROR_SOURCE_NONE;
            notifyOnSuccessCompletePostponed();
        }

        @Override
        public void onPlaybackChildrenLoadingError(final IPlaybackGroupBinder binder, final PlaybackError error) {
            Log.e(LOG_TAG, "onPlaybackChildrenLoadingError");
            // Show the error fragment.
            if (!mInstanceSaved) {
                mErrorSource = ERROR_SOURCE_CHILDREN;
                showErrorFragment(error);
            }
        }

        /**
         * Called once the client has connected. A non-limited quest object is registered for
         * indexing before the child load starts with this feature as listener.
         */
        public void onPlaybackCreated() {
            final IOutdoorQuestBinder binder = getPlaybackBinder();
            if (binder != null) {
                IMTGObject mtgObject = binder.getMtgObject();
                if (mtgObject != null && !mtgObject.isLimited()) {
                    mIndexedObject = mAppIndexingClient.onStartWatching(mtgObject);
                }
                binder.loadChildrenObject(this, false);
            }
        }

        /**
         * Same guard as the child error: nothing is recorded or shown while state is saved.
         */
        public void onPlaybackCreationError(PlaybackError error) {
            Log.e(LOG_TAG, "Playback creation error happened, error=%s", error);
            if (!mInstanceSaved) {
                mErrorSource = ERROR_SOURCE_PLAYBACK;
                showErrorFragment(error);
            }
        }

        private void showErrorFragment(PlaybackError error) {
            // Puts the error screen into the loading fragment's error area.
            ObtainQuestObjectFragment fragment = (ObtainQuestObjectFragment) getLoadedFragment();
            fragment.showErrorFragment(getErrorFragment(error));
        }

        /**
         * Maps playback error codes to error-screen codes: 1 stays 1, 2 becomes 3, and any other
         * code becomes 2. Example: mErrorCode 7 shows screen code 2.
         */
        private Fragment getErrorFragment(PlaybackError error) {
            int errorCode = 2;
            if (error.mErrorCode == 1) {
                errorCode = 1;
            } else if (error.mErrorCode == 2) {
                errorCode = 3;
            }
            return MTGObjectErrorFragment.getInstance(errorCode);
        }
    }

    /**
     * Main stage with id 13, the id used by findFeature elsewhere in the activity. mFragmentTag
     * selects the details or playback fragment and starts on details.
     */
    private class OutdoorQuestActivityMainFeature extends AUiFeatureOneFragment {
        private String mFragmentTag = OutdoorQuestDetailsFragment.FRAGMENT_TAG;

        OutdoorQuestActivityMainFeature() {
            super(13, false);
        }

        @Override
        public void onUiFeatureCreate(UiFeatureManager manager, Bundle savedInstanceState) {
            super.onUiFeatureCreate(manager, savedInstanceState);
            if (savedInstanceState != null) {
                mFragmentTag = savedInstanceState.getString("fragment_tag_extra", OutdoorQuestDetailsFragment.FRAGMENT_TAG);
            } else if (mPlaybackClient != null && mPlaybackClient.isBound()) {
                if (mPlaybackClient.getPlaybackBinder().getState() == PlaybackState.PLAYING) {
                    mFragmentTag = OutdoorQuestPlaybackFragment.FRAGMENT_TAG;
                } else {
                    mFragmentTag = OutdoorQuestDetailsFragment.FRAGMENT_TAG;
                }
            }
        }

        @Override
        public void onUiFeatureSaveInstanceState(Bundle outState) {
            super.onUiFeatureSaveInstanceState(outState);
            // Stored so a recreated activity rebuilds the same fragment.
            outState.putString("fragment_tag_extra", mFragmentTag);
        }

        @Override
        protected String getFragmentTag() {
            return mFragmentTag;
        }

        @Override
        protected Fragment createFragment() {
            if (OutdoorQuestDetailsFragment.FRAGMENT_TAG.equals(mFragmentTag)) {
                return OutdoorQuestDetailsFragment.getInstance(getIntent().getStringExtra("travel.opas.client.extra.EXTRA_CONTENT_URI"));
            } else if (OutdoorQuestPlaybackFragment.FRAGMENT_TAG.equals(mFragmentTag)) {
                IMap map = getPlaybackBinder().getMtgObject().getMap();
                String mapUri = null;
                if (map != null && map.isOfflineAvailable()) {
                    mapUri = map.getUri();
                }
                boolean mockLocations = PreferencesHelper.getInstance(OutdoorQuestActivity.this).isMockLocationsEnabled();
                return OutdoorQuestPlaybackFragment.getInstance(getIntent().getStringExtra("travel.opas.client.extra.EXTRA_CONTENT_URI"), mockLocations, mapUri);
            } else {
                throw new IllegalArgumentException("Unknown fragment tag");
            }
        }

        @Override
        public void onUiFeatureStart() {
            super.onUiFeatureStart();
            if (mPlaybackClient != null) {
                syncUiWithPlaybackState();
            } else {
                addPlaybackConnectionOneTimeListener(new IPlaybackConnectionListener() {
                    @Override
                    public void onPlaybackConnected() {
                        syncUiWithPlaybackState();
                    }
                });
            }
        }

        @Override
        public boolean onUiFeatureBackPressed() {
            FragmentManager fm = mUiFeatureManager.getActivity().getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag(getFragmentTag());
            if (f != null && f instanceof AOutdoorQuestFragment) {
                // Let the current fragment handle the back button.
                if (((AOutdoorQuestFragment) f).onBackPressed()) {
                    return true;
                }
            }

            return super.onUiFeatureBackPressed();
        }

        void showQuestDetails() {
            // Skipped when details already show or state is saved; the tag is changed before
            // resetFragment so the rebuilt fragment is the details one.
            if (!mFragmentTag.equals(OutdoorQuestDetailsFragment.FRAGMENT_TAG)
                    && !mInstanceSaved) {
                mFragmentTag = OutdoorQuestDetailsFragment.FRAGMENT_TAG;
                resetFragment();
            }
        }

        void showQuestPlayback() {
            // Same guards as showQuestDetails, switching to the playback fragment.
            if (!mFragmentTag.equals(OutdoorQuestPlaybackFragment.FRAGMENT_TAG)
                    && !mInstanceSaved) {
                mFragmentTag = OutdoorQuestPlaybackFragment.FRAGMENT_TAG;
                resetFragment();
            }
        }

        void showStopConfirmationDialog() {
            // Only acts while the playback fragment is the one shown.
            if (mFragmentTag.equals(OutdoorQuestPlaybackFragment.FRAGMENT_TAG)) {
                ((OutdoorQuestPlaybackFragment) getLoadedFragment()).showStopQuestConfirmationDialogOrQuit();
            }
        }

        void showSelectedPin(String selectedUuid) {
            // Selecting a pin only makes sense on the playback map, so other fragments ignore it.
            if (OutdoorQuestPlaybackFragment.FRAGMENT_TAG.equals(mFragmentTag)) {
                ((OutdoorQuestPlaybackFragment) getLoadedFragment()).onTaSelected(selectedUuid, true);
            }
        }

        /**
         * Skipped while state is saved or when the binder reports the quest complete. Example:
         * binder PLAYING while details show changes the tag to playback and rebuilds; an unchanged
         * tag leaves the current fragment in place.
         */
        private void syncUiWithPlaybackState() {
            // Check if instance was saved. Ignore state if saved.
            if (mInstanceSaved) return;
            final String oldFragmentTag = mFragmentTag;
            IOutdoorQuestBinder binder = mPlaybackClient.getPlaybackBinder();
            if (binder != null && !binder.isComplete()) {
                if (binder.getState() == PlaybackState.PLAYING) {
                    mFragmentTag = OutdoorQuestPlaybackFragment.FRAGMENT_TAG;
                } else {
                    mFragmentTag = OutdoorQuestDetailsFragment.FRAGMENT_TAG;
                }
                if (!StringUtils.equals(oldFragmentTag, mFragmentTag)) {
                    resetFragment();
                }
            }
        }
    }

    /**
     * Loading screen: a progress view with its own toolbar, plus a child error fragment shown on
     * failure. Public and static with a public no-argument constructor, so the framework can
     * re-create it after a configuration change.
     */
    public static class ObtainQuestObjectFragment
            extends ProgressFragment
            implements MTGObjectErrorFragment.IMTGObjectErrorFragmentListener {
        private static final String FRAGMENT_TAG = ObtainQuestObjectFragment.class.getSimpleName(),
                SAVED_STATE_CONTENT_SHOWN = ObtainQuestObjectFragment.class.getSimpleName() + "#SAVED_STATE_CONTENT_SHOWN",
                SAVED_STATE_CONTENT_ERROR = ObtainQuestObjectFragment.class.getSimpleName() + "#SAVED_STATE_CONTENT_ERROR";

        public ObtainQuestObjectFragment() {
        }

        @Override
        public void onRefresh() {
            // Delegates the retry to the loading feature, and ignores it if that feature is no
            // longer current.
            ObtainQuestObjectFeature feature = ((OutdoorQuestActivity) getActivity()).getObtainQuestObjectFeature();
            if (feature != null) {
                feature.onRefresh();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_obtain_quest_object, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // An empty view serves as content, since only progress or the error fragment is ever
            // shown.
            setContentView(new View(getActivity()));
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.obtain_quest_toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setTitle(R.string.quest);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For an external launch, MainActivity is opened in a new task before
                    // finishing, so leaving the quest lands in the app rather than closing it.
                    if (!((IOutdoorQuestActivity) getActivity()).isInternalLaunch()) {
                        Intent in = new Intent(getActivity(), MainActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(in);
                    }
                    getActivity().finish();
                }
            });
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            // Restores the error and shown state saved below; a fresh fragment starts on progress.
            if (savedInstanceState != null) {
                boolean isError = savedInstanceState.getBoolean(SAVED_STATE_CONTENT_ERROR, false);
                boolean isContentShown = savedInstanceState.getBoolean(SAVED_STATE_CONTENT_SHOWN, false);
                setContentEmpty(false, isError);
                setContentShown(isContentShown);
            } else {
                setContentShown(false);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The error flag and the shown flag are saved so onViewStateRestored can rebuild the
            // same view.
            outState.putBoolean(SAVED_STATE_CONTENT_ERROR, isContentError());
            outState.putBoolean(SAVED_STATE_CONTENT_SHOWN, isContentShown());
        }

        public void showErrorFragment(Fragment fragment) {
            // The content is marked as an error before the child fragment is attached and then
            // shown, so the error view rather than progress becomes visible.
            setContentEmpty(false, true);
            setErrorFragment(getChildFragmentManager(), fragment);
            setContentShown(true);
        }

        public void showProgress() {
            // Hides content and error, going back to the progress view while a retry runs.
            setContentShown(false);
        }
    }
}
