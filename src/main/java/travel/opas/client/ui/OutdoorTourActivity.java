/*
 * Runs an outdoor tour screen and shows an interstitial ad between tour stops. A single UI feature
 * shows one fragment at a time (details, start progress or playback), chosen by a tag string and
 * kept in step with the state of the bound tour playback. One listener on the consent and ad-free
 * canisters builds or clears the ad request. Group playback callbacks count the finished stops and
 * start an ad load. The integer ad state moves 0 (idle) → 1 (loading) → 2 (loaded, waiting for
 * resume) or 3 (shown) → 5 (dismissed), or to 4 on any failure, and only 0 allows a new ad.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.List;

import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;
import org.tellevik.framework.utils.ConnectivityUtils;

import travel.opas.client.R;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackClient;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.feature.ad.UserConsentCanister;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeCanister;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeData;
import travel.opas.client.ui.outdoor.AOutdoorPlaybackActivity;
import travel.opas.client.ui.outdoor.IOutdoorPlaybackActivity;
import travel.opas.client.ui.outdoor.OutdoorPlaybackClientFragment;
import travel.opas.client.ui.tour.details.OutdoorTourDetailsFragment;
import travel.opas.client.ui.tour.playback.OutdoorTourPlaybackFragment;
import travel.opas.client.ui.tour.playback.OutdoorTourStartProgressFragment;
import travel.opas.client.util.Log;

/**
 * Binds to a tour playback binder and listens to the playback group so that it learns when each
 * single stop's playback begins.
 */
public class OutdoorTourActivity extends
        AOutdoorPlaybackActivity<ITourPlaybackBinder> implements IPlaybackGroupBinder.IPlaybackGroupListener {

    private static final String LOG_TAG = "OutdoorTourActivity";

    /**
     * Sets only the content URI, so onCreate falls back to its default of true for the
     * internal-launch flag.
     */
    public static Intent getLaunchIntent(Context context, String contentUri) {
        Intent intent = new Intent(context, OutdoorTourActivity.class);
        intent.putExtra("travel.opas.client.extra.EXTRA_CONTENT_URI", contentUri);
        return intent;
    }

    public static Intent getLaunchIntent(Context context, String contentUri, boolean isInternal) {
        Intent intent = new Intent(context, OutdoorTourActivity.class);
        intent.putExtra("travel.opas.client.extra.EXTRA_CONTENT_URI", contentUri);
        intent.putExtra("extra_internal_view", isInternal);
        return intent;
    }

    /**
     * Always marks the launch as internal. The action gets an optional dotted suffix, e.g. action
     * "outdoor_tour_playback_view_selected_pin" with suffix "x" becomes
     * "outdoor_tour_playback_view_selected_pin.x", which is why onNewIntent matches that action
     * with startsWith.
     */
    public static Intent getLaunchIntent(Context context, String contentUri, String action, String actionSuffix, String selectedUuid) {
        Intent intent = new Intent(context, OutdoorTourActivity.class);
        intent.putExtra("travel.opas.client.extra.EXTRA_CONTENT_URI", contentUri);
        intent.putExtra("extra_internal_view", true);
        intent.putExtra("extra_selected_uuid", selectedUuid);
        intent.setAction(action + (actionSuffix != null ? "." + actionSuffix : ""));
        return intent;
    }

    /**
     * Does nothing while no ad request is ready. The result arrives later in
     * OutdoorTourInterstitialAdLoadCallback, which moves mAdState to 2, 3 or 4.
     */
    private void loadAd() {
        if(mAdRequest != null) {
            InterstitialAd.load(this, getString(R.string.ad_mob_tour_auto_play_unit_id), mAdRequest, new OutdoorTourInterstitialAdLoadCallback());
        }
    }

    /**
     * True between onStart/onResume and onStop/onSaveInstanceState. Fragment swaps and showing an
     * ad right away are skipped or deferred while it is false.
     */
    private boolean mIsRichable = false;
    private boolean mIsInternalLaunch;
    /**
     * Kept so that an ad loaded while the screen was not visible can be shown later from onResume.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * 0 idle, 1 loading, 2 loaded and waiting, 3 shown, 4 failed, 5 dismissed. Only onStopPlayback
     * sets it back to 0.
     */
    private int mAdState = 0;
    /**
     * Null means no ad is loaded: the user has a purchase, the device was offline, consent is
     * unknown, or the two canister values have not both arrived yet.
     */
    private AdRequest mAdRequest = null;

    /**
     * A single listener is registered on both the consent canister and the ad-free canister. It
     * caches the latest value from each and recomputes the request only once both are non-null.
     */
    private final SimpleCanisterListener mUserConsentCanisterListener = new SimpleCanisterListener(true) {
        private ConsentStatus status = null;
        private AdFreeNudgeData adFreeNudgeData = null;
        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            if (canister instanceof UserConsentCanister) {
                status = ((UserConsentCanister) canister).getData();
            } else if (canister instanceof AdFreeNudgeCanister) {
                adFreeNudgeData = ((AdFreeNudgeCanister) canister).getData();
            }
            // Until both values exist, mAdRequest keeps its previous value, which starts as null.
            if (status != null && adFreeNudgeData != null) {
                if (adFreeNudgeData.mHasPurchase) { // no ADs.
                    mAdRequest = null;
                    return;
                }
                // Connectivity is checked when a canister updates, not when the ad is later
                // loaded.
                if (!ConnectivityUtils.isOnline(OutdoorTourActivity.this)) {
                    mAdRequest = null;
                    return;
                }

                switch (status) {
                    case PERSONALIZED:
                        mAdRequest = new AdRequest.Builder().build();
                        break;
                    case NON_PERSONALIZED:
                        Bundle extras = new Bundle();
                        // "npa" set to "1" is the AdMob network extra that asks for
                        // non-personalized ads.
                        extras.putString("npa", "1");
                        mAdRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                        break;
                    case UNKNOWN:
                        mAdRequest = null;
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to true when the extra is absent, as with the two-argument getLaunchIntent.
        mIsInternalLaunch = getIntent().getBooleanExtra("extra_internal_view", true);
        // Only states 0, 4 and 5 are ever saved. A recreation during loading or with an ad still
        // pending therefore comes back at 0.
        mAdState = savedInstanceState != null ? savedInstanceState.getInt("extra_ad_state", 0) : 0;
    }

    @Override
    protected void onStart() {
        // Set before the super call so that anything the base class starts already sees the screen
        // as visible.
        mIsRichable = true;
        super.onStart();
    }

    @Override
    protected void onResume() {
        mIsRichable = true;
        super.onResume();
        // An ad that finished loading while the screen was hidden is shown on return, which moves
        // the state to shown.
        if (mAdState == 2) {
            mInterstitialAd.show(this);
            mAdState = 3;
        }
    }

    @Override
    protected void onStop() {
        mIsRichable = false;
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared here as well as in onStop, so no fragment swap is attempted after state has been
        // saved.
        mIsRichable = false;
        // States 1–3 are not saved because the loaded ad object does not survive recreation. A
        // saved 4 or 5 still blocks further ads until playback stops.
        if (mAdState == 0 || mAdState == 4 || mAdState == 5) {
            outState.putInt("extra_ad_state", mAdState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> features) {
        // The only feature; it registers with id 13, which findFeature(13) looks up later.
        features.add(new OutdoorTourMainFeature());
    }

    @Override
    protected OutdoorPlaybackClientFragment<ITourPlaybackBinder> createPlaybackClientFragment() {
        // Hands the client fragment a launch intent for this same tour, rebuilt from the current
        // content URI.
        return OutdoorPlaybackClientFragment.getInstance(Uri.parse(mContentUri), 1, getLaunchIntent(this, mContentUri));
    }

    @Override
    public void onPlaybackClientConnected(PlaybackClient<ITourPlaybackBinder> client) {
        // The base class handles the connection first, and then the feature picks the fragment
        // that matches the playback state.
        super.onPlaybackClientConnected(client);
        ((OutdoorTourMainFeature) getCurrentFeature()).onPlaybackClientConnected();
    }

    @Override
    public void onChildrenLoaded() {
        ((OutdoorTourMainFeature) getCurrentFeature()).onChildrenLoaded();
    }

    @Override
    public void requestPlaybackStart() {
        // A prepared playback starts at once. Otherwise the feature switches to the start-progress
        // fragment.
        if (getPlaybackBinder().isPrepared()) startPlayback();
        else ((OutdoorTourMainFeature) getCurrentFeature()).onPreparePlayback();
    }

    @Override
    public void startPlayback() {
        // After the base class starts playback, the feature switches to the playback fragment if
        // the screen is visible.
        super.startPlayback();
        ((OutdoorTourMainFeature) getCurrentFeature()).onStartPlayback();
    }

    @Override
    public void stopPlayback() {
        // The feature then resets the ad state to 0 and returns to the details fragment if the
        // screen is visible.
        super.stopPlayback();
        ((OutdoorTourMainFeature) getCurrentFeature()).onStopPlayback();
    }

    @Override
    public void onPlaybackCreated() {
        super.onPlaybackCreated();
        // Group callbacks drive the ad logic in onNewSinglePlayback. The listener is removed again
        // in onDestroy.
        getPlaybackBinder().registerGroupPlaybackListener(this);
    }

    @Override
    protected void onAddCanisterListeners() {
        super.onAddCanisterListeners();
        // The same listener serves both canisters; see its instanceof checks.
        addUserConsentCanisterListener(mUserConsentCanisterListener);
        addAdFreeNudgeDataListener(mUserConsentCanisterListener);
    }

    @Override
    protected void onRemoveCanisterListeners() {
        super.onRemoveCanisterListeners();
        removeUserConsentListener(mUserConsentCanisterListener);
        removeAddFreeNudgeDataListener(mUserConsentCanisterListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String newContentUri = intent.getStringExtra("travel.opas.client.extra.EXTRA_CONTENT_URI");
        // A different tour makes the activity finish and relaunch itself with the new intent. The
        // same URI, or no URI, is handled in place by its action.
        if (newContentUri != null && !newContentUri.equals(mContentUri)) {
            finish();
            startActivity(intent); // A different tour requires a full restart of the activity.
        } else {
            String action = intent.getAction();
            if (action != null) {
                // Exact action matches; both forward the selected uuid or dialog request to the
                // feature.
                if (action.equals("outdoor_tour_playback_view_references")) {
                    String selectedUuid = intent.getStringExtra("extra_selected_uuid");
                    ((OutdoorTourMainFeature) findFeature(13)).showReferences(selectedUuid);
                } else if (action.equals("outdoor_tour_playback_stop_action")) {
                    ((OutdoorTourMainFeature) findFeature(13)).showStopConfirmationDialog();
                }
            }
            // startsWith accepts the action with or without the dotted suffix that getLaunchIntent
            // may append.
            if (action != null && action.startsWith("outdoor_tour_playback_view_selected_pin")) {
                String selectedUuid = intent.getStringExtra("extra_selected_uuid");
                ((OutdoorTourMainFeature) findFeature(13)).showSelectedPin(selectedUuid);
            }
        }
    }

    @Override
    protected void onOutdoorObjectFreeOrPaid() {
        // The feature restarts playback only if the playback fragment is current.
        super.onOutdoorObjectFreeOrPaid();
        ((OutdoorTourMainFeature) findFeature(13)).onOutdoorObjectFreeOrPaid();
    }

    @Override
    protected void onDestroy() {
        // The binder can be null when the playback client never connected, so unregistering is
        // skipped.
        ITourPlaybackBinder binder = getPlaybackBinder();
        if (binder != null) binder.unregisterGroupPlaybackListener(this);
        super.onDestroy();
    }

    @Override
    public void restartWithLanguage(String language) {
        // Reads the URI from the launch intent rather than from mContentUri.
        Uri contentUri = Uri.parse(getIntent().getStringExtra("travel.opas.client.extra.EXTRA_CONTENT_URI"));
        Pair<String, String> pair = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(contentUri);
        // A restart in the current language is ignored.
        if (pair.second.equals(language)) {
            Log.v(LOG_TAG, "Restart requested with the same language %s, ignoring", language);
            return;
        }
        // Keeps the scheme, authority and object uuid and swaps only the language.
        Uri newContentUri = UrisModel1_2.getContentUri(contentUri.getScheme(), contentUri.getAuthority(), pair.first, language);
        // The relaunch is flagged as internal, and this activity finishes before the new one
        // starts.
        Intent intent = getLaunchIntent(this, newContentUri.toString(), true);
        finish();
        startActivity(intent);
    }

    @Override
    public boolean isInternalLaunch() {
        return mIsInternalLaunch;
    }

    /**
     * Shows exactly one fragment, chosen by mFragmentTag. Each change of the tag is followed by
     * resetFragment() so that the displayed fragment follows the tag.
     */
    private class OutdoorTourMainFeature extends AUiFeatureOneFragment implements
            IOutdoorPlaybackActivity.IPlaybackCreationListener {

        OutdoorTourMainFeature() {
            super(13);
        }

        @Override
        public void onUiFeatureStart() {
            syncUIWithPlaybackState();
            super.onUiFeatureStart();
        }

        @Override
        public void onUiFeaturePostResume() {
            syncUIWithPlaybackState();
            super.onUiFeaturePostResume();
        }

        /**
         * Starts on the details fragment and is saved and restored with the feature state.
         */
        private String mFragmentTag = OutdoorTourDetailsFragment.FRAGMENT_TAG;

        @Override
        public void onUiFeatureCreate(UiFeatureManager manager, Bundle savedInstanceState) {
            super.onUiFeatureCreate(manager, savedInstanceState);
            // A saved tag wins over the default, so a recreated screen reopens the same fragment.
            mFragmentTag = savedInstanceState != null ? savedInstanceState.getString("extra_fragment_tag") : OutdoorTourDetailsFragment.FRAGMENT_TAG;

            // Each creation of a playback triggers a resync of the shown fragment.
            addPlaybackCreationListener(this);
        }

        @Override
        public void onPlaybackCreationError(PlaybackError error) {
            // NOP
        }

        @Override
        public void onPlaybackCreated() {
            syncUIWithPlaybackState();
        }

        @Override
        protected Fragment createFragment() {
            // Maps the tag to a new fragment instance; an unknown tag yields null.
            if (OutdoorTourDetailsFragment.FRAGMENT_TAG.equals(mFragmentTag))
                return OutdoorTourDetailsFragment.getInstance();
            if (OutdoorTourPlaybackFragment.FRAGMENT_TAG.equals(mFragmentTag))
                return OutdoorTourPlaybackFragment.getInstance();
            if (OutdoorTourStartProgressFragment.FRAGMENT_TAG.equals(mFragmentTag))
                return OutdoorTourStartProgressFragment.getInstance();
            return null;
        }

        @Override
        protected String getFragmentTag() {
            return mFragmentTag;
        }

        @Override
        public boolean onUiFeatureBackPressed() {
            // Records a "Back" navigation on every press, including ones this feature does not
            // consume.
            StatisticHelper.onNavigation(getContext(), "Back");
            // The playback fragment handles back first. If it does not consume it, playback stops,
            // which leads to the details fragment through onStopPlayback. The press is consumed
            // either way.
            if (OutdoorTourPlaybackFragment.FRAGMENT_TAG.equals(mFragmentTag)) {
                if (!((OutdoorTourPlaybackFragment) getLoadedFragment()).onBackPressed()) {
                    stopPlayback();
                }
                return true;
            }
            // Leaving the start-progress fragment returns to details without stopping anything.
            if (OutdoorTourStartProgressFragment.FRAGMENT_TAG.equals(mFragmentTag)) {
                if (!((OutdoorTourStartProgressFragment) getLoadedFragment()).onBackPressed()) {
                    mFragmentTag = OutdoorTourDetailsFragment.FRAGMENT_TAG;
                    resetFragment();
                }
                return true;
            }
            // On the details fragment the press falls through to default handling.
            return false;
        }

        @Override
        public void onUiFeatureSaveInstanceState(Bundle outState) {
            super.onUiFeatureSaveInstanceState(outState);
            outState.putString("extra_fragment_tag", mFragmentTag);
        }

        void onPlaybackClientConnected() {
            syncUIWithPlaybackState();
        }

        void onChildrenLoaded() {
        }

        /**
         * Skipped when already on playback or when hidden. In the hidden case
         * syncUIWithPlaybackState corrects the fragment on the next start or resume.
         */
        void onStartPlayback() {
            String newFragmentTag = OutdoorTourPlaybackFragment.FRAGMENT_TAG;
            if (!newFragmentTag.equals(mFragmentTag) && mIsRichable) {
                mFragmentTag = newFragmentTag;
                resetFragment();
            }
        }

        void onPreparePlayback() {
            if (mIsRichable) {
                mFragmentTag = OutdoorTourStartProgressFragment.FRAGMENT_TAG;
                resetFragment();
            }
        }

        void onStopPlayback() {
            // Runs whether or not the screen is visible, so the next playback run can show one ad
            // again.
            mAdState = 0;
            if (mIsRichable) {
                mFragmentTag = OutdoorTourDetailsFragment.FRAGMENT_TAG;
                resetFragment();
            }
        }

        /**
         * Like showSelectedPin and showReferences, this acts only while the playback fragment is
         * current; otherwise the request is dropped.
         */
        void showStopConfirmationDialog() {
            if (mFragmentTag.equals(OutdoorTourPlaybackFragment.FRAGMENT_TAG)) {
                ((OutdoorTourPlaybackFragment) getLoadedFragment()).showQuitConfirmationDialog();
            }
        }

        void showSelectedPin(String uuid) {
            if (mFragmentTag.equals(OutdoorTourPlaybackFragment.FRAGMENT_TAG)) {
                ((OutdoorTourPlaybackFragment) getLoadedFragment()).showSelectedPin(uuid);
            }
        }

        void showReferences(String uuid) {
            if (mFragmentTag.equals(OutdoorTourPlaybackFragment.FRAGMENT_TAG)) {
                ((OutdoorTourPlaybackFragment) getLoadedFragment()).showReferences(uuid);
            }
        }

        /**
         * Returns early unless the client is bound and the screen visible. Playing always forces
         * the playback fragment. Otherwise the tag stays when it is already details, when the
         * binder is prepared, or when it is complete with children loaded. Example: tag playback,
         * paused, not prepared, children not loading, object free or paid → details.
         */
        private void syncUIWithPlaybackState() {
            if(mPlaybackClient == null || !mPlaybackClient.isBound() || !mIsRichable) return;
            ITourPlaybackBinder binder = mPlaybackClient.getPlaybackBinder();
            if (binder.getState() == PlaybackState.PLAYING) {
                String newTag = OutdoorTourPlaybackFragment.FRAGMENT_TAG;
                if (!newTag.equals(mFragmentTag)) {
                    mFragmentTag = newTag;
                    resetFragment();
                }
            } else {
                String newTag = OutdoorTourDetailsFragment.FRAGMENT_TAG;
                if (newTag.equals(mFragmentTag) || binder.isPrepared() || (binder.isComplete() && binder.isChildrenLoaded())) {
                    return;
                }
                // Loading children shows the start-progress fragment unless it is already shown.
                if (binder.isChildrenLoading()) {
                    newTag = OutdoorTourStartProgressFragment.FRAGMENT_TAG;
                    if (!newTag.equals(mFragmentTag)) {
                        mFragmentTag = newTag;
                        resetFragment();
                    }
                } else if(isOutdoorObjectFreeOrPaid()) {
                    if(OutdoorTourStartProgressFragment.FRAGMENT_TAG.equals(mFragmentTag)) return;
                    mFragmentTag = newTag;
                    resetFragment();
                }
            }
        }

        void onOutdoorObjectFreeOrPaid() {
            // Playback restarts only when the playback fragment is current.
            if(OutdoorTourPlaybackFragment.FRAGMENT_TAG.equals(mFragmentTag)) {
                startPlayback();
            }
        }
    }

    @Override
    public void onNewSinglePlayback(IPlaybackGroupBinder binder, final PlaybackDescriptor descriptor, final ISinglePlaybackBinder singleBinder) {
        // An ad is armed only when the group reports at least 2 played in sequence, no ad is in
        // progress (state 0) and a request exists. The load waits until this stop's single
        // playback is destroyed.
        if (((ITourPlaybackBinder) binder).getTotalPlayedInSequence() >= 2 && mAdState == 0 && mAdRequest != null) {
            singleBinder.registerOnPlaybackChangeStateListener(new IPlaybackBinder.OnPlaybackStateChangeListener() {
                @Override
                public void onPlaybackStateChanged(PlaybackDescriptor descriptor, IPlaybackBinder binder, PlaybackState oldState, PlaybackState newState, Bundle msg) {
                    if (newState == PlaybackState.DESTROYED) {
                        // Marked as loading before loading, and the listener removes itself after
                        // its first DESTROYED event.
                        mAdState = 1;
                        loadAd();
                        singleBinder.unregisterOnPlaybackChangeStateListener(this);
                    }

                }
            });
        }
    }

    @Override
    public void onNewSinglePlaybackError(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor, PlaybackError error) {
        // NOP
    }

    @Override
    public void onPlaybackGroupObjectChanged(IPlaybackGroupBinder binder, String childUuid, IPlaybackGroupBinder.ChildObjectState objectState) {
        // Logs only; the change itself is not acted on.
        Log.e(LOG_TAG, "onPlaybackGroupObjectChanged");
    }

    @Override
    public void onPlaybackGroupReset(IPlaybackGroupBinder binder) {
        // NOP
    }

    private class OutdoorTourInterstitialAdLoadCallback extends StatisticHelper.StatisticInterstitialAdLoadCallback {

        public OutdoorTourInterstitialAdLoadCallback() {
            // Uses the same ad unit id as loadAd.
            super(OutdoorTourActivity.this, OutdoorTourActivity.this.getString(R.string.ad_mob_tour_auto_play_unit_id));
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // A failure blocks further ads until playback stops.
            mAdState = 4;
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            // The content callback is attached before any show so that dismissal and show failures
            // update the state.
            mInterstitialAd = interstitialAd;
            mInterstitialAd.setFullScreenContentCallback(new OutdoorTourAdFullScreenContentCallback());
            // Shown at once when visible (3); otherwise marked 2 for onResume to show.
            if (mIsRichable) {
                mInterstitialAd.show(OutdoorTourActivity.this);
                mAdState = 3;
            } else {
                mAdState = 2;
            }
        }
    }

    private class OutdoorTourAdFullScreenContentCallback extends StatisticHelper.StatisticFullScreenContentCallback {

        private OutdoorTourAdFullScreenContentCallback() {
            super(OutdoorTourActivity.this, OutdoorTourActivity.this.getString(R.string.ad_mob_tour_auto_play_unit_id));
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // Dismissed (5) is saved across recreation and prevents another ad in this playback
            // run.
            mAdState = 5;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            // A failed show is treated like a failed load (4).
            mAdState = 4;
        }
    }
}
