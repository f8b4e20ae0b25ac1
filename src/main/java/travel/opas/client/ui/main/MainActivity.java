/*
 * Hosts the app's home screen as a chain of UI features: setup features, an MTG object lookup (id
 * 3), a details feature (13), an optional dashboard (10), and MainFeature (15). MainFeature swaps
 * one fragment between explore, featured, free walking and search states, driven by a bottom
 * navigation bar and a side drawer. Data comes from canister fragments that createCanisterFragment
 * builds by tag. The state objects find those fragments again by the same tags and forward
 * listener registration to the activity. One shared listener watches the user-consent and ad-free
 * canisters and shows or dismisses the consent dialog once both have delivered data.
 */
package travel.opas.client.ui.main;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.ads.consent.ConsentStatus;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import kotlinx.coroutines.GlobalScope;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.PredefinedPaths1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.filter.Filter;
import org.tellevik.framework.sort.Sort;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.api.ApiCallBox;
import travel.opas.client.data.location.LocationByIpCanisterFragment;
import travel.opas.client.data.mtg.object.MTGObjectExtendedCanisterFragment;
import travel.opas.client.data.search.SearchCanisterFragment;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.fwm.IFreeWalkingPlaybackBinder;
import travel.opas.client.push.PushInstallation;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.BookmarksActivity;
import travel.opas.client.ui.CityActivity;
import travel.opas.client.ui.DownloadActivity;
import travel.opas.client.ui.FollowUsActivity;
import travel.opas.client.ui.HistoryActivity;
import travel.opas.client.ui.OutdoorQuestActivity;
import travel.opas.client.ui.OutdoorTourActivity;
import travel.opas.client.ui.PurchaseActivity;
import travel.opas.client.ui.QRCodeReaderActivity;
import travel.opas.client.ui.SettingsActivity;
import travel.opas.client.ui.WebshopActivity;
import travel.opas.client.ui.ad_free.AdFreeNudgeActivity;
import travel.opas.client.ui.add_phone.PhoneNumberActivity;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.base.feature.AUiFeatureDetails;
import travel.opas.client.ui.bookmarks.BookmarksAuthResultFragment;
import travel.opas.client.ui.explore.ExploreCanisterFragment;
import travel.opas.client.ui.explore.ExploreFragment;
import travel.opas.client.ui.explore.ExplorePreferencesHelper;
import travel.opas.client.ui.feature.SplashProgressFragmentCreator;
import travel.opas.client.ui.feature.ad.UserConsentCanister;
import travel.opas.client.ui.feature.ad.UserConsentCanisterFragment;
import travel.opas.client.ui.feature.ad.UserConsentDialogFragment;
import travel.opas.client.ui.feature.ad_free.AdFreeCanisterFragment;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeCanister;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeData;
import travel.opas.client.ui.feature.dashboard.UIFeatureDashboard;
import travel.opas.client.ui.feature.mtg.UIFeatureObtainMTGObject;
import travel.opas.client.ui.feature.setup.UiSetupFeaturesListFiller;
import travel.opas.client.ui.featured.FeaturedGuidesCanisterFragment;
import travel.opas.client.ui.featured.FeaturedGuidesFragment;
import travel.opas.client.ui.fwm.FreeWalkingExploreFragment;
import travel.opas.client.ui.fwm.IFreeWalkingActivity;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.ui.region.RegionListCanisterFragment;
import travel.opas.client.ui.region.RegionSearchCanisterFragment;
import travel.opas.client.ui.search.SearchTabFragment;
import travel.opas.client.ui.user.story.UserStoryListActivity;
import travel.opas.client.util.ExternalServicesHelper;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Implements IMainActivity by handing out the state objects kept inside mMainFeature, so those
 * getters only work once requestUiFeatures has built it. Region data arriving by intent survives
 * recreation through the saved instance state. It is pushed into the explore canister on every
 * explore request.
 */
public class MainActivity extends ABaseUiFeatureFragmentActivity implements IMainActivity {
    private static final String LOG_TAG = MainActivity.class.getSimpleName() ;

    /**
     * Serves as both the intent extra key and the saved-state key for mRegionData, so onCreate
     * reads it the same way from either source.
     */
    private static final String INTENT_EXTRA_REGION_DATA = MainActivity.class.getSimpleName() + "#REGION_UUID" ;

    /**
     * Region shown by explore, or null for none. It is written by onCreate, onNewIntent and
     * ExploreState.setCurrentRegion, and read by requestExplore, which hands it to the explore
     * canister on every request.
     */
    private RegionData mRegionData ;

    /**
     * Assigned in requestUiFeatures. SearchState's constructor also writes it with the MainFeature
     * under construction, which is the same object requestUiFeatures stores a moment later. It is
     * null until then.
     */
    private MainFeature mMainFeature;
    /**
     * Set when the consent dialog is shown and cleared when it is answered or dismissed: show()
     * commits later, and until then the tag lookup does not find the dialog.
     */
    private boolean mUserConsentDialogOpen;
    /**
     * Registered on both the user-consent canister and the ad-free canister, so one instance sees
     * both datasets and decides about the consent dialog only when it holds a value from each.
     */
    final private SimpleCanisterListener mUserConsentListener = new SimpleCanisterListener(true) {
        // Each update carries data from only one canister, so the latest value of each is kept
        // across calls; each stays null until its canister has reported.
        private ConsentStatus status = null;
        private AdFreeNudgeData adFreeNudgeData = null;

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            // The canister's type tells which of the two fields this update refreshes; an update
            // from any other canister changes neither field.
            if (canister instanceof UserConsentCanister) {
                status = ((UserConsentCanister) canister).getData();
            } else if (canister instanceof AdFreeNudgeCanister) {
                adFreeNudgeData = ((AdFreeNudgeCanister)canister).getData();
            }

            // Read fresh on every update. When getAdsFreeFeature is true, the dialog is never
            // opened and an open one is dismissed.
            boolean enableAds = ExternalServicesHelper.Companion.getInstance(getApplicationContext()).getAdsFreeFeature();
            if (status != null && adFreeNudgeData != null) {
                FragmentManager fm = getSupportFragmentManager();
                // The dialog is wanted only when consent is UNKNOWN, the nudge data shows no
                // purchase, and the flag is false. For example, an UNKNOWN status together with
                // mHasPurchase true falls to the else branch and closes any dialog.
                if (status == ConsentStatus.UNKNOWN && !adFreeNudgeData.mHasPurchase && !enableAds) {
                    Fragment userConsentFragment = fm.findFragmentByTag("user_consent_dialog_fragment_tag");
                    // Looking up the tag and the flag first keeps repeated canister updates, also
                    // those delivered in the same turn, from stacking a second consent dialog.
                    if (userConsentFragment == null && !mUserConsentDialogOpen) {
                        // Request code 5467 is the one onActivityResult answers by re-requesting
                        // ad-free data. The flag is set right after show(), because show() commits
                        // later and the tag lookup cannot see the dialog yet.
                        UserConsentDialogFragment.createInstance(adFreeNudgeData, 5467, false).show(fm, "user_consent_dialog_fragment_tag");
                        mUserConsentDialogOpen = true;
                    }
                } else {
                    // Once the dialog is no longer wanted, the flag is cleared and any dialog
                    // found under the tag is dismissed; the cast assumes only a
                    // UserConsentDialogFragment is stored under that tag.
                    mUserConsentDialogOpen = false;
                    UserConsentDialogFragment fragment = (UserConsentDialogFragment) fm.findFragmentByTag("user_consent_dialog_fragment_tag");
                    if (fragment != null) {
                        fragment.dismiss();
                    }
                }
            }
        }
    };

    /**
     * Builds an explicit intent whose SHOW_REGION action and parcelable region are read by
     * onCreate on a fresh start and by onNewIntent when the activity already runs.
     * requestUiFeatures skips setup, lookup, details and dashboard features for this action.
     */
    public static Intent getShowRegionLaunchIntent(final Context ctx, final RegionData regionData) {
        Intent intent = new Intent(ctx, MainActivity.class) ;
        intent.setAction("INTENT_ACTION_SHOW_REGION") ;
        intent.putExtra(INTENT_EXTRA_REGION_DATA, regionData) ;
        return intent ;
    }

    /**
     * The SHOW_FEATURED action switches a running activity to state 1 in onNewIntent. On any
     * launch after the first, requestUiFeatures turns it into the starting-guide flag, which
     * leaves out the dashboard.
     */
    public static Intent getShowFeaturedLaunchIntent(final Context ctx) {
        Intent intent = new Intent(ctx, MainActivity.class) ;
        intent.setAction("INTENT_ACTION_SHOW_FEATURED") ;
        return intent ;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;

        // Both push calls only start background work and do not block onCreate.
        PushInstallation.saveSessionStartInBackground(this);
        PushInstallation.savePreferredLanguagesInBackground(this, PreferencesHelper.getInstance(this).getLanguages(), false);

        // On a fresh start, the stored explore filter bitmask is reset to the defaults, so a
        // filter chosen in an earlier session does not carry over; on recreation, the saved region
        // replaces the intent's.
        if (savedInstanceState == null) {
            Filter filter = new Filter() ;
            filter.setDefault() ;
            ExplorePreferencesHelper.storeFilterBitmask(this, filter.getValueAsBitmask()) ;

            if ("INTENT_ACTION_SHOW_REGION".equals(getIntent().getAction())) {
                mRegionData = getIntent().getParcelableExtra(INTENT_EXTRA_REGION_DATA) ;
            }
        } else {
            // Null when no region was saved, because onSaveInstanceState writes the key only for a
            // non-null region.
            mRegionData = savedInstanceState.getParcelable(INTENT_EXTRA_REGION_DATA) ;
        }
        // The refresh runs in GlobalScope, a coroutine scope not bound to this activity, so it is
        // not cancelled when the activity is destroyed.
        ApiCallBox apiCallBox = new ApiCallBox(getApplicationContext(), this);
        apiCallBox.refreshExternalServices(GlobalScope.INSTANCE);
        // Runs on every creation, including recreation, against whatever intent getIntent
        // currently returns.
        checkDynamicLink();
    }

    /**
     * Resolves a Firebase dynamic link carried by the launch intent. The phone-number screen opens
     * only when a non-null link comes back. The intent is built up front even when unused, and
     * both listeners are bound to this activity, so they are dropped when it stops. A failure only
     * prints the stack trace.
     */
    private void checkDynamicLink() {
        Intent intent = PhoneNumberActivity.getLaunchIntent(this, "add_phone_screen");
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, pendingDynamicLinkData -> {
                    Uri deepLink = null;
                    // The callback gets null data when the intent holds no dynamic link, so both
                    // checks are needed before opening the screen.
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.getLink();
                    }
                    if (deepLink != null) {
                        startActivity(intent);
                    }
                })
                .addOnFailureListener(this,
                        Throwable::printStackTrace);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2342 is the one the drawer's settings item uses. Re-requesting consent and
        // ad-free data makes mUserConsentListener re-evaluate the dialog, and syncFilter pushes
        // the stored filter into a loaded ExploreFragment.
        if (requestCode == 2342) {
            // Returned from the settings screen
            requestUserConsent();
            requestAdFreeData();
            // Guards the case where the result arrives before requestUiFeatures has created the
            // feature.
            if (mMainFeature != null) {
                mMainFeature.syncFilter();
            }
        } else if (requestCode == 5467) {
            // Returned from the user consent dialog
            requestAdFreeData();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState) ;

        // A null region is not written, so the restored value reads back as null.
        if (mRegionData != null) {
            outState.putParcelable(INTENT_EXTRA_REGION_DATA, mRegionData);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Handles launches into an already running activity; any other action only replaces the
        // stored intent.
        if ("INTENT_ACTION_SHOW_REGION".equals(intent.getAction())) {
            mRegionData = intent.getParcelableExtra(INTENT_EXTRA_REGION_DATA);

            // showRegion comes before switchState so the region is stored and the explore caches
            // are invalidated before a new ExploreFragment is built. When explore is already
            // current, switchState returns early and showRegion alone updates the visible
            // fragment. Both calls expect mMainFeature to be set.
            mMainFeature.getExploreInterface().showRegion(mRegionData);
            mMainFeature.switchState(0);
        } else if ("INTENT_ACTION_SHOW_FEATURED".equals(intent.getAction())) {
            // Switching to 1 when featured is already shown does nothing, because switchState
            // returns early for the current ID.
            mMainFeature.switchState(1);
        }

        // Later getIntent calls, such as the one in requestUiFeatures on recreation, then see this
        // intent rather than the one the activity started with.
        setIntent(intent);
    }

    @Override
    protected UiFeatureManager createUiManager(final List<IUiFeature> uiFeatures) {
        // Features are laid out in the drawer layout, inside the uiFeatureParentLayout container.
        return new UiFeatureManager(this, uiFeatures, R.layout.activity_drawer, R.id.uiFeatureParentLayout);
    }

    /**
     * Fills the feature list in a fixed order. The change listener in onUiFeatureManagerCreated
     * casts the feature shown before DetailsFeature to UIFeatureObtainMTGObject. That cast holds
     * only while DetailsFeature is added directly after the lookup feature. A SHOW_REGION launch
     * gets MainFeature alone.
     */
    @Override
    protected void requestUiFeatures(final List<IUiFeature> uiFeatures) {
        String action = getIntent().getAction() ;
        boolean showStartingGuide = false;
        if (!"INTENT_ACTION_SHOW_REGION".equals(action)) {
            // normal flow
            UiSetupFeaturesListFiller.addStandardSetupFeatures(uiFeatures);

            // get MTG Object feature
            UIFeatureObtainMTGObject mtgObjectFeature = new UIFeatureObtainMTGObject(3, null, null, true) ;
            uiFeatures.add(mtgObjectFeature);

            // get Details feature
            uiFeatures.add(new DetailsFeature());

            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(MainActivity.this);

            // A stored version below 1, such as 0 on a fresh install, is raised to 1 and leaves
            // showStartingGuide false, so the first launch always offers the dashboard. From the
            // next launch on, only a SHOW_FEATURED action turns on the starting guide.
            int startingGuideVersion = preferencesHelper.getStartingGuideVersion();
            if (startingGuideVersion < 1) {
                startingGuideVersion = 1;
                PreferencesHelper.getInstance(this).setStartingGuideVersion(startingGuideVersion);
            } else {
                showStartingGuide = "INTENT_ACTION_SHOW_FEATURED".equals(action);
            }

            // get dashboard feature
            if (!showStartingGuide) {
                // MainFeature later looks this feature up by id 10. When it is left out,
                // MainFeature keeps its current state ID instead of reading a dashboard choice.
                uiFeatures.add(new UIFeatureDashboard(this));
            }
        }

        // Built on every launch path and kept in mMainFeature, so the IMainActivity getters and
        // onNewIntent can reach its states.
        mMainFeature = new MainFeature(showStartingGuide) ;
        uiFeatures.add(mMainFeature) ;
    }

    @Override
    protected String[] getCanisterFragmentTags() {
        return new String[] {
                "featured_canister_fragment",
                "location_by_ip_fragment",
                "mtg_object_explore_canister_fragment",
                "travel.opas.client.data.region.search.RegionSearchCanisterFragment",
                "travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES",
                "travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES",
                "BookmarksAuthResultFragment",
                "mtg_object_search_canister_fragment",
                "mtg_object_extended_canister_fragment",
                "ad_free_canister_fragment",
                "user_consent_canister_fragment"
        } ;
    }

    /**
     * Maps each tag from getCanisterFragmentTags to a new canister fragment. The numeric and
     * boolean arguments are passed through as given.
     */
    @Override
    protected ICanisterFragment createCanisterFragment(final String fragmentTag) {
        if ("featured_canister_fragment".equals(fragmentTag)) {
            return FeaturedGuidesCanisterFragment.getInstance() ;
        }
        if ("mtg_object_explore_canister_fragment".equals(fragmentTag)) {
            return ExploreCanisterFragment.getInstance(null, null, 20) ;
        }
        if ("location_by_ip_fragment".equals(fragmentTag)) {
            return LocationByIpCanisterFragment.getInstance() ;
        }
        if ("travel.opas.client.data.region.search.RegionSearchCanisterFragment".equals(fragmentTag)) {
            return RegionSearchCanisterFragment.getInstance(true, true, false, true) ;
        }
        if ("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES".equals(fragmentTag)) {
            return RegionListCanisterFragment.getInstance(1) ;
        }
        if ("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES".equals(fragmentTag)) {
            return RegionListCanisterFragment.getInstance(0) ;
        }
        if ("BookmarksAuthResultFragment".equals(fragmentTag)) {
            return new BookmarksAuthResultFragment() ;
        }
        if ("mtg_object_search_canister_fragment".equals(fragmentTag)) {
            return new SearchCanisterFragment.Builder()
                    .enableDownloads()
                    .enablePurchases()
                    .enableBookmarks()
                    .build() ;
        }
        if ("mtg_object_extended_canister_fragment".equals(fragmentTag)) {
            return new MTGObjectExtendedCanisterFragment.Builder()
                    .setLoadMask(3)
                    .checkDownloads()
                    .checkBookmarks()
                    .checkParents()
                    .build() ;
        }
        if ("ad_free_canister_fragment".equals(fragmentTag)) {
            return AdFreeCanisterFragment.getInstance() ;
        }
        if ("user_consent_canister_fragment".equals(fragmentTag)) {
            return UserConsentCanisterFragment.getInstance();
        }

        // Reached only for a tag with no branch above, for instance one added to
        // getCanisterFragmentTags alone.
        throw new RuntimeException("Can't create fragment with tag " + fragmentTag) ;
    }

    @Override
    protected void onUiFeatureManagerCreated(final UiFeatureManager mgr) {
        final DrawerLayout drawer = findViewById(R.id.drawerLayout);
        // The drawer stays locked closed while setup features run; MainFeature unlocks it in
        // OnUiFeaturePostCreate.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mgr.setCustomDefaultProgressFragmentCreator(new SplashProgressFragmentCreator());
        // Reacts to two feature transitions: the lookup feature (3) becoming current, and the move
        // from it to DetailsFeature (13).
        mgr.setChangeListener(new UiFeatureManager.UiFeatureManagerChangeListener() {
            @Override
            public void onUiFeaturesChange(UiFeatureManager uiFeatureManager, IUiFeature oldFeature, IUiFeature newFeature) {
                if (newFeature != null) {
                    // A reference stored at install time is copied into the lookup feature once
                    // and then cleared, so later launches do not reopen it. An empty reference
                    // leaves the feature as created. isEmpty assumes the preference getter returns
                    // a non-null string.
                    if (newFeature.getId() == 3) {
                        UIFeatureObtainMTGObject mtgObjectFeature = (UIFeatureObtainMTGObject)newFeature;

                        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(MainActivity.this);
                        String uuid = preferencesHelper.getInstallMtgObjectReference();
                        String language = preferencesHelper.getInstallMtgObjectReferenceLanguage();

                        if (!uuid.isEmpty()) {

                            Log.d(LOG_TAG, "There is a UUID to start immediately, uuid=%s language=%s", uuid, language);
                            mtgObjectFeature.setUuid(uuid);
                            mtgObjectFeature.setLanguage(language);
                            preferencesHelper.clearInstallMtgObjectUuid();
                        } else {
                            Log.d(LOG_TAG, "There is no MTG object to start immediately, ref=" + uuid + ", lang=" + language);
                        }
                    } else if (newFeature.getId() == 13) {
                        // The cast relies on requestUiFeatures placing the lookup feature directly
                        // before DetailsFeature. With no UUID there is no object to show, so
                        // DetailsFeature is told to finish at once.
                        UIFeatureObtainMTGObject mtgObjectFeature = (UIFeatureObtainMTGObject) oldFeature;
                        DetailsFeature detailsFeature = (DetailsFeature) newFeature;

                        String uuid = mtgObjectFeature.getUuid();
                        if (uuid == null || uuid.isEmpty()) {
                            detailsFeature.setCompleteOnStart();
                        }
                    }
                }
            }
        });
    }

    @Override
    public IFeaturedContent getFeaturedContentInterface() {
        // These four getters return the state objects MainFeature stores under IDs 1, 8, 0 and 9,
        // each cast to its public interface.
        return mMainFeature.getFeaturedContentInterface() ;
    }

    @Override
    public IFreeWalking getFreeWalkingInterface() {
        return mMainFeature.getFreeWalkingInterface() ;
    }

    @Override
    public IExplore getExploreInterface() {
        return mMainFeature.getExploreInterface() ;
    }

    @Override
    public ISearch getSearchInterface() {
        return mMainFeature.getSearchInterface() ;
    }

    @Override
    protected void onAddCanisterListeners() {
        super.onAddCanisterListeners();
        // One listener instance goes on both canisters so it can combine consent status with nudge
        // data; the pairs removed in onRemoveCanisterListeners must match these fragment and
        // canister tags exactly.
        addCanisterListener("user_consent_canister_fragment", "UserConsentCanisterFragment#CANISTER_TAG_USER_CONSENT", mUserConsentListener);
        addCanisterListener("ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE", mUserConsentListener);
    }

    @Override
    protected void onRemoveCanisterListeners() {
        super.onRemoveCanisterListeners();
        removeCanisterListener("user_consent_canister_fragment", "UserConsentCanisterFragment#CANISTER_TAG_USER_CONSENT", mUserConsentListener);
        removeCanisterListener("ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE", mUserConsentListener);
    }

    /**
     * Feature 15, which shows one fragment at a time for the state picked by mCurrentStateID.
     * getFragmentTag and createFragment answer for the current state. switchState runs the old
     * state's onExit before the ID changes, and every drawer callback is forwarded to whichever
     * state is current.
     */
    private class MainFeature extends AUiFeatureOneFragment {

        /**
         * Both are set on the first OnUiFeaturePostCreate, so isDrawerOpen reports false before
         * then.
         */
        private DrawerLayout mDrawerLayout ;
        private ActionBarDrawerToggle mDrawerToggle ;
        /**
         * Set by syncActionBarState from the action bar's DISPLAY_SHOW_CUSTOM bit.
         */
        private boolean mCustomTitleShown ;
        // State IDs: 0 explore, 1 featured, 8 free walking, 9 search
        private int mCurrentStateID = 1 ;
        /**
         * Filled with all four states in the constructor. Every lookup dereferences the result
         * directly, so mCurrentStateID must always be one of the keys 0, 1, 8 or 9.
         */
        private HashMap<Integer, IMainFeatureState> mStates = new HashMap<>() ;

        /**
         * Keeps the drawer toggle and menu listeners from being built twice for this feature; the
         * bottom navigation listener is still set on every post-create.
         */
        private boolean mIsDrawerMenuInit = false ;
        private BottomNavigationView mBottomNavView;

        /**
         * The featured state receives the starting-guide flag so its first fragment can show the
         * guide. When the guide is shown, a pending first-launch event flag is cleared.
         */
        public MainFeature(boolean showStartingGuide) {
            super(15) ;

            FeaturedState featuredState = new FeaturedState(this) ;
            featuredState.setFirstStart(showStartingGuide) ;
            mStates.put(1, featuredState) ;

            ExploreState exploreState = new ExploreState(this) ;
            mStates.put(0, exploreState) ;

            FreeWalkingState fwmState = new FreeWalkingState(this);
            mStates.put(8, fwmState);

            mStates.put(9, new SearchState(this));

            if (showStartingGuide) {
                mCurrentStateID = 1;
                PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(MainActivity.this);

                if (preferencesHelper.shallSendFirstLaunchEvent()) {
                    preferencesHelper.setShallSendFirstLaunchEvent(false);
                }
            }
        }

        @Override
        public void onUiFeatureCreate(final UiFeatureManager mgr, final Bundle previousData) {
            super.onUiFeatureCreate(mgr, previousData);

            // On restore, the saved ID wins, defaulting to 0 when the key is missing. Otherwise
            // the dashboard choice decides: NONE and AROUND_ME give explore and may launch the
            // donation screen, SEARCH gives 9, FEELING_LUCKY gives 8. Without a dashboard, as on a
            // SHOW_REGION or starting-guide launch, the ID stays at its current value of 1 while
            // "Explore" is still reported.
            if (previousData != null) {
                mCurrentStateID = previousData.getInt("travel.opas.client.ui.main.EXTRA_STATE", 0);
            } else {
                String screen = "Explore";
                UIFeatureDashboard dashboardFeature = (UIFeatureDashboard) MainActivity.this.findFeature(10);
                if (dashboardFeature != null) {
                    switch (dashboardFeature.getDashboardChoice()) {
                        case NONE:
                        case AROUND_ME:
                            mCurrentStateID = 0;
                            launchDonation();
                            break;
                        case SEARCH:
                            mCurrentStateID = 9;
                            screen = "Search";
                            break;
                        case FEELING_LUCKY:
                            mCurrentStateID = 8;
                            screen = "FWM";
                            break;
                    }
                }
                StatisticHelper.onDashboardSelection(MainActivity.this, screen);
            }

            // Runs after the state ID is settled, so the title matches the state whose fragment is
            // created next.
            MainActivity.this.setTitle(mStates.get(mCurrentStateID).getTitle());
        }

        @Override
        public void onUiFeatureSaveInstanceState(final Bundle saveData) {
            super.onUiFeatureSaveInstanceState(saveData);

            // Stored under the key onUiFeatureCreate reads back on recreation.
            saveData.putInt("travel.opas.client.ui.main.EXTRA_STATE", mCurrentStateID);
        }

        IFeaturedContent getFeaturedContentInterface() {
            // The casts hold because the constructor stores each concrete state type under its own
            // ID.
            return (FeaturedState) mStates.get(1) ;
        }

        IExplore getExploreInterface() {
            return (ExploreState) mStates.get(0) ;
        }

        IFreeWalking getFreeWalkingInterface(){
            return (FreeWalkingState) mStates.get(8);
        }

        ISearch getSearchInterface() {
            return (SearchState) mStates.get(9);
        }

        @Override
        protected String getFragmentTag() {
            // Each state has its own tag, which lets ExploreState.showRegion find the explore
            // fragment through getFragmentTag.
            return mStates.get(mCurrentStateID).getFragmentTag() ;
        }

        @Override
        protected Fragment createFragment() {
            // onEnter runs each time a fragment is created for the state. For featured, that
            // invalidates its canister so a fresh list is fetched.
            Fragment f = mStates.get(mCurrentStateID).createFragment() ;
            mStates.get(mCurrentStateID).onEnter() ;
            return f ;
        }

        @Override
        public void onUiFeatureDestroy() {
            // Lets the current state cancel its outstanding requests before the feature goes away.
            mStates.get(mCurrentStateID).onExit() ;
            super.onUiFeatureDestroy() ;
        }

        /**
         * Re-selecting the current state returns early, so onExit and onEnter run only on real
         * changes. syncNavView comes last and selects the bottom navigation item, which calls the
         * item listener again. By then mCurrentStateID already equals the new ID, so that call
         * neither switches nor launches the donation screen a second time.
         */
        public void switchState(final int stateID) {
            if (mCurrentStateID == stateID) {
                return ;
            }

            mStates.get(mCurrentStateID).onExit() ;
            mCurrentStateID = stateID ;
            MainActivity.this.setTitle(mStates.get(mCurrentStateID).getTitle());
            resetFragment() ;
            syncNavView(mCurrentStateID);
        }

        @Override
        public void OnUiFeaturePostCreate(final Bundle savedInstanceState) {
            super.OnUiFeaturePostCreate(savedInstanceState);

            if (!mIsDrawerMenuInit) {
                mDrawerLayout = MainActivity.this.findViewById(R.id.drawerLayout);
                // Undoes the lock set in onUiFeatureManagerCreated, now that the main screen is
                // showing.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                Toolbar toolbar = MainActivity.this.getToolbar();

                // Forwards open, close and slide events to whichever state is current when they
                // happen, and invalidates the options menu on open and close so it can reflect the
                // drawer.
                mDrawerToggle = new ActionBarDrawerToggle(MainActivity.this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
                    @Override
                    public void onDrawerClosed(final View drawerView) {
                        super.onDrawerClosed(drawerView);
                        mStates.get(mCurrentStateID).onMenuDrawerClose(MainFeature.this);
                        MainActivity.this.invalidateOptionsMenu();
                    }

                    @Override
                    public void onDrawerOpened(final View drawerView) {
                        super.onDrawerOpened(drawerView);
                        mStates.get(mCurrentStateID).onMenuDrawerOpen(MainFeature.this);
                        MainActivity.this.invalidateOptionsMenu();
                    }

                    @Override
                    public void onDrawerSlide(final View drawerView, final float slideOffset) {
                        super.onDrawerSlide(drawerView, slideOffset);
                        mStates.get(mCurrentStateID).onMenuDrawerSlide(MainFeature.this, slideOffset);
                    }
                };
                mDrawerLayout.setDrawerListener(mDrawerToggle);

                // syncState matches the toolbar indicator to the drawer's present state, for
                // instance after recreation.
                mDrawerToggle.syncState();
                syncActionBarState();

                // No open or close callback has fired yet, so the current state is told the
                // drawer's present state directly.
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mStates.get(mCurrentStateID).onMenuDrawerOpen(this);
                } else {
                    mStates.get(mCurrentStateID).onMenuDrawerClose(this);
                }

                initDrawerClickListener(mDrawerLayout);

                mIsDrawerMenuInit = true;
            }

            // Looked up and made visible on every post-create, so the field never points at a view
            // from an older layout.
            mBottomNavView = MainActivity.this.findViewById(R.id.bottom_nav);
            mBottomNavView.setVisibility(View.VISIBLE);

            mBottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    // -1 marks an item not handled below. The listener always returns true, so the
                    // tapped item is shown as selected either way.
                    int newState = -1;
                    String screen = null;
                    switch (menuItem.getItemId()) {
                        case R.id.menu_item_explore:
                            newState = 0;
                            screen = "Explore";
                            // The donation screen is considered only when moving into explore or
                            // free walking from another tab, not when the tab is tapped again or
                            // re-selected by syncNavView.
                            if (mCurrentStateID != 0) {
                                launchDonation();
                            }
                            break;
                        case R.id.menu_item_let_me_search:
                            newState = 9;
                            screen = "Search";
                            break;
                        case R.id.menu_item_im_lucky:
                            newState = 8;
                            screen = "FWM";
                            if (mCurrentStateID != 8) {
                                launchDonation();
                            }
                            break;
                        case R.id.menu_item_show_starting_guide:
                            newState = 1;
                            screen = "EditorsChoice";
                            break;
                    }
                    // Statistics are recorded only for real tab changes; a repeat tap on the
                    // current tab does nothing.
                    if (newState != -1 && mCurrentStateID != newState) {
                        switchState(newState);
                        StatisticHelper.onTabSelection(MainActivity.this, screen);
                    }
                    return true;
                }
            });
            // Highlights the tab of the restored or dashboard-chosen state.
            syncNavView(mCurrentStateID);
        }

        /**
         * Uses one click listener for every drawer item. The drawer closes before the matching
         * screen starts, and any view wired to this listener needs a case below, since the default
         * throws. The webshop row is found by a raw numeric id and may be null.
         */
        private void initDrawerClickListener(final DrawerLayout layout) {
            TextView webshopTextView = layout.findViewById(2131362530);
            final PreferencesHelper prefs = PreferencesHelper.getInstance(MainActivity.this);

            View.OnClickListener menuOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final int id = v.getId();

                    layout.closeDrawer(GravityCompat.START);

                    switch (id) {
                        case R.id.menu_item_followUs:
                            Intent intentFollowUs = FollowUsActivity.getIntent(MainActivity.this);
                            startActivity(intentFollowUs);
                            break;
                        case R.id.menu_item_settings:
                            Intent intentSettings = SettingsActivity.getIntent(MainActivity.this);
                            // Started for a result with request code 2342, so onActivityResult
                            // refreshes consent, ad-free data and the explore filter on return.
                            startActivityForResult(intentSettings, 2342);
                            break;
                        case R.id.menu_item_ar_code:
                            Intent intentAr = new Intent(MainActivity.this, QRCodeReaderActivity.class);
                            startActivity(intentAr);
                            break;
                        case R.id.menu_item_webshop:
                            Intent webshopIntent = new Intent(MainActivity.this, WebshopActivity.class);
                            startActivity(webshopIntent);
                            // Clearing the new flag before redrawing means the trailing drawable
                            // becomes 0; for example, the new badge disappears after the first
                            // visit.
                            prefs.setWebshopNew(false);
                            if (webshopTextView != null) {
                                webshopTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_menu_shopping_cart, 0, prefs.isWebshopNew() ? R.drawable.ic_menu_status_new : 0, 0);
                            }
                            break;
                        case R.id.menu_item_bookmarks:
                            Intent intentBookmarks = BookmarksActivity.getIntent(MainActivity.this);
                            startActivity(intentBookmarks);
                            break;
                        case R.id.menu_item_downloads:
                            Intent intentDownloads = DownloadActivity.getIntent(MainActivity.this);
                            startActivity(intentDownloads);
                            break;
                        case R.id.menu_item_purchases:
                            Intent intentPurchases = PurchaseActivity.getIntent(MainActivity.this);
                            startActivity(intentPurchases);
                            break;
                        case R.id.menu_item_history:
                            Intent intentHistory = HistoryActivity.getIntent(MainActivity.this);
                            startActivity(intentHistory);
                            break;
                        case R.id.menu_item_user_story:
                            startActivity(new Intent(MainActivity.this, UserStoryListActivity.class));
                            // The flag is recorded only after the user-story screen has been
                            // started.
                            PreferencesHelper.getInstance(getContext()).setUserStoryLeftSideMenuClicked();
                            break;
                        default:
                            throw new RuntimeException("Unknown menu item id");
                    }
                }
            };

            // QR code and settings are always wired. In rental mode, the other seven items are
            // hidden and get no listener, so their cases can only be reached outside rental mode.
            layout.findViewById(R.id.menu_item_ar_code).setOnClickListener(menuOnClickListener);
            layout.findViewById(R.id.menu_item_settings).setOnClickListener(menuOnClickListener);

            if (PreferencesHelper.getInstance(MainActivity.this).isRentalModeEnabled()) {
                layout.findViewById(R.id.menu_item_downloads).setVisibility(View.GONE);
                layout.findViewById(R.id.menu_item_purchases).setVisibility(View.GONE);
                layout.findViewById(R.id.menu_item_history).setVisibility(View.GONE);
                layout.findViewById(R.id.menu_item_bookmarks).setVisibility(View.GONE);
                layout.findViewById(R.id.menu_item_followUs).setVisibility(View.GONE);
                layout.findViewById(R.id.menu_item_user_story).setVisibility(View.GONE);
                layout.findViewById(R.id.menu_item_webshop).setVisibility(View.GONE);
            } else {
                layout.findViewById(R.id.menu_item_downloads).setOnClickListener(menuOnClickListener);
                layout.findViewById(R.id.menu_item_purchases).setOnClickListener(menuOnClickListener);
                layout.findViewById(R.id.menu_item_history).setOnClickListener(menuOnClickListener);
                layout.findViewById(R.id.menu_item_bookmarks).setOnClickListener(menuOnClickListener);
                layout.findViewById(R.id.menu_item_followUs).setOnClickListener(menuOnClickListener);
                layout.findViewById(R.id.menu_item_user_story).setOnClickListener(menuOnClickListener);
                layout.findViewById(R.id.menu_item_webshop).setOnClickListener(menuOnClickListener);
            }

            // Sets the initial webshop badge: the status icon at the end only while isWebshopNew
            // is true.
            if (webshopTextView != null) {
                webshopTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_menu_shopping_cart, 0, prefs.isWebshopNew() ? R.drawable.ic_menu_status_new : 0, 0);
            }
        }

        /**
         * Inflates the custom action bar view and records whether custom display is enabled; it
         * does not change the display options itself.
         */
        private void syncActionBarState() {
            ActionBar actBar = MainActivity.this.getSupportActionBar();
            actBar.setCustomView(MainActivity.this.getLayoutInflater().inflate(R.layout.actionbar_drawer_view, null));
            mCustomTitleShown = (actBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0;
        }

        /**
         * False before OnUiFeaturePostCreate has found the drawer layout.
         */
        public boolean isDrawerOpen() {
            return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
        }

        @Override
        public boolean isActionBarDisplayed() {
            return true ;
        }

        @Override
        public boolean onUiFeatureBackPressed() {
            boolean inSearch = false;
            // Only explore gets a chance to consume back, and the cast assumes explore's loaded
            // fragment is an ExploreFragment. A true result, used here as inSearch, stops the base
            // handling.
            if (mCurrentStateID == 0) {
                ExploreFragment f = (ExploreFragment) getLoadedFragment();
                if (f != null) {
                    inSearch = f.onBackPressed();
                }
            }

            // Recorded on every back press, whether or not it is consumed.
            StatisticHelper.onNavigation(getContext(), "Back");

            return inSearch || super.onUiFeatureBackPressed();
        }

        /**
         * Only a loaded ExploreFragment takes the filter; the other states ignore the call.
         */
        public void syncFilter() {
            Fragment fragment = getLoadedFragment();
            if (fragment instanceof ExploreFragment) {
                ((ExploreFragment) fragment).syncFilter();
            }
        }

        /**
         * Maps the state ID to its tab; 0 and any ID not listed fall back to the explore item.
         * Before post-create the view is null and only an error is logged.
         */
        private void syncNavView(int stateId) {
            if (mBottomNavView != null) {
                int menuItemId = R.id.menu_item_explore;
                switch (stateId) {
                    case 9:
                        menuItemId = R.id.menu_item_let_me_search;
                        break;
                    case 8:
                        menuItemId = R.id.menu_item_im_lucky;
                        break;
                    case 1:
                        menuItemId = R.id.menu_item_show_starting_guide;
                        break;
                }
                mBottomNavView.setSelectedItemId(menuItemId);
            } else {
                Log.e(LOG_TAG, "Could not sync bottom nav view - view is NULL");
            }
        }
    }

    /**
     * Feature 13. It shows the object found by the lookup feature, or, after setCompleteOnStart,
     * finishes without showing anything.
     */
    private class DetailsFeature extends AUiFeatureDetails {

        private boolean mCompleteOnStart ;

        DetailsFeature() {
            super(13) ;
        }


        /**
         * Returns the object with its language, or null after showing a toast or logging. Error
         * code 3 gets the deprecated-API toast and other errors the generic one. An empty language
         * falls back to the first content's language. For example, "" with contents[0] in "en"
         * yields the object paired with "en", while no contents leaves it empty and returns null.
         * isEmpty assumes getLanguage never returns null.
         */
        @Override
        protected Pair<IMTGObject, String> getMtgObjectData() {
            Pair<IMTGObject, String> mtgObjectData = null;

            UIFeatureObtainMTGObject mtgObjectFeature = (UIFeatureObtainMTGObject) MainActivity.this.findFeature(3);
            if (mtgObjectFeature != null) {
                TankerError error = mtgObjectFeature.getError();
                if (error != null) {
                    if (error.getErrorCode() == 3) {
                        Toast.makeText(MainActivity.this, R.string.error_deprecated_api, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MainActivity.this, R.string.error_retrieving_data, Toast.LENGTH_LONG).show();
                    }
                } else {
                    IMTGObject mtgObject = mtgObjectFeature.getMtgObject();

                    String language = mtgObjectFeature.getLanguage();
                    if (mtgObject != null && language.isEmpty()) {
                        Log.d(LOG_TAG, "Language not predefined, extract it from the MTG object");
                        IContent[] contents = mtgObject.getContents();
                        if (contents != null && contents.length > 0) {
                            language = contents[0].getLanguage();
                        }
                    }
                    if (mtgObject != null && !language.isEmpty()) {
                        mtgObjectData = new Pair<>(mtgObject, language);
                    } else {
                        Log.e(LOG_TAG, "MTG object or language not found");
                    }
                }
            } else {
                Log.e(LOG_TAG, "Get MTG object UI feature not found");
            }

            return mtgObjectData;
        }

        /**
         * Called by the change listener when the lookup feature holds no UUID.
         */
        void setCompleteOnStart() {
            mCompleteOnStart = true ;
        }

        @Override
        public void onUiFeatureStart() {
            // With the flag set, success is reported straight away and the base start is skipped,
            // so no details are loaded.
            if (mCompleteOnStart) {
                notifyOnSuccessComplete() ;
            } else {
                super.onUiFeatureStart() ;
            }
        }
    }

    /**
     * Contract each MainFeature state fulfils. createFragment builds a new fragment for the state,
     * and onEnter runs right after it. onExit runs when the state is left or the feature is
     * destroyed. The drawer calls mirror the drawer toggle, and getTitle returns a string
     * resource.
     */
    private interface IMainFeatureState {
        Fragment createFragment() ;
        void onEnter() ;
        void onExit() ;
        void onMenuDrawerOpen(final MainFeature mf) ;
        void onMenuDrawerClose(final MainFeature mf) ;
        void onMenuDrawerSlide(final MainFeature mf, final float slideOffset) ;
        String getFragmentTag() ;
        int getTitle() ;
    }

    /**
     * Featured state, ID 1. Its methods drive the featured-guides canister fragment looked up by
     * tag, so each one does nothing or only logs when that fragment is absent.
     */
    private class FeaturedState implements IMainFeatureState, IFeaturedContent {

        private final MainFeature mMainFeature ;
        /**
         * Passed to the fragment; cleared on exit, so only the first fragment after a
         * starting-guide launch shows the guide.
         */
        private boolean mFirstStart ;

        public FeaturedState(final MainFeature mainFeature) {
            super() ;
            mMainFeature = mainFeature ;
        }

        @Override
        public Fragment createFragment() {
            return FeaturedGuidesFragment.createFragment(mFirstStart) ;
        }

        @Override
        public void onEnter() {
            // Invalidating on entry makes the next request fetch again instead of reusing data
            // from an earlier visit.
            FeaturedGuidesCanisterFragment canisterFragment = (FeaturedGuidesCanisterFragment)getSupportFragmentManager().findFragmentByTag("featured_canister_fragment") ;
            if (canisterFragment != null) {
                canisterFragment.invalidate() ;
            }
        }

        @Override
        public void onExit() {
            // Leaving the state also stops any running request, so its result cannot arrive for a
            // fragment that is gone.
            mFirstStart = false ;
            cancel() ;
        }

        @Override
        public void onMenuDrawerClose(final MainFeature mf) {}

        @Override
        public void onMenuDrawerOpen(final MainFeature mf) {}

        @Override
        public void onMenuDrawerSlide(final MainFeature mf, final float slideOffset) {}

        @Override
        public String getFragmentTag() {
            return "featured_guides_fragment_tags" ;
        }

        @Override
        public int getTitle() {
            return R.string.featured_guides ;
        }

        /**
         * When invalidate is true, cached data is dropped first. The request always uses the
         * user's language list from preferences.
         */
        @Override
        public void request(boolean invalidate) {
            FeaturedGuidesCanisterFragment canisterFragment = (FeaturedGuidesCanisterFragment)getSupportFragmentManager().findFragmentByTag("featured_canister_fragment") ;
            if (canisterFragment != null) {
                if (invalidate) {
                    canisterFragment.invalidate() ;
                }
                canisterFragment.request(PreferencesHelper.getInstance(MainActivity.this).getLanguages()) ;
            } else {
                Log.e(LOG_TAG, "requestCountries failed, the canister fragment not found") ;
            }
        }

        public void cancel() {
            FeaturedGuidesCanisterFragment canisterFragment = (FeaturedGuidesCanisterFragment)getSupportFragmentManager().findFragmentByTag("featured_canister_fragment") ;
            if (canisterFragment != null) {
                canisterFragment.cancel() ;
            } else {
                Log.e(LOG_TAG, "requestCountries failed, the canister fragment not found") ;
            }
        }

        @Override
        public void addCanisterListener(final ICanisterListener listener) {
            // Listeners hear the canister tagged CANISTER_TAG_LIST inside the featured canister
            // fragment.
            MainActivity.this.addCanisterListener("featured_canister_fragment", FeaturedGuidesCanisterFragment.CANISTER_TAG_LIST, listener) ;
        }

        @Override
        public void removeCanisterListener(final ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("featured_canister_fragment", FeaturedGuidesCanisterFragment.CANISTER_TAG_LIST, listener) ;
        }

        @Override
        public void switchToExplore() {
            // Goes through switchState, so this state's onExit runs and the explore tab becomes
            // selected.
            mMainFeature.switchState(0) ;
        }

        void setFirstStart(final boolean firstStart) {
            mFirstStart = firstStart ;
        }

        @Override
        public boolean isMenuDrawerOpen() {
            return mMainFeature.isDrawerOpen() ;
        }
    }

    /**
     * Explore state, ID 0. Each method looks its canister fragment up by tag on every call, so
     * none holds a stale reference. A missing fragment yields null, false or a log line. Region
     * data is kept in the activity's mRegionData rather than here.
     */
    private class ExploreState implements IMainFeatureState, IExplore {

        private final MainFeature mMainFeature ;
        /**
         * Single listener replaced by each setter call; while it is null, drawer events are
         * dropped.
         */
        private OnMenuDrawerStateChangeListener mDrawerListener ;

        ExploreState(final MainFeature mainFeature) {
            super() ;
            mMainFeature = mainFeature ;
        }

        @Override
        public void onMenuDrawerClose(final MainFeature mf) {
            if (mDrawerListener != null) {
                mDrawerListener.onMenuDrawerClose() ;
            }
        }

        @Override
        public void onMenuDrawerOpen(final MainFeature mf) {
            if (mDrawerListener != null) {
                mDrawerListener.onMenuDrawerOpen() ;
            }
        }

        @Override
        public void onMenuDrawerSlide(final MainFeature mf, final float slideOffset) {}

        @Override
        public Fragment createFragment() {
            return ExploreFragment.getInstance(false) ;
        }

        @Override
        public void onEnter() {}

        /**
         * Stops every request explore may have started: list, map, region search, cities and
         * countries.
         */
        @Override
        public void onExit() {
            cancelListRequestExplore() ;
            cancelMapRequestExplore() ;
            cancelRegionSearchRequest() ;
            cancelRequestCities() ;
            cancelRequestCountries() ;
        }

        @Override
        public String getFragmentTag() {
            return "travel.opas.client.ui.explore.ExploreFragment.FRAGMENT_TAG" ;
        }

        @Override
        public int getTitle() {
            return R.string.explore ;
        }

        @Override
        public IPager getExplorePager() {
            // Here the canister fragment itself is used as the pager, unlike SearchState, which
            // asks findCanister for a canister.
            return (IPager)getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment") ;
        }

        @Override
        public void addListExploreCanisterListener(final ICanisterListener listener) {
            MainActivity.this.addCanisterListener("mtg_object_explore_canister_fragment", ExploreCanisterFragment.CANISTER_TAG_EXPLORE_LIST, listener) ;
        }

        @Override
        public void removeListExploreCanisterListener(final ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("mtg_object_explore_canister_fragment", ExploreCanisterFragment.CANISTER_TAG_EXPLORE_LIST, listener) ;
        }

        @Override
        public void addMapExploreCanisterListener(final ICanisterListener listener) {
            MainActivity.this.addCanisterListener("mtg_object_explore_canister_fragment", ExploreCanisterFragment.CANISTER_TAG_EXPLORE_MAP, listener) ;
        }

        @Override
        public void removeMapExploreCanisterListener(final ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("mtg_object_explore_canister_fragment", ExploreCanisterFragment.CANISTER_TAG_EXPLORE_MAP, listener) ;
        }

        @Override
        public void addCountriesListCanisterListener(final ICanisterListener listener) {
            // Countries and cities share the canister tag CANISTER_TAG_REGION_LIST and are told
            // apart only by their fragment tags.
            MainActivity.this.addCanisterListener("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES", "CANISTER_TAG_REGION_LIST", listener) ;
        }

        @Override
        public void removeCountriesListCanisterListener(final ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES", "CANISTER_TAG_REGION_LIST", listener) ;
        }

        @Override
        public void addCitiesListCanisterListener(final ICanisterListener listener) {
            MainActivity.this.addCanisterListener("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES", "CANISTER_TAG_REGION_LIST", listener) ;
        }

        @Override
        public void removeCitiesListCanisterListener(final ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES", "CANISTER_TAG_REGION_LIST", listener) ;
        }

        @Override
        public IPager getCitiesPager() {
            return (IPager)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES") ;
        }

        @Override
        public void addRegionSearchCanisterListener(final ICanisterListener listener) {
            MainActivity.this.addCanisterListener("travel.opas.client.data.region.search.RegionSearchCanisterFragment", "CANISTER_TAG_REGION_SEARCH", listener) ;
        }

        @Override
        public void removeRegionSearchCanisterListener(final ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("travel.opas.client.data.region.search.RegionSearchCanisterFragment", "CANISTER_TAG_REGION_SEARCH", listener) ;
        }

        @Override
        public void addLocationByIpCanisterListener(final ICanisterListener listener) {
            MainActivity.this.addCanisterListener("location_by_ip_fragment", LocationByIpCanisterFragment.CANISTER_TAG_MTG_OBJECT, listener) ;
        }

        @Override
        public void removeLocationByIpCanisterListener(final ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("location_by_ip_fragment", LocationByIpCanisterFragment.CANISTER_TAG_MTG_OBJECT, listener) ;
        }

        @Override
        public void addUserConsentCanisterListener(final ICanisterListener listener) {
            MainActivity.this.addCanisterListener("user_consent_canister_fragment", "UserConsentCanisterFragment#CANISTER_TAG_USER_CONSENT", listener) ;
        }

        @Override
        public void removeUserConsentListener(final ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("user_consent_canister_fragment", "UserConsentCanisterFragment#CANISTER_TAG_USER_CONSENT", listener) ;
        }

        @Override
        public void addAdFreeNudgeDataListener(final ICanisterListener listener) {
            MainActivity.this.addCanisterListener("ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE", listener) ;
        }

        @Override
        public void removeAddFreeNudgeDataListener(final ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE", listener) ;
        }

        @Override
        public IPager getCountriesPager() {
            return (IPager)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES") ;
        }

        @Override
        public void invalidateExploreList() {
            ExploreCanisterFragment fragment = (ExploreCanisterFragment)getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment") ;
            if (fragment != null) {
                fragment.invalidateList(null) ;
            }
        }

        @Override
        public void invalidateExploreMap() {
            ExploreCanisterFragment fragment = (ExploreCanisterFragment)getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment") ;
            if (fragment != null) {
                fragment.invalidateMap(null) ;
            }
        }

        @Override
        public void invalidateLocationByIp() {
            LocationByIpCanisterFragment fragment = (LocationByIpCanisterFragment)getSupportFragmentManager().findFragmentByTag("location_by_ip_fragment") ;
            if (fragment != null) {
                fragment.invalidate() ;
            }
        }

        @Override
        public IMTGObject getLocationByIpObject() {
            LocationByIpCanisterFragment fragment = (LocationByIpCanisterFragment)getSupportFragmentManager().findFragmentByTag("location_by_ip_fragment") ;
            return fragment != null ? fragment.getMtgObject() : null ;
        }

        @Override
        public void requestCountries(final boolean invalidate, final boolean resetOffset) {
            Log.v(LOG_TAG, "requestCountries called");
            // When invalidate is true, cached data is dropped. When resetOffset is true, the
            // offset is set to 0 and paging is reset, so the request returns the first page again
            // instead of the next one.
            RegionListCanisterFragment countriesCanisterFragment = (RegionListCanisterFragment)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES") ;
            if (countriesCanisterFragment != null) {
                if (invalidate) {
                    countriesCanisterFragment.invalidate(null) ;
                }
                if (resetOffset) {
                    countriesCanisterFragment.setOffset(0) ;
                    countriesCanisterFragment.resetPaging() ;
                }
                countriesCanisterFragment.request(null) ;
            } else {
                Log.e(LOG_TAG, "requestCountries failed, the canister fragment not found") ;
            }
        }

        public void cancelRequestCountries() {
            Log.v(LOG_TAG, "cancelRequestCountries called");
            RegionListCanisterFragment countriesCanisterFragment = (RegionListCanisterFragment)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES") ;
            if (countriesCanisterFragment != null) {
                countriesCanisterFragment.cancelRequest() ;
            } else {
                Log.d(LOG_TAG, "cancelRequestCountries failed, the canister fragment not found") ;
            }
        }

        @Override
        public boolean isCountriesRequestInProgress() {
            Log.v(LOG_TAG, "isCountriesRequestInProgress called");
            RegionListCanisterFragment countriesCanisterFragment = (RegionListCanisterFragment)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES") ;
            if (countriesCanisterFragment != null) {
                return countriesCanisterFragment.isRequestInProgress() ;
            } else {
                Log.e(LOG_TAG, "isCountriesRequestInProgress failed, the canister fragment not found") ;
            }
            return false ;
        }

        @Override
        public void requestCities(final boolean invalidate, final boolean resetOffset) {
            Log.v(LOG_TAG, "requestCities called");
            // Same steps as requestCountries, applied to the cities fragment.
            RegionListCanisterFragment citiesCanisterFragment = (RegionListCanisterFragment)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES") ;
            if (citiesCanisterFragment != null) {
                if (invalidate) {
                    citiesCanisterFragment.invalidate(null) ;
                }
                if (resetOffset) {
                    citiesCanisterFragment.setOffset(0) ;
                    citiesCanisterFragment.resetPaging() ;
                }
                citiesCanisterFragment.request(null) ;
            } else {
                Log.e(LOG_TAG, "requestCities failed, the canister fragment not found") ;
            }
        }

        public void cancelRequestCities() {
            Log.v(LOG_TAG, "cancelRequestCities called");
            RegionListCanisterFragment citiesCanisterFragment = (RegionListCanisterFragment)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES") ;
            if (citiesCanisterFragment != null) {
                citiesCanisterFragment.cancelRequest() ;
            } else {
                Log.d(LOG_TAG, "cancelRequestCities failed, the canister fragment not found") ;
            }
        }

        @Override
        public void requestRegionSearch(final boolean invalidate, final boolean supportQueryBasedSearch) {
            Log.v(LOG_TAG, "requestRegionSearch called");
            // Each call invalidates and then requests, so region search always fetches afresh.
            RegionSearchCanisterFragment rsFragment = (RegionSearchCanisterFragment)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionSearchCanisterFragment") ;
            if (rsFragment != null) {
                rsFragment.invalidate(null) ;
                rsFragment.request(null) ;
            } else {
                Log.e(LOG_TAG, "requestRegionSearch failed, the canister fragment not found") ;
            }
        }

        @Override
        public void setRegionSearchQuery(final String query) {
            Log.v(LOG_TAG, "setRegionSearchQuery called");
            RegionSearchCanisterFragment rsFragment = (RegionSearchCanisterFragment)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionSearchCanisterFragment") ;
            if (rsFragment != null) {
                rsFragment.setQuery(query) ;
            } else {
                Log.e(LOG_TAG, "setRegionSearchQuery failed, the canister fragment not found") ;
            }
        }

        @Override
        public void cancelRegionSearchRequest() {
            Log.v(LOG_TAG, "cancelRegionSearchRequest called");
            RegionSearchCanisterFragment rsFragment = (RegionSearchCanisterFragment)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionSearchCanisterFragment") ;
            if (rsFragment != null) {
                rsFragment.cancelRequest() ;
            } else {
                Log.d(LOG_TAG, "cancelRegionSearchRequest failed, the canister fragment not found") ;
            }
        }

        @Override
        public void requestExplore(final boolean invalidate, final boolean resetOffset, final boolean changeLastAddressExpire, final boolean switchToStarredListOnError, final boolean calculateDistance, final boolean requestList) {
            Log.d(LOG_TAG, "requestExplore called");
            ExploreCanisterFragment canisterFragment = (ExploreCanisterFragment)getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment") ;
            if (canisterFragment != null) {
                if (invalidate) {
                    canisterFragment.invalidateList(null) ;
                }
                if (resetOffset) {
                    canisterFragment.setOffset(0) ;
                    canisterFragment.resetPaging() ;
                }
                canisterFragment.enableLastLocationExpirePeriod(changeLastAddressExpire);
                Bundle userData = null ;
                if (switchToStarredListOnError) {
                    userData = new Bundle() ;
                    ExploreCanisterFragment.addAllowCanisterSwitch(userData) ;
                }
                canisterFragment.calculateDistanceOnRequest(calculateDistance);
                canisterFragment.setRegionData(mRegionData);
                if (requestList) {
                    canisterFragment.requestList(userData) ;
                } else {
                    canisterFragment.requestMap(userData);
                }
            } else {
                Log.e(LOG_TAG, "requestExplore failed, the canister fragment not found") ;
            }
        }


        @Override
        public boolean isListExploreRequestInProgress() {
            ExploreCanisterFragment canisterFragment = (ExploreCanisterFragment)getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment") ;
            if (canisterFragment != null) {
                return canisterFragment.isListRequestInProgress() ;
            } else {
                Log.e(LOG_TAG, "isListExploreRequestInProgress failed, the canister fragment not found") ;
            }
            return false ;
        }

        @Override
        public boolean isMapExploreRequestInProgress() {
            ExploreCanisterFragment canisterFragment = (ExploreCanisterFragment)getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment") ;
            if (canisterFragment != null) {
                return canisterFragment.isMapRequestInProgress() ;
            } else {
                Log.e(LOG_TAG, "isMapExploreRequestInProgress failed, the canister fragment not found") ;
            }
            return false ;
        }

        @Override
        public boolean isMapExploreOffline() {
            // Reports false when the fragment is missing, the same as an online map.
            ExploreCanisterFragment canisterFragment = (ExploreCanisterFragment)getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment") ;
            if (canisterFragment != null) {
                return canisterFragment.isMapOffline() ;
            } else {
                Log.e(LOG_TAG, "isMapExploreRequestInProgress failed, the canister fragment not found") ;
            }
            return false ;
        }

        @Override
        public void cancelListRequestExplore() {
            Log.v(LOG_TAG, "cancelListRequestExplore called");
            ExploreCanisterFragment canisterFragment = (ExploreCanisterFragment)getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment") ;
            if (canisterFragment != null) {
                canisterFragment.cancelListRequest() ;
            } else {
                Log.d(LOG_TAG, "cancelRequestExplore failed, the canister fragment not found") ;
            }
        }

        @Override
        public Location getMapCanisterLocation() {
            ExploreCanisterFragment canisterFragment = (ExploreCanisterFragment)getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment") ;
            if (canisterFragment != null) {
                return canisterFragment.getMapCanisterLocation() ;
            }
            return null;
        }

        @Override
        public Location[] getMapCanisterBoundingBox() {
            ExploreCanisterFragment canisterFragment = (ExploreCanisterFragment)getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment") ;
            if (canisterFragment != null) {
                return canisterFragment.getMapCanisterBoundingBox() ;
            }
            return null;
        }

        @Override
        public boolean isListExploreInvalidated() {
            ExploreCanisterFragment canisterFragment = (ExploreCanisterFragment)getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment") ;
            if (canisterFragment != null) {
                return canisterFragment.isListInvalidated() ;
            }
            return false ;
        }

        @Override
        public boolean isMapExploreInvalidated() {
            ExploreCanisterFragment canisterFragment = (ExploreCanisterFragment)getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment") ;
            if (canisterFragment != null) {
                return canisterFragment.isMapInvalidated() ;
            }
            return false ;
        }

        @Override
        public boolean hasExploreMapError() {
            ExploreCanisterFragment canisterFragment = (ExploreCanisterFragment)getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment") ;
            if (canisterFragment != null) {
                return canisterFragment.hasMapError() ;
            }
            return false ;
        }

        @Override
        public void cancelMapRequestExplore() {
            Log.v(LOG_TAG, "cancelMapRequestExplore called");
            ExploreCanisterFragment canisterFragment = (ExploreCanisterFragment)getSupportFragmentManager().findFragmentByTag("mtg_object_explore_canister_fragment") ;
            if (canisterFragment != null) {
                canisterFragment.cancelMapRequest() ;
            } else {
                Log.d(LOG_TAG, "cancelRequestExplore failed, the canister fragment not found") ;
            }
        }

        @Override
        public void onExploreItemSelected(final IMTGObject mtgObject, final String language) {
            Intent intent = null ;
            if (mtgObject.isMuseum()) {
                intent = MuseumActivity.getLaunchIntent(MainActivity.this, mtgObject.getUuid(), language, true) ;
            } else if (mtgObject.isTour()) {
                String url = mtgObject.getFirstContent().getUri();
                intent = OutdoorTourActivity.getLaunchIntent(MainActivity.this, url);
            } else if (mtgObject.isQuest()) {
                String url = mtgObject.getFirstContent().getUri();
                intent = OutdoorQuestActivity.getLaunchIntent(MainActivity.this, url);
            } else if (mtgObject.isCity()) {
                String url = mtgObject.getFirstContent().getUri();
                intent = CityActivity.getLaunchIntent(MainActivity.this, url) ;
            }
            if (intent != null) {
                startActivity(intent) ;
            } else {
                Log.e(LOG_TAG, "Start intent cannot be created, %s", mtgObject.getUuid()) ;
            }
        }

        @Override
        public boolean isMenuDrawerOpen() {
            return mMainFeature.isDrawerOpen() ;
        }

        @Override
        public void setOnMenuDrawerStateChangeListener(final OnMenuDrawerStateChangeListener listener) {
            mDrawerListener = listener ;
        }

        @Override
        public int getExploreLayoutId() {
            return R.layout.fragment_explore_no_regions_tab ;
        }

        @Override
        public boolean hasFiltersSupport() {
            return true ;
        }

        @Override
        public boolean hasRegionsSupport() {
            return false;
        }

        @Override
        public boolean clearRegionOnRefresh() {
            return true ;
        }

        @Override
        public RegionData getCurrentRegion() {
            return mRegionData ;
        }

        @Override
        public void setCurrentRegion(final RegionData regionData) {
            mRegionData = regionData ;
        }

        @Override
        public String getCitiesRegion() {
            RegionListCanisterFragment citiesCanisterFragment = (RegionListCanisterFragment)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES") ;
            if (citiesCanisterFragment != null) {
                return citiesCanisterFragment.getRegion() ;
            } else {
                Log.e(LOG_TAG, "Get cities region failed, the canister fragment not found") ;
            }
            return null ;
        }

        @Override
        public void setCitiesRegion(final String regionCode) {
            RegionListCanisterFragment citiesCanisterFragment = (RegionListCanisterFragment)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES") ;
            if (citiesCanisterFragment != null) {
                // The 1 is passed through as given, the same value SearchState.requestCities uses.
                citiesCanisterFragment.setRegion(regionCode, 1) ;
            } else {
                Log.e(LOG_TAG, "Set cities region failed, the canister fragment not found") ;
            }
        }

        public void showSearch() {
            if (mMainFeature != null) {
                // Switches to the search state, 9, through switchState, so explore's onExit
                // cancels its requests first.
                mMainFeature.switchState(9);
            } else {
                Log.w(LOG_TAG, "Requested to show search when mMainFeature is null");
            }
        }

        @Override
        public void showRegion(final RegionData regionData) {
            setCurrentRegion(regionData);

            invalidateExploreList();
            invalidateExploreMap();

            ExploreFragment exploreFragment = (ExploreFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag());
            if (exploreFragment != null) {
                exploreFragment.showRegion(regionData);
            }
        }
    }

    /**
     * Free walking state, ID 8. It searches for attractions and museums near a map center through
     * the search canister and loads one attraction through the extended object canister. The
     * playback members return fixed values or do nothing.
     */
    private class FreeWalkingState implements IMainFeatureState, IFreeWalking {

        private final MainFeature mMainFeature;
        /**
         * One Sort instance, created with its defaults, is reused by every search request.
         */
        private final Sort mSort = new Sort();

        FreeWalkingState(final MainFeature mainFeature) {
            super();
            mMainFeature = mainFeature;
        }

        @Override
        public Fragment createFragment() {
            return FreeWalkingExploreFragment.getInstance();
        }

        @Override
        public String getFragmentTag() {
            return "free_walking_explore_fragment";
        }

        @Override
        public void onEnter() {
        }

        @Override
        public View getMainToolbarView() {
            return getToolbar();
        }

        @Override
        public void onExit() {
        }

        @Override
        public void requestSearch() {
            // The first-search guide check reads a preference flag, so a search started before the
            // guide was shown is dropped without a request.
            PreferencesHelper preferences = PreferencesHelper.getInstance(mMainFeature.getContext());
            boolean guideShown = preferences.isFwmStartingGuideShown();

            // Search only after the free walking starting guide has been shown
            if (!guideShown) {
                return;
            }
            SearchCanisterFragment canisterFragment = (SearchCanisterFragment) getSupportFragmentManager().findFragmentByTag("mtg_object_search_canister_fragment");
            // Any running search is cancelled before the canister is reconfigured for the new
            // request.
            canisterFragment.cancelRequest();

            List<String> types = new LinkedList<>();
            types.add("tourist_attraction");
            types.add("museum");

            // Limits results to the user's languages, to the tourist_attraction and museum types,
            // and to free-walking content.
            Filter filter = new Filter()
                    .setLanguageFilter(Arrays.asList(PreferencesHelper.getInstance(mMainFeature.getContext()).getLanguages()))
                    .setTypeFilter(types)
                    .setFreeWalkingFilter(true);

            canisterFragment.setSort(mSort);
            canisterFragment.setFilter(filter);
            // Up to 100 results per request, in short form, with the include paths for the
            // free-walking map. The location comes from the last setMapCenter call.
            canisterFragment.setLimit(100);
            canisterFragment.setForm("short");
            canisterFragment.setIncludePaths(PredefinedPaths1_2.SET_FREE_WALKING_MAP);

            canisterFragment.request(null);
        }

        @Override
        public void requestTA(String uuid, String language) {
            // With a null UUID, the object already set is requested again. With a null language,
            // the user's language list from preferences is used. The request runs only when the
            // canister fragment exists.
            MTGObjectExtendedCanisterFragment canisterFragment = (MTGObjectExtendedCanisterFragment) getSupportFragmentManager().findFragmentByTag("mtg_object_extended_canister_fragment");
            if (canisterFragment != null) {
                if (uuid != null) {
                    if (language != null) {
                        canisterFragment.setSpecificObject(uuid, language);
                    } else {
                        canisterFragment.setSpecificObject(uuid, PreferencesHelper.getInstance(MainActivity.this).getLanguages());
                    }
                }
                canisterFragment.request(null);
            }
        }

        @Override
        public void addSearchCanisterListener(ICanisterListener listener) {
            MainActivity.this.addCanisterListener("mtg_object_search_canister_fragment", "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG", listener);
        }

        @Override
        public void removeSearchCanisterListener(ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("mtg_object_search_canister_fragment", "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG", listener);
        }

        @Override
        public IDataRoot getSearchCanisterData() {
            // Returns data only when the canister exists and reports data; otherwise null.
            ListDataRootCanister canister = (ListDataRootCanister) findCanister("mtg_object_search_canister_fragment", "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG");
            if (canister != null && canister.hasData()) {
                return canister.getData();
            }
            return null;
        }

        @Override
        public void addTACanisterListener(ICanisterListener listener) {
            MainActivity.this.addCanisterListener("mtg_object_extended_canister_fragment", "CANISTER_TAG_MTG_OBJECT", listener);
        }

        @Override
        public void removeTACanisterListener(ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("mtg_object_extended_canister_fragment", "CANISTER_TAG_MTG_OBJECT", listener);
        }

        @Override
        public void onMenuDrawerClose(final MainFeature mf) {
        }

        @Override
        public void onMenuDrawerOpen(MainFeature mf) {
        }

        @Override
        public void onMenuDrawerSlide(MainFeature mf, final float slideOffset) {
        }

        @Override
        public int getTitle() {
            return R.string.free_walking;
        }

        @Override
        public void addPlaybackCreationListener(IFreeWalkingActivity.IPlaybackCreationListener listener) {

        }

        @Override
        public IFreeWalkingPlaybackBinder getPlaybackBinder() {
            return null;
        }

        @Override
        public boolean isPlaybackMode() {
            return false;
        }

        @Override
        public void onPlaybackCreated(IFreeWalkingPlaybackBinder binder) {

        }

        @Override
        public void startPlayback() {

        }

        @Override
        public void preparePlayback(IPlaybackGroupBinder.IPlaybackPrepareListener listener) {

        }

        @Override
        public void stopPlayback() {

        }

        @Override
        public boolean onHomeButtonPressed() {
            return false;
        }

        @Override
        public void removePlaybackCreationListener(IFreeWalkingActivity.IPlaybackCreationListener listener) {

        }

        @Override
        public String getRequestedTA() {
            MTGObjectExtendedCanisterFragment canisterFragment = (MTGObjectExtendedCanisterFragment) getSupportFragmentManager().findFragmentByTag("mtg_object_extended_canister_fragment");
            // The UUID last set by requestTA, or null without the canister fragment.
            return (canisterFragment != null) ? canisterFragment.getSpecificObjectUUID() : null;
        }

        @Override
        public void forgetTA() {
            MTGObjectExtendedCanisterFragment canisterFragment = (MTGObjectExtendedCanisterFragment) getSupportFragmentManager().findFragmentByTag("mtg_object_extended_canister_fragment");
            if (canisterFragment != null) {
                // Should invalidate any current request
                canisterFragment.invalidate(null);
            }
        }

        @Override
        public void setMapCenter(Location mapCenter) {
            SearchCanisterFragment canisterFragment = (SearchCanisterFragment) getSupportFragmentManager().findFragmentByTag("mtg_object_search_canister_fragment");
            if (canisterFragment != null) {
                // The next requestSearch searches around this location.
                canisterFragment.setSearchLocation(mapCenter);
            }
        }

        @Override
        public Location getSearchLocation() {
            SearchCanisterFragment canisterFragment = (SearchCanisterFragment) getSupportFragmentManager().findFragmentByTag("mtg_object_search_canister_fragment");
            return (canisterFragment != null)
                    ? canisterFragment.getSearchLocation()
                    : null;
        }

        @Override
        public IAuthResultListener getAuthResultsListener() {
            // Returns the BookmarksAuthResultFragment created for its tag, or null when it has not
            // been added yet.
            return (BookmarksAuthResultFragment) getSupportFragmentManager().findFragmentByTag("BookmarksAuthResultFragment");
        }
    }

    /**
     * Search state, ID 9. It drives the same countries and cities canister fragments as explore,
     * plus the consent and ad-free canisters.
     */
    private class SearchState implements IMainFeatureState, ISearch {

        SearchState(final MainFeature mainFeature) {
            super() ;
            // Writes the MainFeature under construction into the activity's field;
            // requestUiFeatures stores the same object there again right after the constructor
            // returns.
            MainActivity.this.mMainFeature = mainFeature ;
        }

        @Override
        public Fragment createFragment() {
            return SearchTabFragment.createFragment() ;
        }


        @Override
        public void onEnter() {
        }

        @Override
        public void onExit() {
            // Leaving search stops both region list requests.
            cancelCountries();
            cancelCities();
        }

        @Override
        public void requestCountries(final boolean invalidate) {
            RegionListCanisterFragment countriesCanisterFragment = (RegionListCanisterFragment)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES") ;
            if (countriesCanisterFragment != null) {
                if (invalidate) {
                    // Unlike ExploreState.requestCountries, paging is never reset here, so a
                    // repeated call continues from the current offset.
                    countriesCanisterFragment.invalidate(null) ;
                }

                countriesCanisterFragment.request(null) ;
            } else {
                Log.e(LOG_TAG, "requestCountries failed, the canister fragment not found") ;
            }
        }

        @Override
        public void requestCities(String regionCode, final boolean invalidate) {
            RegionListCanisterFragment citiesCanisterFragment = (RegionListCanisterFragment)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES") ;
            if (citiesCanisterFragment != null) {
                if (invalidate) {
                    citiesCanisterFragment.invalidate(null) ;
                }
                // The region is set before every request, so the cities list always follows the
                // given region code.
                citiesCanisterFragment.setRegion(regionCode, 1);
                citiesCanisterFragment.request(null) ;
            } else {
                Log.e(LOG_TAG, "requestCities failed, the canister fragment not found") ;
            }
        }

        public void cancelCountries() {
            RegionListCanisterFragment countriesCanisterFragment = (RegionListCanisterFragment) getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES");
            if (countriesCanisterFragment != null) {
                countriesCanisterFragment.cancelRequest();
            } else {
                Log.e(LOG_TAG, "cancelCountries failed, the canister fragment not found");
            }
        }

        public void cancelCities() {
            RegionListCanisterFragment citiesCanisterFragment = (RegionListCanisterFragment) getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES");
            if (citiesCanisterFragment != null) {
                citiesCanisterFragment.cancelRequest();
            } else {
                Log.e(LOG_TAG, "cancelCities failed, the canister fragment not found");
            }
        }

        @Override
        public void invalidateCities() {
            RegionListCanisterFragment citiesCanisterFragment = (RegionListCanisterFragment)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES") ;
            if (citiesCanisterFragment != null) {
                citiesCanisterFragment.invalidate(null) ;
            } else {
                Log.e(LOG_TAG, "invalidateCities failed, the canister fragment not found") ;
            }
        }

        @Override
        public void invalidateCountries() {
            RegionListCanisterFragment countriesCanisterFragment = (RegionListCanisterFragment)getSupportFragmentManager().findFragmentByTag("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES") ;
            if (countriesCanisterFragment != null) {
                countriesCanisterFragment.invalidate(null) ;
            } else {
                Log.e(LOG_TAG, "invalidateCountries failed, the canister fragment not found") ;
            }
        }

        @Override
        public void addCountriesCanisterListener(final ICanisterListener listener) {
            MainActivity.this.addCanisterListener("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES", "CANISTER_TAG_REGION_LIST", listener) ;
        }

        @Override
        public void removeCountriesCanisterListener(final ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES", "CANISTER_TAG_REGION_LIST", listener) ;
        }

        @Override
        public void addCitiesCanisterListener(final ICanisterListener listener) {
            MainActivity.this.addCanisterListener("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES", "CANISTER_TAG_REGION_LIST", listener) ;
        }

        @Override
        public void removeCitiesCanisterListener(final ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES", "CANISTER_TAG_REGION_LIST", listener) ;
        }

        @Override
        public void addUserConsentCanisterListener(final ICanisterListener listener) {
            MainActivity.this.addCanisterListener("user_consent_canister_fragment", "UserConsentCanisterFragment#CANISTER_TAG_USER_CONSENT", listener) ;
        }

        @Override
        public void removeUserConsentListener(final ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("user_consent_canister_fragment", "UserConsentCanisterFragment#CANISTER_TAG_USER_CONSENT", listener) ;
        }

        @Override
        public void addAdFreeNudgeDataListener(final ICanisterListener listener) {
            MainActivity.this.addCanisterListener("ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE", listener) ;
        }

        @Override
        public void removeAddFreeNudgeDataListener(final ICanisterListener listener) {
            MainActivity.this.removeCanisterListener("ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE", listener) ;
        }

        @Override
        public IPager getCountriesPager() {
            // Asks findCanister for the canister inside the fragment, unlike ExploreState, which
            // casts the fragment itself.
            return (IPager)findCanister("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES", "CANISTER_TAG_REGION_LIST") ;
        }

        @Override
        public IPager getCitiesPager() {
            return (IPager)findCanister("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_CITIES", "CANISTER_TAG_REGION_LIST") ;
        }

        @Override
        public ICanister getCountriesCanister() {
            return findCanister("travel.opas.client.data.region.search.RegionListCanisterFragment.FRAGMENT_TAG_COUNTRIES", "CANISTER_TAG_REGION_LIST") ;
        }

        @Override
        public void onMenuDrawerClose(final MainFeature mf) {
        }

        @Override
        public void onMenuDrawerOpen(final MainFeature mf) {
        }

        @Override
        public void onMenuDrawerSlide(final MainFeature mf, final float slideOffset) {
        }

        @Override
        public String getFragmentTag() {
            return SearchTabFragment.FRAGMENT_TAG ;
        }

        @Override
        public int getTitle() {
            return R.string.search ;
        }
    }

    /**
     * Passes the ad-free nudge data, or null when the canister is missing, to
     * startActivityIfNeeded, which decides whether the donation screen opens.
     */
    private void launchDonation() {
        AdFreeNudgeCanister canister = (AdFreeNudgeCanister)this.findCanister("ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE") ;
        AdFreeNudgeData data = canister != null ? canister.getData() : null;
        AdFreeNudgeActivity.startActivityIfNeeded(this, data);
    }

    @Override
    public void doPositiveClick(String tag) {
        // Once the consent dialog is answered, the flag is cleared and consent is re-requested.
        // The shared listener then sees the new status and dismisses the dialog once the status is
        // no longer UNKNOWN.
        if ("user_consent_dialog_fragment_tag".equals(tag)) {
            mUserConsentDialogOpen = false;
            requestUserConsent();
        } else {
            super.doPositiveClick(tag);
        }
    }

    @Override
    public void doNegativeClick(String tag) {
        // The base handler runs first for every tag. For the consent tag, doPositiveClick then
        // also runs, which skips the base class and only clears the flag and re-requests consent.
        super.doNegativeClick(tag);

        if ("user_consent_dialog_fragment_tag".equals(tag)) {
            // Handled the same way as the positive click
            doPositiveClick(tag);
        }
    }

    private void requestUserConsent() {
        // Does nothing when the canister fragment has not been created; any result reaches
        // mUserConsentListener.
        UserConsentCanisterFragment userConsentCanisterFragment = (UserConsentCanisterFragment) getSupportFragmentManager().findFragmentByTag("user_consent_canister_fragment");
        if (userConsentCanisterFragment != null) {
            userConsentCanisterFragment.request(null);
        }
    }

    private void requestAdFreeData() {
        // Does nothing when the fragment is missing; new nudge data reaches mUserConsentListener,
        // and launchDonation reads it from the canister.
        AdFreeCanisterFragment adFreeCanisterFragment = (AdFreeCanisterFragment) getSupportFragmentManager().findFragmentByTag("ad_free_canister_fragment");
        if (adFreeCanisterFragment != null) {
            adFreeCanisterFragment.request(null);
        }
    }
}
