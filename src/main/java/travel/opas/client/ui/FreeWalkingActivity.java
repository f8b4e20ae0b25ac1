/*
 * Runs the free-walking map screen: one UI feature shows a playback fragment, while headless
 * canister fragments, created by tag, hold the nearby-object search, the detail load for a single
 * object, bookmark auth results and the playback client. Fragments reach these through the
 * interface methods below. Each looks its fragment up by tag and does nothing, or returns null,
 * when that fragment is not attached. Launch extras set two flags: one decides what the Up button
 * does, and the other decides whether search uses location and whether stopping playback closes
 * the screen. Playback creation is passed on to registered listeners, and when a preference
 * enables it, a mock location route runs from onCreate until onDestroy.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.PredefinedPaths1_2;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.filter.Filter;
import org.tellevik.framework.location.mock.MockLocationService;
import org.tellevik.framework.sort.Sort;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.data.mtg.object.MTGObjectExtendedCanisterFragment;
import travel.opas.client.data.search.SearchCanisterFragment;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.fwm.IFreeWalkingPlaybackBinder;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.bookmarks.BookmarksAuthResultFragment;
import travel.opas.client.ui.feature.DefaultProgressFragmentCreator;
import travel.opas.client.ui.fwm.FreeWalkingPlaybackCanisterFragment;
import travel.opas.client.ui.fwm.FreeWalkingPlaybackFragment;
import travel.opas.client.ui.fwm.IFreeWalkingActivity;
import travel.opas.client.ui.fwm.playback.FreeWalkingPlaybackClientFragment;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class FreeWalkingActivity extends ABaseUiFeatureFragmentActivity implements IFreeWalkingActivity {
    private static final String LOG_TAG = "FreeWalkingActivity";

    /**
     * A single Sort instance is passed unchanged to every search request; nothing in this class
     * configures it.
     */
    private final Sort mSort = new Sort();

    /**
     * True when the screen was opened from inside the app; onHomeButtonPressed then only finishes,
     * instead of also starting MainActivity.
     */
    private boolean mInternalView;

    /**
     * Copy-on-write lets a listener add or remove itself inside onPlaybackCreated without a
     * ConcurrentModificationException, because the loop iterates a snapshot.
     */
    private CopyOnWriteArrayList<IPlaybackCreationListener> mPlaybackCreationListeners = new CopyOnWriteArrayList<>();
    /**
     * Read from the "playback_mode" extra. It switches location on in the search canister, is
     * passed to the playback fragment, and makes stopPlayback finish the activity.
     */
    private boolean mPlaybackMode;

    /**
     * Plain launch without playback mode or a selected pin; onCreate then reads "playback_mode" as
     * false.
     */
    public static Intent getLaunchIntent(Context context, boolean internalView) {
        Intent launchIntent = new Intent(context, FreeWalkingActivity.class);
        launchIntent.putExtra("is_internal_view", internalView);
        return launchIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with stopMockLocationService in onDestroy; both do something only when the
        // mock-locations preference is on.
        startMockLocationService();

        Intent i = getIntent();
        // Both flags stay false when the intent or the extra is missing.
        if (i != null) {
            mInternalView = i.getBooleanExtra("is_internal_view", false);
            mPlaybackMode = i.getBooleanExtra("playback_mode", false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent != null ? intent.getAction() : null;
        // A prefix match is used because getLaunchIntentWithSelection appends an optional label to
        // the action, so "view_selected_pin_action" and "view_selected_pin_actionX" both select a
        // pin. FreeWalkingFeature also calls this method once with the launch intent.
        if (action != null && action.startsWith("view_selected_pin_action")) {
            String objectUuid = intent.getStringExtra("travel.opas.client.extra.UUID");
            // The feature is found by the same id (13) that FreeWalkingFeature passes to its
            // superclass.
            FreeWalkingFeature feature = (FreeWalkingFeature) findFeature(13);
            feature.showSelectedPin(objectUuid);
        }
    }

    /**
     * Same as getLaunchIntent but with "playback_mode" set, so search uses location and
     * stopPlayback closes the screen.
     */
    public static Intent getLaunchIntentWithAutoStart(Context context, boolean internalView) {
        Intent launchIntent = new Intent(context, FreeWalkingActivity.class);
        launchIntent.putExtra("playback_mode", true);
        launchIntent.putExtra("is_internal_view", internalView);
        return launchIntent;
    }

    public static Intent getLaunchIntentWithSelection(Context context, String uuid, String label) {
        Intent launchIntent = new Intent(context, FreeWalkingActivity.class);
        String action = "view_selected_pin_action";
        // With label "a", the action becomes "view_selected_pin_actiona". Intent.filterEquals
        // compares actions, so intents with different labels stay distinct, for example as
        // PendingIntents.
        if (label != null) action += label;
        launchIntent.setAction(action);
        launchIntent.putExtra("travel.opas.client.extra.UUID", uuid);
        // A selection is always treated as internal, so Up just finishes back to the caller.
        launchIntent.putExtra("is_internal_view", true);
        return launchIntent;
    }

    @Override
    public void onPlaybackCreated(IFreeWalkingPlaybackBinder playbackBinder) {
        // Every listener registered at the moment of the call receives the same binder.
        for (IPlaybackCreationListener playbackCreationListener : mPlaybackCreationListeners) {
            playbackCreationListener.onPlaybackCreated(playbackBinder);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopMockLocationService();
        // Dropping listeners here keeps the activity from holding callers after it is destroyed.
        mPlaybackCreationListeners.clear();
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> uiFeatures) {
        uiFeatures.add(new FreeWalkingFeature());
    }

    @Override
    protected UiFeatureManager createUiManager(List<IUiFeature> features) {
        return new UiFeatureManager(this, features, R.layout.activity_outdoor_quest, R.id.Root);
    }

    @Override
    protected void onUiFeatureManagerCreated(UiFeatureManager uiFeatureManager) {
        super.onUiFeatureManagerCreated(uiFeatureManager);
        // The progress fragment shown while loading hides the action bar.
        uiFeatureManager.setCustomDefaultProgressFragmentCreator(new DefaultProgressFragmentCreator() {
            @Override
            public boolean isActionBarDisplayed() {
                return false;    //Don't show action bar while loading
            }
        });
    }

    @Override
    protected String[] getCanisterFragmentTags() {
        // Every tag here has a matching case in createCanisterFragment. The same strings are used
        // below for findFragmentByTag lookups.
        String[] canisterFragmentTags = {"mtg_object_search_canister_fragment", "free_walking_mode_playback_client_fragment",
                "free_walking_mode_playback_canister_fragment", "mtg_object_extended_canister_fragment", "BookmarksAuthResultFragment"};
        return canisterFragmentTags;
    }

    @Override
    protected ICanisterFragment createCanisterFragment(String tag) {
        switch (tag) {
            case "BookmarksAuthResultFragment":
                return new BookmarksAuthResultFragment();
            case "mtg_object_search_canister_fragment":
                // The search canister enables downloads, purchases and bookmarks, and uses
                // location only in playback mode.
                return new SearchCanisterFragment.Builder()
                        .enableDownloads()
                        .enablePurchases()
                        .enableBookmarks()
                        .useLocation(mPlaybackMode)
                        .build();
            case "free_walking_mode_playback_client_fragment":
                // The playback client is handed a launch intent for this activity with
                // internalView set to true.
                return FreeWalkingPlaybackClientFragment.getInstance(getLaunchIntent(FreeWalkingActivity.this, true));
            case "mtg_object_extended_canister_fragment":
                // The detail canister loads with mask 3 and checks downloads, bookmarks and parent
                // objects for the object requested through requestTA.
                return new MTGObjectExtendedCanisterFragment.Builder()
                        .setLoadMask(3)
                        .checkDownloads()
                        .checkBookmarks()
                        .checkParents()
                        .build();
            case "free_walking_mode_playback_canister_fragment":
                return FreeWalkingPlaybackCanisterFragment.getInstance();
        }
        // An unknown tag yields null.
        return null;
    }

    @Override
    public void addSearchCanisterListener(ICanisterListener canisterListener) {
        // A canister is addressed in two parts: the fragment tag, then the canister tag inside it.
        // removeSearchCanisterListener and getSearchCanisterData use the same pair.
        addCanisterListener("mtg_object_search_canister_fragment",
                "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG", canisterListener);
    }

    @Override
    public void removeSearchCanisterListener(ICanisterListener canisterListener) {
        removeCanisterListener("mtg_object_search_canister_fragment",
                "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG", canisterListener);
    }

    @Override
    public Location getSearchLocation() {
        // Stays null when the search fragment is not attached.
        Location result = null;
        FragmentManager fm = getSupportFragmentManager();
        SearchCanisterFragment searchCanisterFragment = (SearchCanisterFragment) fm.findFragmentByTag("mtg_object_search_canister_fragment");
        if (searchCanisterFragment != null) result = searchCanisterFragment.getSearchLocation();
        return result;
    }

    @Override
    public void addTACanisterListener(ICanisterListener canisterListener) {
        addCanisterListener("mtg_object_extended_canister_fragment", "CANISTER_TAG_MTG_OBJECT", canisterListener);
    }

    @Override
    public void removeTACanisterListener(ICanisterListener canisterListener) {
        removeCanisterListener("mtg_object_extended_canister_fragment", "CANISTER_TAG_MTG_OBJECT", canisterListener);
    }

    @Override
    public IDataRoot getSearchCanisterData() {
        // Null when the canister is missing or has not loaded data yet.
        IDataRoot result = null;
        ListDataRootCanister searchCanister = (ListDataRootCanister) findCanister("mtg_object_search_canister_fragment",
                "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG");

        if (searchCanister != null && searchCanister.hasData()) {
            result = searchCanister.getData();
        }

        return result;
    }

    @Override
    public void requestSearch() {
        // No search runs until the free-walking starting guide has been shown.
        if (!PreferencesHelper.getInstance(this).isFwmStartingGuideShown()) return;

        FragmentManager fm = getSupportFragmentManager();
        SearchCanisterFragment searchFragment = (SearchCanisterFragment) fm.findFragmentByTag("mtg_object_search_canister_fragment");
        if (searchFragment == null) return;
        // Any running request is cancelled before the parameters are replaced, so results for the
        // old settings do not arrive after the new request.
        searchFragment.cancelRequest();
        // Only tourist attractions and museums are searched, in the user's languages, with the
        // free-walking flag set.
        LinkedList<String> typeFilter = new LinkedList<>();
        typeFilter.add("tourist_attraction");
        typeFilter.add("museum");
        Filter filter = new Filter().setLanguageFilter(Arrays.asList(PreferencesHelper.getInstance(this).getLanguages()))
                .setTypeFilter(typeFilter).setFreeWalkingFilter(true);
        searchFragment.setSort(mSort);
        searchFragment.setFilter(filter);
        // Results are capped at 100, in short form, with the path set needed by the free-walking
        // map.
        searchFragment.setLimit(100);
        searchFragment.setForm("short");
        searchFragment.setIncludePaths(PredefinedPaths1_2.SET_FREE_WALKING_MAP);

        searchFragment.request(null);
    }

    @Override
    public void requestTA(String uuid, String lang) {
        FragmentManager fravmentManager = getSupportFragmentManager();
        MTGObjectExtendedCanisterFragment taCanisterFragment = (MTGObjectExtendedCanisterFragment) fravmentManager.findFragmentByTag("mtg_object_extended_canister_fragment");
        if (null == taCanisterFragment) return;
        // With a null uuid the selected object is left unchanged, and the previously set object is
        // requested again.
        if (null != uuid) {
            // An explicit language narrows the load to one language; otherwise all of the user's
            // preferred languages are passed.
            if (null != lang) {
                taCanisterFragment.setSpecificObject(uuid, lang);
            } else {
                String[] lanugages = PreferencesHelper.getInstance(this).getLanguages();
                taCanisterFragment.setSpecificObject(uuid, lanugages);
            }
        }
        taCanisterFragment.request(null);
    }

    @Override
    public String getRequestedTA() {
        FragmentManager fravmentManager = getSupportFragmentManager();
        MTGObjectExtendedCanisterFragment taCanisterFragment = (MTGObjectExtendedCanisterFragment) fravmentManager.findFragmentByTag("mtg_object_extended_canister_fragment");
        // Returns the UUID last set through requestTA, or null when the fragment is not attached.
        if (null != taCanisterFragment)
            return taCanisterFragment.getSpecificObjectUUID();
        return null;
    }

    @Override
    public void forgetTA() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        MTGObjectExtendedCanisterFragment taCanisterFragment = (MTGObjectExtendedCanisterFragment) fragmentManager.findFragmentByTag("mtg_object_extended_canister_fragment");
        if (null != taCanisterFragment) {
            // Invalidates the detail canister; nothing happens if the fragment is absent.
            taCanisterFragment.invalidate(null);
        }
    }

    @Override
    public void setMapCenter(Location location) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SearchCanisterFragment searchFragment = (SearchCanisterFragment) fragmentManager.findFragmentByTag("mtg_object_search_canister_fragment");
        if (searchFragment != null) {
            // Only the stored search location changes here; a new search runs only when
            // requestSearch is called.
            searchFragment.setSearchLocation(location);
        }
    }

    @Override
    public void addPlaybackCreationListener(IPlaybackCreationListener playbackCreationListener) {
        // Duplicates are skipped, so a listener registered twice is still called once per
        // creation.
        if (!mPlaybackCreationListeners.contains(playbackCreationListener)) {
            mPlaybackCreationListeners.add(playbackCreationListener);
        }
    }

    @Override
    public void removePlaybackCreationListener(IPlaybackCreationListener playbackCreationListener) {
        mPlaybackCreationListeners.remove(playbackCreationListener);
    }

    @Override
    public void preparePlayback(final IPlaybackGroupBinder.IPlaybackPrepareListener playbackPrepareListener) {
        // The binder comes from the playback client fragment and is null while that fragment is
        // not attached, in which case only an error is logged.
        IPlaybackGroupBinder playbackBinder = getPlaybackBinder();

        if (playbackBinder != null) {
            playbackBinder.preparePlayback(playbackPrepareListener);
        } else {
            Log.e(LOG_TAG, "Cannot prepare playback, binder is null");
        }
    }

    @Override
    public IAuthResultListener getAuthResultsListener() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Returns null when the bookmarks auth fragment is not attached.
        return (BookmarksAuthResultFragment) fragmentManager
                .findFragmentByTag("BookmarksAuthResultFragment");
    }

    @Override
    public void startPlayback() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Start is delegated to the headless playback client fragment.
        FreeWalkingPlaybackClientFragment clientFragment = (FreeWalkingPlaybackClientFragment) fragmentManager.
                findFragmentByTag("free_walking_mode_playback_client_fragment");
        if (clientFragment != null) {
            clientFragment.startPlayback();
        } else {
            Log.e(LOG_TAG, "Could not start playback, client fragment is null");
        }
    }

    @Override
    public void stopPlayback() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FreeWalkingPlaybackClientFragment clientFragment = (FreeWalkingPlaybackClientFragment) fragmentManager.
                findFragmentByTag("free_walking_mode_playback_client_fragment");
        if (clientFragment != null) {
            clientFragment.stopPlayback();
        } else {
            Log.e(LOG_TAG, "Could not stop playback, client fragment is null");
        }

        // In playback mode the screen exists only for this playback, so stopping it also closes
        // the activity, even when the client fragment was missing.
        if (mPlaybackMode) {
            finish();
        }
    }

    @Override
    public boolean onHomeButtonPressed() {
        // The Up press is reported as a statistic before navigating.
        StatisticHelper.onNavigation(this, "Up");
        // When launched from outside the app, Up opens MainActivity first so the user lands in the
        // app rather than leaving it.
        if (!mInternalView)
            startActivity(new Intent(FreeWalkingActivity.this, MainActivity.class));
        finish();
        return true;
    }

    @Override
    public View getMainToolbarView() {
        return getToolbar();
    }

    @Override
    public boolean isPlaybackMode() {
        return mPlaybackMode;
    }

    @Override
    public IFreeWalkingPlaybackBinder getPlaybackBinder() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FreeWalkingPlaybackClientFragment clientFragment = (FreeWalkingPlaybackClientFragment) fragmentManager.
                findFragmentByTag("free_walking_mode_playback_client_fragment");
        // Null until the client fragment is attached.
        return clientFragment != null ? clientFragment.getPlaybackBinder() : null;
    }

    private void startMockLocationService() {
        // The route is replayed through MockLocationService only when the mock-locations
        // preference is on.
        if (PreferencesHelper.getInstance(this).isMockLocationsEnabled()) {
            // Route replayed by the mock location service, "lat,lon" points separated by ';'
            String locationSequence =
                    "52.3817620772659,4.896485209465027;52.380691326839354,4.895940721035004;52.37968604210278,4.8947954177856445;52.37958780458175," +
                            "4.894613027572632;52.3785366494262,4.896640777587891;52.3778866235145,4.897257685661316;52.377236588034194,4.898175001144409;" +
                            "52.37695823238367,4.898507595062256;52.37661807920768,4.898963570594788;52.37652923376877,4.899242520332336;52.37627202374968," +
                            "4.899605959653854;52.376410790114335,4.899962693452835;52.37603805464178,4.900405257940292;52.37596389109393,4.900241978466511;" +
                            "52.37589670548642,4.90016033872962;52.37582257273545,4.900124296545982;52.37481974751709,4.899204969406128;52.374426752817264," +
                            "4.900460243225098;52.37393550452476,4.9002134799957275;52.37303159338962,4.900267124176025;52.372140764316384,4.899478554725647;52.37259600641852,4.89815890789032;52.372352688615926,4.897896035535837;52.372638582777995,4.897005558013916;52.37144151640943,4.895535707473755;52.371013283010214,4.895082414150238;52.37071073320145,4.894963055849075;52.37077500985647,4.894457459449768;52.37086344128001,4.893108308315277;52.370879817450124,4.892563819885254;52.370880636258484,4.892479330301285;52.37087121996157,4.892544373869896;52.370858528427746,4.89253431558609;52.370915845003005,4.892510175704956;52.37084952153064,4.892543703317642;52.37086180366268,4.89253968000412;52.3708732669828,4.8924994468688965;52.371405489285344,4.892714023590088;52.372697534592724,4.89290714263916;52.37308399454029,4.892472624778748;52.3731265704294,4.892386794090271;52.37359817753297,4.891984462738037;52.37374115488943,4.8905763030052185;52.374173455577726,4.890871345996857;52.37442920904504,4.890159219503403;52.3746183381703,4.889369308948517;52.37458498154394,4.888936802744865;52.37490531927948,4.8877425491809845;52.37552633845121,4.885793924331665;52.37468129903866,4.8849570751190186;52.374445446135354,4.884625822305679;52.37437221720062,4.8845574259758;52.37434427594192,4.884510487318039;52.37433513341642,4.884495735168457;52.37430721623579,4.884476959705353;52.37412136077134,4.884641915559769;52.37352940181068,4.884688854217529;52.3714202276578,4.884527921676636;52.37036560281065,4.884506464004517;52.370404906051675,4.882553815841675;52.370267344554996,4.882489442825317;52.369677790431034,4.880644083023071;52.369391198778544,4.879753589630127;52.369271648568194,4.8798903822898865;52.36949764732368,4.880692362785339;52.369153735715,4.880960583686829;52.36859036996102,4.881293177604675;52.36893101057801,4.882398247718811;52.36887532911828,4.884270429611206;52.3692757427588,4.884279817342758;52.36887532911828,4.884270429611206;52.36880654604173,4.886502027511597;52.36763394187944,4.8864054679870605;52.366651288722196,4.888046979904175;52.36737190317477,4.889967441558838;52.367078745531735,4.891539216041565;52.3670476281258,4.8931968212127686;52.3669935820529,4.8952943086624146;52.36699849533494,4.898614883422852;52.36673972840148,4.899631440639496;52.366297528234725,4.900283217430115;52.365740677283874,4.900460243225098;52.36548517861617,4.900556802749634;52.36163286577321,4.902563095092773;52.3607352548392,4.898046255111694;52.3596672706309,4.898478090763092;52.35963548927603,4.89841103553772;52.35957757600607,4.898319840431213;52.359415418446396,4.898354709148407;52.35938761994786,4.898175001144409";

            MockLocationService.startService(this, locationSequence, 10.0F, 0L, true, false);

            Log.v(LOG_TAG, "the mock service started successfully");
        }
    }

    private void stopMockLocationService() {
        // Uses the same preference check as startMockLocationService.
        if (PreferencesHelper.getInstance(this).isMockLocationsEnabled()) {
            Log.v(LOG_TAG, "stop the mock service");
            MockLocationService.stopService(this);
        }
    }

    /**
     * The screen's only UI feature. It shows FreeWalkingPlaybackFragment under the tag
     * "free_walking_mode_fragment", forwards back presses to it, and hands the launch intent to
     * onNewIntent once.
     */
    private final class FreeWalkingFeature extends AUiFeatureOneFragment {
        private boolean mHandleIntent;

        FreeWalkingFeature() {
            super(13);
        }

        @Override
        public void onUiFeatureCreate(UiFeatureManager uiFeatureManager, Bundle savedInstanceState) {
            super.onUiFeatureCreate(uiFeatureManager, savedInstanceState);
            // The launch intent is handled only on a fresh start. After recreation from saved
            // state, the selection is not applied again.
            mHandleIntent = savedInstanceState == null;
        }

        @Override
        public void onUiFeatureStart() {
            super.onUiFeatureStart();

            // The launch intent is routed through onNewIntent once the feature has started, so a
            // pin selection made at launch reaches the loaded fragment. The flag is then cleared
            // so later starts skip this step.
            if (mHandleIntent) {
                FreeWalkingActivity.this.onNewIntent(FreeWalkingActivity.this.getIntent());
                mHandleIntent = false;
            }
        }

        @Override
        protected Fragment createFragment() {
            // The fragment gets the playback-mode flag read from the launch intent.
            return FreeWalkingPlaybackFragment.getInstance(mPlaybackMode);
        }

        @Override
        public boolean onUiFeatureBackPressed() {
            StatisticHelper.onNavigation(FreeWalkingActivity.this, "Back");
            // When the fragment is loaded it decides whether the back press is consumed; otherwise
            // the default feature handling applies.
            Fragment fragment = getLoadedFragment();
            if (fragment != null) {
                return ((FreeWalkingPlaybackFragment) fragment).onBackPressed();
            } else {
                return super.onUiFeatureBackPressed();
            }
        }

        /**
         * Called from onNewIntent for pin-selection intents and forwards the object UUID to the
         * loaded map fragment.
         */
        void showSelectedPin(String objUUID) {
            FreeWalkingPlaybackFragment fragment = (FreeWalkingPlaybackFragment) getLoadedFragment();
            fragment.showSelectedPin(objUUID);
        }

        @Override
        protected String getFragmentTag() {
            return "free_walking_mode_fragment";
        }
    }
}
