/*
 * Hosts the museum browsing screen. It builds launch intents that carry either a museum identity
 * or a playlist and exhibit pair, then decides from them which object and screen to open. Museum
 * data requests go through named canisters, most held in one canister fragment, and the setters
 * for museum UUID and language must run before any request because requests read the canisters
 * those setters configure. One main UI feature (id 1) swaps the single fragment shown in the
 * feature container and records its choice in a tag field plus fragment back stack entry names. A
 * nested playback client follows single-mode playback, adding or removing a now-playing action and
 * notifying registered listeners.
 */
package travel.opas.client.ui.museum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.Invalidatable;
import org.tellevik.framework.data.location.LocationCanister;
import org.tellevik.framework.data.location.LocationPump;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.location.LocationProviderRequest;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.appindexing.AppIndexingClient;
import travel.opas.client.appindexing.AppIndexingClient.IndexedObject;
import travel.opas.client.base.IFragmentLifecycleExtension;
import travel.opas.client.data.location.LocationCanisterFragment;
import travel.opas.client.data.museum.search.IMuseumSearchable.SearchMode;
import travel.opas.client.data.museum.search.IMuseumSearchable.SearchParameter;
import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.PlaybackClient;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackDescriptor.PlaybackMode;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.statistic.fabric.CrashlyticsKeys;
import travel.opas.client.ui.actionbar.ActionBarView;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.bookmarks.BookmarksAuthResultFragment;
import travel.opas.client.ui.feature.ad_free.AdFreeCanisterFragment;
import travel.opas.client.ui.feature.mtg.UIFeatureResolveMTGObject;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.ui.museum.MuseumCanisterFragment.MuseumCanister;
import travel.opas.client.ui.museum.MuseumCanisterFragment.MuseumCollectionsCanister;
import travel.opas.client.ui.museum.MuseumCanisterFragment.MuseumExhibitsCanister;
import travel.opas.client.ui.museum.MuseumCanisterFragment.MuseumNumpadCanister;
import travel.opas.client.ui.museum.MuseumCanisterFragment.MuseumQrResultCanister;
import travel.opas.client.ui.museum.MuseumCanisterFragment.MuseumSearchCanister;
import travel.opas.client.ui.museum.base.AMuseumProgressFragment;
import travel.opas.client.ui.museum.base.IMuseumActivity;
import travel.opas.client.ui.museum.info.MuseumInfoFragment;
import travel.opas.client.ui.museum.map.MuseumIndoorMapFragment;
import travel.opas.client.ui.museum.numpad.MuseumNumpadFragment;
import travel.opas.client.ui.museum.player.MuseumPlayerFlyleafFragment;
import travel.opas.client.ui.museum.qr.MuseumQrHandlerFragment;
import travel.opas.client.ui.museum.search.MuseumSearchFragment;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Implements IMuseumActivity so its fragments reach canisters, navigation commands and now-playing
 * state through the activity instead of holding them directly. It also receives action bar clicks
 * as ActionBarView.ActionListener, and most commands delegate to the MainFeature found by id 1.
 */
public class MuseumActivity extends ABaseUiFeatureFragmentActivity implements IMuseumActivity, ActionBarView.ActionListener {

    private static final String LOG_TAG = "MuseumActivity";
    private ActionBarView mActionBarView;
    private MuseumPlaybackClient mMuseumPlaybackClient;
    /**
     * Listeners told of each now-playing change, in registration order, from the playback client
     * callbacks. A listener registered twice is notified twice, and unregistering removes only its
     * first occurrence.
     */
    private LinkedList<NowPlayingListener> mNowPlayingListeners = new LinkedList<NowPlayingListener>();
    private AppIndexingClient mAppIndexingClient;
    /**
     * Object currently reported to app indexing. It is set in onMuseumOpen for museums that are
     * not limited, and its watching is started in onStart and stopped in onStop, following the
     * activity's visible lifetime.
     */
    private IndexedObject mIndexedObject;
    /**
     * Read once in onCreate and passed into every open statistic, so a preference change while
     * this activity lives is not reflected in the reports.
     */
    private boolean mIsRentalModeEnabled;
    /**
     * Makes onMuseumOpen report once per museum and language. It survives recreation through the
     * saved state and is cleared by setMuseumLanguage when the language actually changes.
     */
    private boolean mWasMuseumOpen;

    /**
     * Builds the resolve-path intent: the UUID extra makes requestUiFeatures add the resolve
     * feature, whose object type (museum, collection, exhibit or story navigation) picks the first
     * screen. internalView false makes Up from a home-level screen relaunch the main activity.
     */
    public static Intent getLaunchIntent(Context context, String museumUUID, String museumLanguage, boolean internalView) {
        final Intent intent = new Intent(context, MuseumActivity.class);
        intent.putExtra("travel.opas.client.extra.UUID", museumUUID);
        intent.putExtra("travel.opas.client.extra.LANGUAGE", museumLanguage);
        intent.putExtra("internal_view_extra", internalView);
        return intent;
    }

    /**
     * Get launch intent to open specific playlist and exhibit
     *
     * @param context       context for the intent
     * @param museumUUID    museum uuid
     * @param playlistUUID  playlist uuid
     * @param exhibitUUID   exhibit uuid
     * @param exhibitLocale exhibit locale
     * @return intent to launch museum activity at specific playlist and exhibit
     */
    public static Intent getLaunchIntent(Context context, String museumUUID, String playlistUUID, String exhibitUUID, String exhibitLocale) {
        // Uses the playlist extras instead of the UUID extra, so no resolve feature is added and
        // MainFeature opens the player flyleaf straight from these values. onAction reads the same
        // four keys back from the now-playing intent when comparing museum and locale.
        final Intent intent = new Intent(context, MuseumActivity.class);
        intent.putExtra("museum_uuid_intent_extra", museumUUID);
        intent.putExtra("playlist_uuid_intent_extra", playlistUUID);
        intent.putExtra("exhibit_uuid_intent_extra", exhibitUUID);
        intent.putExtra("museum_language_intent_extra", exhibitLocale);
        // Always internal for this path, so the Up branch that starts the main activity in a new
        // task is never taken.
        intent.putExtra("internal_view_extra", true);
        return intent;
    }

    /**
     * Create launch intent with activation
     *
     * @param context                      context
     * @param museumUUID                   museum uuid
     * @param exhibitLocale                exhibit locale
     * @param forcePlayActivationTypString play activation type
     * @param internalView                 whether the activity is opened from inside the app
     * @return intent to launch museum with activation
     */
    public static Intent getLaunchIntentWithPlaybackActivation(Context context, String museumUUID, String exhibitLocale,
                                                               String forcePlayActivationTypString, boolean internalView) {
        // Same extras as the resolve-path intent plus a forced play activation type. MainFeature
        // reads it on its first start and passes it to the player flyleaf fragment.
        final Intent intent = new Intent(context, MuseumActivity.class);
        intent.putExtra("travel.opas.client.extra.UUID", museumUUID);
        intent.putExtra("travel.opas.client.extra.LANGUAGE", exhibitLocale);
        intent.putExtra("travel.opas.client.intent.extra.FORCE_PLAY_ACTIVATION_TYPE", forcePlayActivationTypString);
        intent.putExtra("internal_view_extra", internalView);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setCustomLayout(R.layout.activity_translucent_toolbar);
        super.onCreate(savedInstanceState);
        mAppIndexingClient = new AppIndexingClient(this);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mActionBarView = new ActionBarView(this);
        // The playback client connects here and disconnects only in onDestroy, so now-playing
        // state keeps being tracked while the activity is stopped.
        mMuseumPlaybackClient = new MuseumPlaybackClient();
        mMuseumPlaybackClient.connect();
        mActionBarView.setMinimumWidth(1080);
        getToolbar().addView(mActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END));
        mActionBarView.setActivityActionListener(this);
        mActionBarView.setBackgroundAlpha(0);
        mActionBarView.setItemsColor(getResources().getColor(R.color.museum_action_bar_item_color));
        // Actions stay hidden until MainFeature's first start shows them.
        mActionBarView.setActionsShown(false);
        getToolbar().setBackground(mActionBarView.getBackground());

        mIsRentalModeEnabled = PreferencesHelper.getInstance(this).isRentalModeEnabled();

        // Restores the once-per-open flag so recreation, such as a rotation, does not report the
        // museum open again. A fresh start leaves the flag false.
        mWasMuseumOpen = savedInstanceState != null && savedInstanceState.getBoolean("museum_opened_extra", false);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Forwards post-resume to the dialog that is showing. The QR handler is checked first and
        // the numpad second, so only one of them gets the call, and only if it implements
        // IFragmentLifecycleExtension.
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("museum_qr_handler_fragment");
        if (fragment == null) {
            fragment = fm.findFragmentByTag("fragment_numpad");
        }
        if (fragment != null && fragment instanceof IFragmentLifecycleExtension) {
            ((IFragmentLifecycleExtension) fragment).onActivityPostResume();
        }

    }

    @Override
    protected UiFeatureManager createUiManager(List<IUiFeature> uiFeatureList) {
        // Feature fragments are placed into main_feature_container_view, the container that
        // resetFragmentWithBackStack later reads through getFragmentContainerViewId.
        return new UiFeatureManager(this, uiFeatureList, -1, R.id.main_feature_container_view);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("museum_opened_extra", mWasMuseumOpen);
    }

    @Override
    protected void onStart() {
        // Connects before resuming the watch recorded by onMuseumOpen. On the first start
        // mIndexedObject is still null, so nothing is watched until a museum opens.
        mAppIndexingClient.connect();
        if (mIndexedObject != null) {
            mAppIndexingClient.onStartWatching(mIndexedObject);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stops watching before disconnecting, the reverse order of onStart.
        if (mIndexedObject != null) {
            mAppIndexingClient.onStopWatching(mIndexedObject);
        }
        mAppIndexingClient.disconnect();
        super.onStop();
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> uiFeatureList) {
        final Intent intent = getIntent();
        // Only intents built with the UUID extra get the resolve feature (id 2). It is listed
        // ahead of MainFeature, which looks for it on start and otherwise falls back to the
        // playlist extras.
        if (intent.hasExtra("travel.opas.client.extra.UUID")) {
            String uuid = intent.getStringExtra("travel.opas.client.extra.UUID");
            String language = intent.getStringExtra("travel.opas.client.extra.LANGUAGE");
            uiFeatureList.add(new UIFeatureResolveMTGObject(2, uuid, language, null, false, true, false));
        }
        uiFeatureList.add(new MainFeature());
    }

    @Override
    public boolean onAction(ActionBarView.ActionItem actionItem) {
        // Home asks MainFeature to handle Up and finishes the activity only when MainFeature
        // declines, for example before it has started.
        if (actionItem.getId() == android.R.id.home) {
            if (!((MainFeature) findFeature(1)).onUiFeatureHomeButtonPressed()) {
                finish();
            }
            return true;
        } else if (actionItem.getId() == R.id.menu_now_playing) {
            // The now-playing action's data is the descriptor's now-playing intent, stored when
            // the playback client added the action.
            Intent intent = (Intent) actionItem.getData();
            String currentMuseum = getMuseumUUID();
            String currentLocale = getMuseumLanguage();
            if (!intent.hasExtra("museum_uuid_intent_extra") || currentMuseum == null || currentLocale == null) {
                // no museum extra, or museum or language unknown: start new activity
                startActivity(intent);
            } else {
                // Example: the intent targets museum A in "en" while this activity shows A in
                // "en", so the player is shown in place with backToPlayer true. If it targets A in
                // "de", a new activity is started instead.
                String intentMuseumUUID = intent.getStringExtra("museum_uuid_intent_extra");
                String intentLocale = intent.getStringExtra("museum_language_intent_extra");
                if (currentMuseum.equals(intentMuseumUUID) && currentLocale.equals(intentLocale)) {
                    // same museum, same locale, restore state
                    showPlayList(intent.getStringExtra("playlist_uuid_intent_extra"), intent.getStringExtra("exhibit_uuid_intent_extra"), null, true);
                } else {
                    startActivity(intent);
                }
            }
            // Counted whichever branch ran.
            StatisticHelper.onNowPlaying(this);
            return true;
        }
        return false;
    }

    //////////////////////////////////////////////////////////////////////
    // CANISTERS REGION

    private static final String CANISTER_TAG_LOCATION = "CANISTER_TAG_LOCATION";

    @Override
    protected String[] getCanisterFragmentTags() {
        // Each tag listed here has a matching branch in createCanisterFragment, which returns null
        // for any other tag.
        final String[] canisterFragmentTags = {"museum_canister_fragment_tag", "LocationCanisterFragment", "BookmarksAuthResultFragment", "ad_free_canister_fragment"};
        return canisterFragmentTags;
    }

    @Override
    protected ICanisterFragment createCanisterFragment(String fragmentCanisterTag) {
        if ("museum_canister_fragment_tag".equals(fragmentCanisterTag)) {
            // The museum UUID starts as null and setMuseumUUID fills it when MainFeature starts.
            // The language comes from the intent's language extra, which only the resolve-path
            // intents carry.
            return MuseumCanisterFragment.getInstance(null, getIntent().getStringExtra("travel.opas.client.extra.LANGUAGE"));
        } else if ("LocationCanisterFragment".equals(fragmentCanisterTag)) {
            // Define location request with fixed foreground interval
            LocationProviderRequest fixedForegroundLocationProviderRequest = new LocationProviderRequest(1,
                    5000L, 0L, 0.0F, 1);
            return LocationCanisterFragment.getInstance(fixedForegroundLocationProviderRequest);
        } else if ("BookmarksAuthResultFragment".equals(fragmentCanisterTag)) {
            return new BookmarksAuthResultFragment();
        } else if ("ad_free_canister_fragment".equals(fragmentCanisterTag)) {
            return AdFreeCanisterFragment.getInstance();
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////
    // IMuseumActivity REGION

    @Override
    public String getMuseumUUID() {
        // Returns null while the canister fragment has not yet produced this canister.
        MuseumCanister canister = (MuseumCanister) findCanister("museum_canister_fragment_tag", "museum_canister_tag");
        return canister != null ? canister.getMuseumUUID() : null;
    }

    /**
     * Points every museum-scoped canister at the new museum. The QR and numpad canisters are also
     * invalidated so a result from the previous museum is not reused. The others are only
     * retargeted here; setMuseumLanguage, which invalidates them, is called right after in each
     * MainFeature start path that calls this. The playlist and playlist-parent canisters are left
     * alone, as requestPlayList and requestPlayListParent retarget them on demand.
     */
    @Override
    public void setMuseumUUID(String museumUUID) {
        ((MuseumCanister) findCanister("museum_canister_fragment_tag", "museum_canister_tag")).setMuseumUUID(museumUUID);
        ((MuseumExhibitsCanister) findCanister("museum_canister_fragment_tag", "museum_exhibits_canister_tag")).setMuseumUUID(museumUUID);
        ((MuseumCollectionsCanister) findCanister("museum_canister_fragment_tag", "museum_collections_canister_tag")).setMuseumUUID(museumUUID);
        ((MuseumSearchCanister) findCanister("museum_canister_fragment_tag", "museum_search_canister_tag")).setMuseumUuid(museumUUID);
        ((MuseumSearchCanister) findCanister("museum_canister_fragment_tag", "museum_search_suggestions_canister_tag")).setMuseumUuid(museumUUID);

        MuseumQrResultCanister resultCanister = (MuseumQrResultCanister) findCanister("museum_canister_fragment_tag", "museum_qr_result_canister_tag");
        resultCanister.invalidate(null);
        resultCanister.setMuseumUuid(museumUUID);

        MuseumNumpadCanister museumNumpadCanister = (MuseumNumpadCanister) findCanister("museum_canister_fragment_tag", "museum_numpad_canister_tag");
        museumNumpadCanister.invalidate(null);
        museumNumpadCanister.setMuseumUuid(museumUUID);

        // Records the opened UUID as a crash-report key.
        CrashlyticsKeys.setLastOpenedMtgObjectUuid(museumUUID);
    }

    @Override
    public String getMuseumLanguage() {
        MuseumCanister canister = (MuseumCanister) findCanister("museum_canister_fragment_tag", "museum_canister_tag");
        return canister.getMuseumLanguage();
    }

    /**
     * Each canister is invalidated before its language is set, so its next request reloads instead
     * of returning content cached in the previous language. This list includes the playlist and
     * playlist-parent canisters that setMuseumUUID skips.
     */
    @Override
    public void setMuseumLanguage(String museumLanguage) {

        // Compared before the language is replaced. Example: switching from "en" to "de" clears
        // mWasMuseumOpen so onMuseumOpen reports again, while setting "en" again keeps the flag. A
        // null current language also clears it.
        String currentMuseumLanguage = getMuseumLanguage();
        if (currentMuseumLanguage == null || !currentMuseumLanguage.equals(museumLanguage)) {
            // if museum was previously opened with another language, it's same as museum wasn't opened
            mWasMuseumOpen = false;
        }
        ((MuseumCanister) findCanister("museum_canister_fragment_tag", "museum_canister_tag")).invalidate(null);
        ((MuseumCanister) findCanister("museum_canister_fragment_tag", "museum_canister_tag")).setMuseumLanguage(museumLanguage);
        ((MuseumExhibitsCanister) findCanister("museum_canister_fragment_tag", "museum_exhibits_canister_tag")).invalidate(null);
        ((MuseumExhibitsCanister) findCanister("museum_canister_fragment_tag", "museum_exhibits_canister_tag")).setMuseumLanguage(museumLanguage);
        ((MuseumCollectionsCanister) findCanister("museum_canister_fragment_tag", "museum_collections_canister_tag")).invalidate(null);
        ((MuseumCollectionsCanister) findCanister("museum_canister_fragment_tag", "museum_collections_canister_tag")).setMuseumLanguage(museumLanguage);
        ((MuseumCanister) findCanister("museum_canister_fragment_tag", "museum_playlist_parent_canister_tag")).invalidate(null);
        ((MuseumCanister) findCanister("museum_canister_fragment_tag", "museum_playlist_parent_canister_tag")).setMuseumLanguage(museumLanguage);
        ((MuseumExhibitsCanister) findCanister("museum_canister_fragment_tag", "museum_playlist_canister_tag")).invalidate(null);
        ((MuseumExhibitsCanister) findCanister("museum_canister_fragment_tag", "museum_playlist_canister_tag")).setMuseumLanguage(museumLanguage);
        ((MuseumSearchCanister) findCanister("museum_canister_fragment_tag", "museum_search_canister_tag")).invalidate(null);
        ((MuseumSearchCanister) findCanister("museum_canister_fragment_tag", "museum_search_canister_tag")).setLanguage(museumLanguage);
        ((MuseumSearchCanister) findCanister("museum_canister_fragment_tag", "museum_search_suggestions_canister_tag")).invalidate(null);
        ((MuseumSearchCanister) findCanister("museum_canister_fragment_tag", "museum_search_suggestions_canister_tag")).setLanguage(museumLanguage);
        ((MuseumQrResultCanister) findCanister("museum_canister_fragment_tag", "museum_qr_result_canister_tag")).invalidate(null);
        ((MuseumQrResultCanister) findCanister("museum_canister_fragment_tag", "museum_qr_result_canister_tag")).setLanguage(museumLanguage);
        ((MuseumNumpadCanister) findCanister("museum_canister_fragment_tag", "museum_numpad_canister_tag")).invalidate(null);
        ((MuseumNumpadCanister) findCanister("museum_canister_fragment_tag", "museum_numpad_canister_tag")).setLanguage(museumLanguage);
    }

    //forwarding

    @Override
    public void addMuseumCanisterListener(ICanisterListener listener) {
        // This and the listener methods below forward to the base class with the canister fragment
        // tag and one canister tag. An add and its remove must name the same canister tag to
        // detach the listener.
        addCanisterListener("museum_canister_fragment_tag", "museum_canister_tag", listener);
    }

    @Override
    public void removeMuseumCanisterListener(ICanisterListener listener) {
        removeCanisterListener("museum_canister_fragment_tag", "museum_canister_tag", listener);
    }

    @Override
    public void removeSearchSuggestCanisterListener(ICanisterListener listener) {
        removeCanisterListener("museum_canister_fragment_tag", "museum_search_suggestions_canister_tag", listener);
    }

    @Override
    public void addQrResultCanisterListener(ICanisterListener listener) {
        addCanisterListener("museum_canister_fragment_tag", "museum_qr_result_canister_tag", listener);
    }

    @Override
    public void removeQrResultCanisterListener(ICanisterListener listener) {
        removeCanisterListener("museum_canister_fragment_tag", "museum_qr_result_canister_tag", listener);
    }

    @Override
    public void addNumpadCanisterListener(ICanisterListener listener) {
        addCanisterListener("museum_canister_fragment_tag", "museum_numpad_canister_tag", listener);
    }

    @Override
    public void removeNumpadCanisterListener(ICanisterListener listener) {
        removeCanisterListener("museum_canister_fragment_tag", "museum_numpad_canister_tag", listener);
    }

    @Override
    public void addExhibitsCanisterListener(ICanisterListener listener) {
        addCanisterListener("museum_canister_fragment_tag", "museum_exhibits_canister_tag", listener);
    }

    @Override
    public void addSearchCanisterListener(ICanisterListener listener) {
        addCanisterListener("museum_canister_fragment_tag", "museum_search_canister_tag", listener);
    }

    @Override
    public void removeSearchCanisterListener(ICanisterListener listener) {
        removeCanisterListener("museum_canister_fragment_tag", "museum_search_canister_tag", listener);
    }

    @Override
    public void addSearchSuggestCanisterListener(ICanisterListener listener) {
        addCanisterListener("museum_canister_fragment_tag", "museum_search_suggestions_canister_tag", listener);
    }

    @Override
    public void removeExhibitsCanisterListener(ICanisterListener listener) {
        removeCanisterListener("museum_canister_fragment_tag", "museum_exhibits_canister_tag", listener);
    }

    @Override
    public void addCollectionsCanisterListener(ICanisterListener listener) {
        addCanisterListener("museum_canister_fragment_tag", "museum_collections_canister_tag", listener);
    }

    @Override
    public void removeCollectionsCanisterListener(ICanisterListener listener) {
        removeCanisterListener("museum_canister_fragment_tag", "museum_collections_canister_tag", listener);
    }

    @Override
    public void addPlaylistCanisterListener(ICanisterListener listener, String playlistUUID) {
        // When the playlist is the museum itself, the exhibits canister serves as the playlist;
        // any other UUID maps to the one shared playlist canister. Example: museum M with playlist
        // M gives the exhibits canister, playlist C gives the playlist canister. The remove call
        // must get the same UUID while the museum UUID is unchanged to reach the same canister.
        if (playlistUUID != null && playlistUUID.equals(getMuseumUUID())) {
            addCanisterListener("museum_canister_fragment_tag", "museum_exhibits_canister_tag", listener);
        } else {
            addCanisterListener("museum_canister_fragment_tag", "museum_playlist_canister_tag", listener);
        }
    }

    @Override
    public void removePlaylistCanisterListener(ICanisterListener listener, String playlistUUID) {
        // Same UUID-to-canister mapping as addPlaylistCanisterListener.
        if (playlistUUID != null && playlistUUID.equals(getMuseumUUID())) {
            removeCanisterListener("museum_canister_fragment_tag", "museum_exhibits_canister_tag", listener);
        } else {
            removeCanisterListener("museum_canister_fragment_tag", "museum_playlist_canister_tag", listener);
        }
    }

    @Override
    public void addPlayListParentCanisterListener(ICanisterListener listener, String playlistUUID) {
        // A museum's own parent is the museum canister; every other playlist uses the dedicated
        // parent canister, mirroring the playlist mapping.
        if (playlistUUID != null && playlistUUID.equals(getMuseumUUID())) {
            addCanisterListener("museum_canister_fragment_tag", "museum_canister_tag", listener);
        } else {
            addCanisterListener("museum_canister_fragment_tag", "museum_playlist_parent_canister_tag", listener);
        }
    }

    @Override
    public void removePlayListParentCanisterListener(ICanisterListener listener, String playlistUUID) {
        // Same mapping as addPlayListParentCanisterListener.
        if (playlistUUID != null && playlistUUID.equals(getMuseumUUID())) {
            removeCanisterListener("museum_canister_fragment_tag", "museum_canister_tag", listener);
        } else {
            removeCanisterListener("museum_canister_fragment_tag", "museum_playlist_parent_canister_tag", listener);
        }
    }

    @Override
    public IPager getPlayListPager(String playlistUUID) {
        IPager pager;
        // Same mapping as the playlist listener methods, so this pager belongs to the canister a
        // listener for this UUID was added to.
        if (playlistUUID != null && playlistUUID.equals(getMuseumUUID())) {
            pager = getExhibitListPager();
        } else {
            pager = (IPager) findCanister("museum_canister_fragment_tag", "museum_playlist_canister_tag");
        }
        return pager;
    }

    @Override
    public IPager getExhibitListPager() {
        return (IPager) findCanister("museum_canister_fragment_tag", "museum_exhibits_canister_tag");
    }

    @Override
    public IPager getCollectionListPager() {
        return (IPager) findCanister("museum_canister_fragment_tag", "museum_collections_canister_tag");
    }

    //requests

    @Override
    public void requestMuseum(boolean forceRefresh) {
        ICanister canister = findCanister("museum_canister_fragment_tag", "museum_canister_tag");
        // Loads only when the canister holds no valid data or a refresh is forced. A canister that
        // does not exist yet makes this a no-op.
        if (canister != null && (canister.isInvalidated() || forceRefresh)) {
            if (forceRefresh) {
                // if we force to reload museum object, we have to invalidate all caches children
                Invalidatable exhibitsCanister = (Invalidatable) findCanister("museum_canister_fragment_tag", "museum_exhibits_canister_tag");
                if (exhibitsCanister != null) {
                    exhibitsCanister.invalidate(null);
                }
                Invalidatable collectionsCanister = (Invalidatable) findCanister("museum_canister_fragment_tag", "museum_collections_canister_tag");
                if (collectionsCanister != null) {
                    collectionsCanister.invalidate(null);
                }
            }
            // The children were only invalidated above. They reload on their own next request,
            // since requestExhibits and requestPlayList load whenever a canister is invalidated.
            canister.request(null);
        }
    }

    /**
     * Loads the museum's exhibit list only when it is invalid or forced. requestPlayList uses it
     * when the playlist is the museum itself.
     */
    public void requestExhibits(boolean forceRefresh) {
        ICanister canister = findCanister("museum_canister_fragment_tag", "museum_exhibits_canister_tag");
        if (canister != null && (canister.isInvalidated() || forceRefresh)) {
            canister.request(null);
        }
    }

    @Override
    public void requestPlayList(String playlistUUID, boolean forceRefresh) {
        // A null playlist UUID requests nothing.
        if (playlistUUID != null) {
            if (playlistUUID.equals(getMuseumUUID())) {
                requestExhibits(forceRefresh);
            } else {
                MuseumExhibitsCanister canister = (MuseumExhibitsCanister) findCanister("museum_canister_fragment_tag", "museum_playlist_canister_tag");
                // One canister serves every non-museum playlist, so a different UUID retargets,
                // invalidates and reloads it. Example: the canister holds C1 and C2 is requested,
                // so it switches to C2 and reloads. Requesting C1 afterwards reloads C1 again,
                // because the C1 data was not kept.
                if (forceRefresh || !playlistUUID.equals(canister.getMuseumUUID()) || canister.isInvalidated()) {
                    canister.setMuseumUUID(playlistUUID);
                    canister.invalidate(null);
                    canister.request(null);
                }
            }
        }
    }

    /**
     * Invalidates, without loading, the canister that requestPlayList would use for this UUID. A
     * null UUID invalidates nothing.
     */
    private void invalidatePlayList(String playlistUUID) {
        MuseumExhibitsCanister museumPlaylistCanister = (MuseumExhibitsCanister) findCanister("museum_canister_fragment_tag", "museum_playlist_canister_tag");
        if (playlistUUID != null) {
            if (playlistUUID.equals(getMuseumUUID())) {
                MuseumExhibitsCanister museumExhibitsCanister = (MuseumExhibitsCanister) findCanister("museum_canister_fragment_tag", "museum_exhibits_canister_tag");
                museumExhibitsCanister.invalidate(null);
            } else {
                museumPlaylistCanister.invalidate(null);
            }
        }
    }

    @Override
    public void requestPlayListParent(String playlistParentUUID, boolean forceRefresh) {
        // For a non-museum parent, a changed parent, a forced refresh or invalid data invalidates
        // the child playlist, then retargets and reloads only the parent and returns; the playlist
        // itself is not requested in this call. An unchanged, valid parent goes straight to
        // requestPlayList. Example: the parent canister holds C1 and C2 arrives, so the playlist
        // is invalidated and the parent switches to C2 and reloads.
        MuseumCanister parentPlaylistCanister = (MuseumCanister) findCanister("museum_canister_fragment_tag", "museum_playlist_parent_canister_tag");

        if (playlistParentUUID != null) {
            if (playlistParentUUID.equals(getMuseumUUID())) {
                requestMuseum(forceRefresh);
            } else {
                if (forceRefresh || !playlistParentUUID.equals(parentPlaylistCanister.getMuseumUUID()) || parentPlaylistCanister.isInvalidated()) {
                    invalidatePlayList(playlistParentUUID);
                    parentPlaylistCanister.setMuseumUUID(playlistParentUUID);
                    parentPlaylistCanister.invalidate(null);
                    parentPlaylistCanister.request(null);
                    return;
                }

                requestPlayList(playlistParentUUID, forceRefresh);
            }
        }
    }

    @Override
    public void requestLocation(LocationProviderRequest locationProviderRequest) {
        // Does nothing until the location canister fragment has created its canister. The request
        // parameters travel to it in a load bundle filled by LocationPump.
        LocationCanister locationCanister = (LocationCanister) findCanister("LocationCanisterFragment", CANISTER_TAG_LOCATION);
        if (locationCanister != null) {
            Bundle loadBundle = new Bundle();
            LocationPump.addLocationRequestToLoadBundle(loadBundle, locationProviderRequest);
            locationCanister.request(loadBundle);
        }
    }

    @Override
    public void requestSearchSuggest(String query, List<SearchParameter> searchParameters, SearchMode searchMode, int loaded, int limit) {
        // Suggestions always start fresh. Paging is reset and the canister invalidated before
        // every request, so each query replaces earlier results instead of appending a page.
        final MuseumSearchCanister canister = (MuseumSearchCanister) findCanister("museum_canister_fragment_tag", "museum_search_suggestions_canister_tag");
        if (canister != null) {
            canister.resetPaging();
            canister.setOffset(loaded);
            canister.setLimit(limit);
            canister.setQuery(query);
            canister.setSearchParameters(searchParameters);
            canister.setSearchMode(searchMode);
            canister.invalidate(null);
            canister.request(null);
        }
    }

    @Override
    public void cancelSearchSuggestRequest() {
        final MuseumSearchCanister canister = (MuseumSearchCanister) findCanister("museum_canister_fragment_tag", "museum_search_suggestions_canister_tag");
        if (canister != null) {
            canister.cancelRequest();
        }
    }

    @Override
    public void requestSearch(String query, List<SearchParameter> searchParameters, SearchMode searchMode, int loaded, int limit, boolean resetPaging) {
        // Unlike suggestions, the search keeps its data unless resetPaging is set; the request
        // then asks for limit items starting at offset loaded. Example: 20 results shown with
        // limit 20 gives offset 20, the next 20. With resetPaging the canister is invalidated, so
        // it reloads from the new query.
        MuseumSearchCanister museumSearchExhibitsCanister = (MuseumSearchCanister) findCanister("museum_canister_fragment_tag", "museum_search_canister_tag");
        if (resetPaging) {
            museumSearchExhibitsCanister.resetPaging();
        }
        museumSearchExhibitsCanister.setOffset(loaded);
        museumSearchExhibitsCanister.setLimit(limit);
        museumSearchExhibitsCanister.setQuery(query);
        museumSearchExhibitsCanister.setSearchParameters(searchParameters);
        museumSearchExhibitsCanister.setSearchMode(searchMode);
        if (resetPaging) {
            museumSearchExhibitsCanister.invalidate(null);
        }
        museumSearchExhibitsCanister.request(null);
    }

    @Override
    public void requestQrResult(String playlistParentUuid, String decodedString, boolean forceRefresh) {
        // The decoded string and parent are set on every call. Without forceRefresh the canister
        // is not invalidated here, so whether request reloads depends on the canister's own state,
        // such as the invalidation done in setMuseumUUID.
        MuseumQrResultCanister resultCanister = (MuseumQrResultCanister) findCanister("museum_canister_fragment_tag", "museum_qr_result_canister_tag");
        resultCanister.setDecodedString(decodedString);
        if (forceRefresh) {
            resultCanister.invalidate(null);
        }
        resultCanister.setPlaylistParentUuid(playlistParentUuid);
        resultCanister.request(null);
    }

    @Override
    public void requestNumpad(String playlistParentUuid, String decodedString, boolean forceRefresh) {
        // Mirrors requestQrResult, with the entered string set as the numpad canister's query.
        MuseumNumpadCanister museumNumpadCanister = (MuseumNumpadCanister) findCanister("museum_canister_fragment_tag", "museum_numpad_canister_tag");
        museumNumpadCanister.setQuery(decodedString);
        if (forceRefresh) {
            museumNumpadCanister.invalidate(null);
        }
        museumNumpadCanister.setPlaylistParentUuid(playlistParentUuid);
        museumNumpadCanister.request(null);
    }

    @Override
    public IPager getMuseumSearchPager() {
        // The search canister is exposed as a pager through its ListDataRootCanister type.
        return (ListDataRootCanister) findCanister("museum_canister_fragment_tag", "museum_search_canister_tag");
    }

    @Override
    public ICanister getMuseumCanister() {
        return findCanister("museum_canister_fragment_tag", "museum_canister_tag");
    }

    @Override
    public ICanister getPlaylistCanister(String playlistUUID) {
        ICanister canister;
        // Same museum-versus-playlist mapping as getPlayListPager.
        if (playlistUUID != null && playlistUUID.equals(getMuseumUUID())) {
            canister = findCanister("museum_canister_fragment_tag", "museum_exhibits_canister_tag");
        } else {
            canister = findCanister("museum_canister_fragment_tag", "museum_playlist_canister_tag");
        }
        return canister;
    }

    @Override
    public ICanister getPlayListParentCanister(String playlistUUID) {
        ICanister canister;
        // Same mapping as the playlist-parent listener methods.
        if (playlistUUID != null && playlistUUID.equals(getMuseumUUID())) {
            canister = findCanister("museum_canister_fragment_tag", "museum_canister_tag");
        } else {
            canister = findCanister("museum_canister_fragment_tag", "museum_playlist_parent_canister_tag");
        }
        return canister;
    }

    // commands

    @Override
    public void showPlayList(String playlistUUID, String assetUUID, String forcePlayActivationType, boolean backToPlayer) {
        ((MainFeature) findFeature(1)).showPlayList(playlistUUID, assetUUID, false, forcePlayActivationType, backToPlayer);
    }

    /**
     * Delegates to MainFeature, which updates its tag and shown fragment. The remaining commands
     * work the same way, except that the QR reader and numpad open as dialogs.
     */
    @Override
    public void showItem(IMTGObject item, String forcePlayActivationType) {
        ((MainFeature) findFeature(1)).showItem(item, forcePlayActivationType);
    }

    @Override
    public void showMuseumPlan(String museumUUID) {
        ((MainFeature) findFeature(1)).showMuseumPlan(museumUUID);
    }

    @Override
    public void showMuseumSearch(String query) {
        ((MainFeature) findFeature(1)).showMuseumSearch(query);
    }

    @Override
    public void showQrReader(String museumUUID, String museumLanguage) {
        // Shown as a dialog under the tag that onPostResume and onActivityResult look up to
        // forward callbacks to it.
        FragmentManager fragmentManager = getSupportFragmentManager();
        final MuseumQrHandlerFragment museumQrHandlerFragment = MuseumQrHandlerFragment.newInstance(museumUUID);
        museumQrHandlerFragment.show(fragmentManager, "museum_qr_handler_fragment");
    }

    @Override
    public void showNumpad(String museumUUID, String museumLanguage) {
        // Shown under the numpad tag, which onPostResume and onActivityResult check after the QR
        // tag.
        FragmentManager fragmentManager = getSupportFragmentManager();
        final MuseumNumpadFragment numpadFragment = MuseumNumpadFragment.newInstance(museumUUID);
        numpadFragment.show(fragmentManager, "fragment_numpad");
    }

    @Override
    public void showMuseum() {
        ((MainFeature) findFeature(1)).showMuseum();
    }

    @Override
    public void onMuseumOpen(IMTGObject museum, String locale) {
        // Calls after the first are ignored until setMuseumLanguage clears the flag. The flag is
        // set even when the museum has no content for this locale, so such an open is never
        // reported.
        if (!mWasMuseumOpen) {
            IContent content = museum.getContent(locale);
            if (content != null) {
                StatisticHelper.onOpen(this, "museum", content.getTitle(), museum.getUuid(), locale, null, "Full", content.isDownloaded(), mIsRentalModeEnabled);

                // Stops the previous watch before replacing it, so at most one object is watched
                // at a time. A limited museum leaves none.
                if (mIndexedObject != null) {
                    mAppIndexingClient.onStopWatching(mIndexedObject);
                    mIndexedObject = null;
                }

                if (!museum.isLimited()) {
                    mIndexedObject = mAppIndexingClient.onStartWatching(museum.getUuid(), content.getTitle(), content.getDescription(),
                            content.getLanguage());
                }
            }
            mWasMuseumOpen = true;
        }
    }

    @Override
    public void onCollectionOpen(String title, String uuid, String locale, boolean isDownloaded) {
        // Collections report the current museum as their parent; exhibits take the parent the
        // caller passes.
        StatisticHelper.onOpen(this, "collection", title, uuid, locale, getMuseumUUID(), "Full", isDownloaded, mIsRentalModeEnabled);
    }

    @Override
    public void onExhibitOpen(String title, String uuid, String locale, String parentUuid, boolean isDownloaded) {
        StatisticHelper.onOpen(this, "exhibit", title, uuid, locale, parentUuid, "Full", isDownloaded, mIsRentalModeEnabled);
    }

    @Override
    public void onHomeAction() {
        // Same handling as the home action in onAction.
        if (!((MainFeature) findFeature(1)).onUiFeatureHomeButtonPressed()) {
            finish();
        }
    }

    @Override
    public void registerNowPlayingListener(NowPlayingListener playingListener) {
        mNowPlayingListeners.add(playingListener);
    }

    @Override
    public void unregisterNowPlayingListener(NowPlayingListener playingListener) {
        mNowPlayingListeners.remove(playingListener);
    }

    @Override
    public PlaybackDescriptor getNowPlayingDescriptor() {
        // Null after onDestroy has cleared the client, or while no single-mode playback is
        // followed.
        return mMuseumPlaybackClient != null ? mMuseumPlaybackClient.getNowPlayingDescriptor() : null;
    }

    @Override
    public ActionBarView getActionBarView() {
        return mActionBarView;
    }

    @Override
    public IAuthResultListener getAuthResultListener() {
        // Returns the canister fragment created for this tag by createCanisterFragment, or null
        // before it has been added.
        return (IAuthResultListener) getSupportFragmentManager().findFragmentByTag("BookmarksAuthResultFragment");
    }

    @Override
    public ICanister getMuseumSearchCanister() {
        return findCanister("museum_canister_fragment_tag", "museum_search_canister_tag");
    }

    @Override
    public void onBackPressed() {
        // Back goes first to the action bar view, then to MainFeature, and reaches the default
        // handling only when both decline.
        if (mActionBarView == null || !mActionBarView.onBackPressed()) {
            IUiFeature feature = findFeature(1);
            if (!feature.onUiFeatureBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    // ANDROID CALLBACKS REGION

    @Override
    protected void onDestroy() {
        // Clears the action listener and disconnects the playback client after super. Nulling the
        // client makes getNowPlayingDescriptor return null from then on.
        super.onDestroy();
        mActionBarView.setActivityActionListener(null);
        mMuseumPlaybackClient.disconnect();
        mMuseumPlaybackClient = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the QR dialog if it exists, else to the numpad dialog, else to
        // MainFeature. super is called in every case.
        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        final Fragment fragment = supportFragmentManager.findFragmentByTag("museum_qr_handler_fragment");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else {
            final Fragment numpadFragment = supportFragmentManager.findFragmentByTag("fragment_numpad");
            if (numpadFragment != null) {
                numpadFragment.onActivityResult(requestCode, resultCode, data);
            } else {
                findFeature(1).onUiFeatureActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //////////
    // Now Playing support
    //////////

    private class MuseumPlaybackClient extends PlaybackClient<APlayback> implements IPlaybackBinder.OnPlaybackStateChangeListener {
        /**
         * Binder of the single-mode playback being followed, or null. It is replaced by each new
         * single playback and cleared on DESTROYED or on disconnect.
         */
        private IPlaybackBinder mCurrentBinder;

        private MuseumPlaybackClient() {
            super(MuseumActivity.this, null, null, null, PlaybackMode.SINGLE, null, LOG_TAG, true);
        }

        PlaybackDescriptor getNowPlayingDescriptor() {
            return mCurrentBinder != null ? mCurrentBinder.getDescriptor() : null;
        }

        @Override
        protected void onNewPlayback(PlaybackDescriptor descriptor, IPlaybackBinder playbackBinder) {
            super.onNewPlayback(descriptor, playbackBinder);
            // Non-single playbacks are ignored entirely and leave any followed binder in place, so
            // the switch below only ever sees SINGLE.
            if (descriptor.mPlaybackMode != PlaybackMode.SINGLE) {
                return;
            }
            // Detaches from the previous binder first, so state changes of an older playback no
            // longer touch the action bar.
            if (mCurrentBinder != null) {
                mCurrentBinder.unregisterOnPlaybackChangeStateListener(this);
                mCurrentBinder = null;
            }
            mCurrentBinder = playbackBinder;
            switch (descriptor.mPlaybackMode) {
                case SINGLE:
                    // The action is shown at once only if the playback is already PLAYING or
                    // STOPPED. Otherwise it waits for the state listener registered below to
                    // report PLAYING.
                    if (mCurrentBinder.getState() == PlaybackState.PLAYING || mCurrentBinder.getState() == PlaybackState.STOPPED) {
                        mActionBarView.addAction(new ActionBarView.ActionItem(R.id.menu_now_playing, R.string.icon_now_playing, 2, descriptor.mNowPlayingIntent));
                        notifyNowPlayingChange(descriptor);
                    }
                    mCurrentBinder.registerOnPlaybackChangeStateListener(this);
                    break;
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackDescriptor descriptor, IPlaybackBinder playbackBinder, PlaybackState oldState, PlaybackState newState, Bundle extras) {
            // The switch is on the new state, not the old one. The button is added when
            // playback is heading to PLAYING and removed for INIT and DESTROYED. For STOPPED it is
            // removed only in TOUR mode, so a stopped playback in any other mode keeps its button.
            switch (newState) {
                case INIT:
                    mActionBarView.removeAction(R.id.menu_now_playing);
                    notifyNowPlayingChange(null);
                    break;
                case PLAYING:
                    mActionBarView.addAction(new ActionBarView.ActionItem(R.id.menu_now_playing, R.string.icon_now_playing, 2, descriptor.mNowPlayingIntent));
                    notifyNowPlayingChange(descriptor);
                    break;
                case STOPPED:
                    if (descriptor.mPlaybackMode == PlaybackMode.TOUR) {
                        mActionBarView.removeAction(R.id.menu_now_playing);
                        notifyNowPlayingChange(null);
                    }
                    break;
                // DESTROYED also detaches from the binder and drops it, so the next onNewPlayback
                // starts with no binder followed.
                case DESTROYED:
                    mActionBarView.removeAction(R.id.menu_now_playing);
                    notifyNowPlayingChange(null);
                    playbackBinder.unregisterOnPlaybackChangeStateListener(this);
                    mCurrentBinder = null;
                    break;
            }
        }

        @Override
        public void disconnect() {
            // Removes this client from the binder's listeners before the base disconnect runs.
            if (mCurrentBinder != null) {
                mCurrentBinder.unregisterOnPlaybackChangeStateListener(this);
            }
            mCurrentBinder = null;
            super.disconnect();
        }
    }

    /**
     * Passes null when now-playing ends and the descriptor when it starts, so listeners can clear
     * or refresh their display.
     */
    private void notifyNowPlayingChange(PlaybackDescriptor descriptor) {
        for (NowPlayingListener listener : mNowPlayingListeners) {
            listener.onNowPlayingChange(descriptor);
        }
    }

    //////////////////////////////////////////////////////////////////////
    // MODULES REGION

    private class MainFeature extends AUiFeatureOneFragment {

        /**
         * Tag of the fragment MainFeature shows; createFragment switches on it. Back stack entries
         * are named with the tag that was current when they were pushed, and Back and Up restore
         * this field from those names.
         */
        private String mFragmentTag = "museum_fragment_tag";
        /**
         * Parent given to the player and map fragments: a playlist, collection or museum UUID.
         */
        private String mParentUUID;
        /**
         * Exhibit to select in the player; null shows the parent with nothing selected.
         */
        private String mSelectedUUID;
        private String mSearchQuery;
        /**
         * When true and the back stack is empty, Back finishes instead of returning to museum
         * home. It is set for screens opened straight from a launch intent.
         */
        private boolean mFinishOnBack;
        /**
         * Defaults to true when the extra is missing. When false, Up from a home-level screen with
         * an empty stack starts the main activity.
         */
        private boolean mInternalView;
        /**
         * Forced activation type for the player. Like mSearchQuery, it is not written to the saved
         * state.
         */
        private String mForcePlayActivationType;

        private MainFeature() {
            // Uses feature id 1, the id findFeature(1) uses throughout the activity.
            super(1, false, false);
        }

        @Override
        public void onUiFeatureCreate(UiFeatureManager uiFeatureManager, Bundle savedInstanceState) {
            super.onUiFeatureCreate(uiFeatureManager, savedInstanceState);
            mInternalView = getIntent().getBooleanExtra("internal_view_extra", true);
            if (savedInstanceState != null) {
                // Restores the navigation state that onUiFeatureSaveInstanceState writes, so the
                // keys in both methods must match.
                mFragmentTag = savedInstanceState.getString("fragment_tag_extra");
                mParentUUID = savedInstanceState.getString("parent_uuid_extra");
                mSelectedUUID = savedInstanceState.getString("selected_uuid_extra");
                mFinishOnBack = savedInstanceState.getBoolean("finish_on_back_extra", false);
            }
        }

        @Override
        public void onUiFeatureSaveInstanceState(Bundle outState) {
            outState.putString("fragment_tag_extra", mFragmentTag);
            outState.putString("parent_uuid_extra", mParentUUID);
            outState.putString("selected_uuid_extra", mSelectedUUID);
            outState.putBoolean("finish_on_back_extra", mFinishOnBack);
            super.onUiFeatureSaveInstanceState(outState);
        }

        @Override
        public void onUiFeatureStart() {

            // Runs only while isStarted() is false, so the object is resolved and the canisters
            // are configured once per feature start.
            if (!isStarted()) {
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                mActionBarView.setActionsShown(true);
                Intent intent = getIntent();
                // When the resolve feature is present, its object picks the first screen. A museum
                // keeps the current tag, a collection opens the player on itself, and an exhibit
                // opens the player on its parent with itself selected. Story navigation sets only
                // the player targets and not the museum UUID, and every non-museum case sets
                // mFinishOnBack.
                UIFeatureResolveMTGObject resolveFeature = (UIFeatureResolveMTGObject) findFeature(2);
                if (resolveFeature != null) {
                    IMTGObject mtgObject = resolveFeature.getMTGObject();
                    String language = resolveFeature.getLanguage();
                    if (mtgObject.isMuseum()) {
                        setMuseumUUID(mtgObject.getUuid());
                    } else if (mtgObject.isCollection()) {
                        setMuseumUUID(mtgObject.getParentUuid());
                        mParentUUID = mtgObject.getUuid();
                        mSelectedUUID = null;
                        mFinishOnBack = true;
                        mFragmentTag = "museum_player_flyleaf";
                    } else if (mtgObject.isExhibit()) {
                        setMuseumUUID(mtgObject.getParentUuid());
                        mParentUUID = mtgObject.getParentUuid();
                        mSelectedUUID = mtgObject.getUuid();
                        mFragmentTag = "museum_player_flyleaf";
                        mFinishOnBack = true;
                    } else if (mtgObject.isStoryNavigation()) {
                        mParentUUID = mtgObject.getParentUuid();
                        mSelectedUUID = mtgObject.getUuid();
                        mFragmentTag = "museum_player_flyleaf";
                        mFinishOnBack = true;
                    }
                    // Set after the UUID; it invalidates every canister so they load in this
                    // language.
                    setMuseumLanguage(language);
                } else {
                    // Without the resolve feature, the playlist extras from the playlist-specific
                    // getLaunchIntent open the player directly.
                    mParentUUID = intent.getStringExtra("playlist_uuid_intent_extra");
                    mSelectedUUID = intent.getStringExtra("exhibit_uuid_intent_extra");
                    mFragmentTag = "museum_player_flyleaf";
                    setMuseumUUID(intent.getStringExtra("museum_uuid_intent_extra"));
                    setMuseumLanguage(intent.getStringExtra("museum_language_intent_extra"));
                    mFinishOnBack = true;
                }
                // Read on both paths, so the activation type from the activation intent reaches
                // the first player fragment.
                mForcePlayActivationType = intent.getStringExtra("travel.opas.client.intent.extra.FORCE_PLAY_ACTIVATION_TYPE");
            }
            super.onUiFeatureStart();
        }

        /**
         * With backToPlayer the whole back stack is popped and the player is pushed above the
         * screen named by the bottom entry. Example: two entries, the first named
         * museum_fragment_tag, so the tag becomes home, both are popped, and the player is pushed
         * with home as its back entry. With an empty stack the current tag is kept. Without
         * backToPlayer the current fragment is replaced with no back entry.
         */
        private void showPlayList(String playListUUID, String exhibitUUID, boolean finishOnBack, String forcePlayActivationType, boolean backToPlayer) {
            mParentUUID = playListUUID;
            mSelectedUUID = exhibitUUID;
            mSearchQuery = null;
            mFinishOnBack = finishOnBack;
            mForcePlayActivationType = forcePlayActivationType;
            if (backToPlayer) {
                final FragmentManager fragmentManager = mUiFeatureManager.getActivity().getSupportFragmentManager();
                int count = fragmentManager.getBackStackEntryCount();
                if (count > 0) {
                    mFragmentTag = fragmentManager.getBackStackEntryAt(0).getName();
                }
                for (; count > 0; count--) {
                    fragmentManager.popBackStackImmediate();
                }
                resetFragmentWithBackStack("museum_player_flyleaf");
            } else {
                resetFragment("museum_player_flyleaf");
            }
        }

        /**
         * The map is pushed on the back stack, so Back returns to the previous screen through the
         * stored entry name.
         */
        private void showMuseumPlan(String museumUUID) {
            mParentUUID = museumUUID;
            mSelectedUUID = null;
            mSearchQuery = null;
            mFinishOnBack = false;
            resetFragmentWithBackStack("museum_indoor_map");
        }

        /**
         * Search replaces the current fragment without a back entry; with an empty stack, Back
         * from search returns to museum home.
         */
        private void showMuseumSearch(String query) {
            mSearchQuery = query;

            mParentUUID = null;
            mSelectedUUID = null;
            mFinishOnBack = false;
            resetFragment("museum_search_fragment");
        }

        /**
         * If any back stack entry is named museum_fragment_tag, the stack is popped up to and
         * including the first such entry, restoring the home screen that was current when it was
         * pushed. Otherwise the current fragment is replaced with a new home fragment.
         */
        public void showMuseum() {
            mParentUUID = null;
            mSelectedUUID = null;
            mFinishOnBack = false;

            String museumFragmentBackstackTag = null;

            FragmentManager fragmentManager = getSupportFragmentManager();
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
                String entryName = entry.getName();
                if ("museum_fragment_tag".equals(entryName)) {
                    museumFragmentBackstackTag = entry.getName();
                    break;
                }
            }
            if (museumFragmentBackstackTag != null) {
                mFragmentTag = museumFragmentBackstackTag;
                getSupportFragmentManager().popBackStackImmediate(museumFragmentBackstackTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                onUiFeaturePostResume();
            } else {
                resetFragment("museum_fragment_tag");
            }
        }

        @Override
        protected String getFragmentTag() {
            return mFragmentTag;
        }

        /**
         * Returns null for any tag not listed here, including the two dialog tags.
         */
        @Override
        protected Fragment createFragment() {
            //TODO maybe use something moderner
            if ("museum_fragment_tag".equals(mFragmentTag)) {
                return new MuseumFragment();
            } else if ("museum_info_fragment".equals(mFragmentTag)) {
                return new MuseumInfoFragment();
            } else if ("museum_player_flyleaf".equals(mFragmentTag)) {
                // The player receives the parent, the optional selected exhibit and the forced
                // activation type.
                return MuseumPlayerFlyleafFragment.getInstance(mParentUUID, mSelectedUUID, mForcePlayActivationType);
            } else if ("museum_indoor_map".equals(mFragmentTag)) {
                return MuseumIndoorMapFragment.getInstance(mParentUUID);
            } else if ("museum_search_fragment".equals(mFragmentTag)) {
                return MuseumSearchFragment.getInstance(mSearchQuery);
            }
            return null;
        }

        @Override
        public boolean onUiFeatureBackPressed() {
            // Example: the map was pushed from home, so the stack has one entry named with the
            // home tag; Back restores that tag and pops. With an empty stack, screens opened from
            // a launch intent finish and other non-home screens return to home. After
            // notifyToFinish the method still returns the superclass result.
            if (!isStarted()) return false;

            StatisticHelper.onNavigation(getContext(), "Back");
            final FragmentManager fm = mUiFeatureManager.getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                // The top entry's name is the tag that was current when it was pushed, which is
                // the screen this pop returns to.
                mFragmentTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
                fm.popBackStackImmediate();
                onUiFeaturePostResume();
                return true;
            } else if (mFinishOnBack) {
                notifyToFinish();
            } else if ("museum_info_fragment".equals(mFragmentTag) || "museum_player_flyleaf".equals(mFragmentTag)
                    || "museum_indoor_map".equals(mFragmentTag) || "museum_search_fragment".equals(mFragmentTag)) {
                resetFragment("museum_fragment_tag");
                return true;
            }
            return super.onUiFeatureBackPressed();
        }

        @Override
        public boolean onUiFeatureHomeButtonPressed() {
            // Declines while not started or after state is saved, when fragment transactions would
            // throw. onAction and onHomeAction then finish the activity.
            if (!isStarted() || isInstanceSaved()) return false;

            StatisticHelper.onNavigation(getContext(), "Up");
            final FragmentManager fm = mUiFeatureManager.getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                mFragmentTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

                // capture back stack and fragment info to describe a possible failure of popBackStackImmediate
                String debugInfo = null;
                // Collecting the description is wrapped so that any error here is only logged and
                // cannot prevent the pop below.
                try {
                    StringBuilder debugInfoSb = new StringBuilder();
                    debugInfoSb.append("MuseumActivity(").append(mUiFeatureManager.getActivity().hashCode()).append(";fm:").append(fm.hashCode()).append(";frame:").append(mFragmentTag).append(")");

                    List<String> backstackEntries = new ArrayList<>(fm.getBackStackEntryCount());
                    debugInfoSb.append(" Stack(").append(fm.getBackStackEntryCount()).append("): ");
                    for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                        FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(i);
                        if (backStackEntry == null) {
                            backstackEntries.add(i + ":(null frame)");
                        } else {
                            backstackEntries.add(i + ":" + backStackEntry.getName() + "(id:" + backStackEntry.getId() + ")");
                        }
                    }
                    debugInfoSb.append(TextUtils.join(",", backstackEntries.toArray(new String[backstackEntries.size()]))).append(";");

                    List<String> frames = new ArrayList<>();
                    List<Fragment> fragments = fm.getFragments();
                    debugInfoSb.append(" Frames(").append(fragments.size()).append("): ");
                    for (Fragment item : fragments) {
                        if (item != null) {
                            String description = item.getTag() + "(id:" + item.getId() + ";isAdded:" + item.isAdded() + ";isDetached:" + item.isDetached() + ";isRemoving:" + item.isRemoving() + ";isResumed:" + item.isResumed() + ";isVisible:" + item.isVisible() + ")";
                            frames.add(description);
                        } else {
                            frames.add("(null)");
                        }
                    }
                    debugInfoSb.append(TextUtils.join(",", frames.toArray(new String[frames.size()]))).append(";");
                    debugInfo = debugInfoSb.toString();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e);
                }

                // An IllegalStateException from the pop is rethrown with the collected description
                // attached. The description is null if collecting it failed.
                try {
                    fm.popBackStackImmediate();
                } catch (IllegalStateException e) {
                    throw new MuseumActivityDebugException(e.getMessage() + "; ANDROID-5261:" + debugInfo, e);
                }
                onUiFeaturePostResume();
                return true;
            } else if ("museum_info_fragment".equals(mFragmentTag)
                    || "museum_player_flyleaf".equals(mFragmentTag)
                    || "museum_indoor_map".equals(mFragmentTag)
                    || "museum_search_fragment".equals(mFragmentTag)
                    || "museum_qr_handler_fragment".equals(mFragmentTag)
                    || "fragment_numpad".equals(mFragmentTag)) {

                // Reached with an empty stack on a non-home screen. Up finishes the activity if
                // the shown progress fragment displays an error, else it returns to home.
                boolean needToFinishActivity = false;
                Fragment fragment = fm.findFragmentByTag(mFragmentTag);
                // the search fragment is not checked for a shown error
                if (fragment != null && fragment instanceof AMuseumProgressFragment && !"museum_search_fragment".equals(mFragmentTag)) {
                    needToFinishActivity = ((AMuseumProgressFragment) fragment).isErrorShown();
                }
                if (needToFinishActivity) {
                    finish();
                } else {
                    resetFragment("museum_fragment_tag");
                }
                return true;
            } else if (!mInternalView) {
                // Used when the activity was opened from outside the app. Up finishes it and
                // starts the main activity in a new task.
                Intent intent = new Intent(MuseumActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                finish();
                startActivity(intent);
            }
            return super.onUiFeatureHomeButtonPressed();
        }

        /**
         * Sets the tag before the base resetFragment runs, because getFragmentTag and
         * createFragment read it.
         */
        protected void resetFragment(String fragmentTag) {
            mFragmentTag = fragmentTag;
            resetFragment();
        }

        /**
         * Pushes the new fragment and names its back stack entry with the previous tag, the name
         * that Back and Up read to restore mFragmentTag. commit is asynchronous, unlike the
         * immediate pops used elsewhere.
         */
        protected void resetFragmentWithBackStack(String pushFragmentTag) {
            final FragmentManager fm = mUiFeatureManager.getActivity().getSupportFragmentManager();
            String currentTage = mFragmentTag;
            mFragmentTag = pushFragmentTag;
            fm.beginTransaction().replace(mUiFeatureManager.getFragmentContainerViewId(), createFragment(), getFragmentTag()).addToBackStack(currentTage).commit();
            onUiFeaturePostResume();
        }

        /**
         * Logs but continues for items that are neither collection nor exhibit; such items take
         * the collection path, with their own UUID as parent.
         */
        void showItem(IMTGObject item, String forcePlayActivationType) {
            if (!(item.isCollection() || item.isExhibit())) {
                Log.e(LOG_TAG, "Can not show item, which is not a collection or exhibit, uuid is %s, type is %s", item.getUuid(),
                        item.getType());
            }

            String itemUuid = null;
            String itemParentUuid;
            // An exhibit is shown with the museum as parent; a collection becomes the parent with
            // nothing selected.
            if (item.isExhibit()) {
                itemUuid = item.getUuid();
                itemParentUuid = getMuseumUUID();
            } else {
                itemParentUuid = item.getUuid();
            }

            // reuse MuseumPlayerFlyleafFragment only if we show the same parent as before or if we show a unit from the current parent
            if (mFragmentTag.equals("museum_player_flyleaf")) {
                // Same collection as currently shown: the selection is cleared and the existing
                // fragment is asked to show it.
                if (item.isCollection() && item.getUuid().equals(mParentUUID)) {
                    mSelectedUUID = null;
                    mForcePlayActivationType = null;
                    MuseumPlayerFlyleafFragment frag = (MuseumPlayerFlyleafFragment) getSupportFragmentManager().findFragmentByTag(mFragmentTag);
                    frag.showItem(item.getUuid(), forcePlayActivationType);
                } else if (item.isExhibit() && IMTGObjectUtils.hasParent(item, mParentUUID, getMuseumLanguage())) {
                    mSelectedUUID = itemUuid;
                    mForcePlayActivationType = forcePlayActivationType;
                    MuseumPlayerFlyleafFragment frag = (MuseumPlayerFlyleafFragment) getSupportFragmentManager().findFragmentByTag(mFragmentTag);
                    frag.showItem(itemUuid, forcePlayActivationType);
                } else {
                    // Otherwise the player restarts on the new parent. Example: the player shows
                    // collection C and exhibit E is outside C, so the parent becomes the museum
                    // UUID with E selected.
                    mParentUUID = itemParentUuid;
                    mSelectedUUID = itemUuid;
                    mForcePlayActivationType = forcePlayActivationType;
                    MuseumPlayerFlyleafFragment frag = (MuseumPlayerFlyleafFragment) getLoadedFragment();
                    frag.restart(mParentUUID, mSelectedUUID, mForcePlayActivationType);
                }
            } else {
                // backToPlayer = false keeps the current back stack
                showPlayList(itemParentUuid, itemUuid, false, forcePlayActivationType, false);
            }
        }

        /**
         * Thrown with back stack details when popping the back stack fails.
         */
        class MuseumActivityDebugException extends IllegalStateException {

            MuseumActivityDebugException(String message, Throwable cause) {
                super(message, cause);
            }
        }

    }
}
