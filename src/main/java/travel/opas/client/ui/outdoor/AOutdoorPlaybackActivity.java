/*
 * Hosts an outdoor playback screen. It reads a content URI from the launching intent and builds
 * canister fragments by tag for the object, location, bookmarks, ad-free and consent data, and it
 * hands playback start and stop to the playback client fragment. Each update from the object
 * canister is parsed into mOutdoorObject. Then either a purchase helper is prepared, for a
 * purchasable object not yet bought, or the free-or-paid hook runs, and the open is recorded once.
 * mOutdoorObject gates startPlayback and drives app indexing between onStart and onStop, and
 * playback creation events are passed on to every registered listener.
 */
package travel.opas.client.ui.outdoor;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.JsonElement;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.location.LocationProviderRequest;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.appindexing.AppIndexingClient;
import travel.opas.client.data.location.LocationCanisterFragment;
import travel.opas.client.data.mtg.object.MTGObjectExtendedCanisterFragment;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackClient;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.purchase.PurchaseHelper;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.statistic.fabric.CrashlyticsKeys;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.bookmarks.BookmarksAuthResultFragment;
import travel.opas.client.ui.bookmarks.BookmarksCanisterFragment;
import travel.opas.client.ui.feature.DefaultProgressFragmentCreator;
import travel.opas.client.ui.feature.ad.UserConsentCanisterFragment;
import travel.opas.client.ui.feature.ad_free.AdFreeCanisterFragment;
import travel.opas.client.ui.purchase.billing.PurchaseBillingViewModel;
import travel.opas.client.util.PreferencesHelper;

/**
 * Subclasses supply the playback client fragment and the binder type T. The shared parts of the
 * interface are implemented here by routing each call to a fragment or canister looked up by tag.
 */
public abstract class AOutdoorPlaybackActivity<T extends IPlaybackGroupBinder> extends ABaseUiFeatureFragmentActivity implements IOutdoorPlaybackActivity<T> {

    /**
     * Null until the client fragment reports a connection through onPlaybackClientConnected.
     */
    protected PlaybackClient<T> mPlaybackClient;
    /**
     * Raw string from the intent extra, or null when the extra is absent. In that case creating
     * the object canister fragment throws.
     */
    protected String mContentUri;
    /**
     * Last object parsed from the canister. It is null before the first data arrives and is reset
     * to null when the canister reports no data.
     */
    private IMTGObject mOutdoorObject;
    /**
     * A copy-on-write list, so a listener can add or remove itself while the dispatch loops
     * iterate without a ConcurrentModificationException. Each loop works over a snapshot of the
     * list.
     */
    private final CopyOnWriteArrayList<IPlaybackCreationListener> mPlaybackCreationListeners = new CopyOnWriteArrayList<>();
    /**
     * Created at most once per activity instance, only for a purchasable object that is not
     * purchased. It is destroyed and cleared in onDestroy.
     */
    private PurchaseHelper purchaseHelper = null;
    private AppIndexingClient mAppIndexingClient;
    /**
     * Keeps the open statistic and the first start-watching call to one per screen, including
     * across recreation, since the flag goes through the saved state.
     */
    private boolean mWasObjectOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields are set before super.onCreate, so any override the base onCreate reaches,
        // such as createCanisterFragment, already sees them.
        mContentUri = getIntent().getStringExtra("travel.opas.client.extra.EXTRA_CONTENT_URI");
        // False on a fresh launch, because savedInstanceState is null then.
        mWasObjectOpen = savedInstanceState != null && savedInstanceState.getBoolean("extra_was_playback_object_open", false);
        super.onCreate(savedInstanceState);
        if (mContentUri != null) {
            // Only the uuid half of the extracted pair is recorded as a crash key.
            final String mtgUuid = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(Uri.parse(mContentUri)).first;
            CrashlyticsKeys.setLastOpenedMtgObjectUuid(mtgUuid);
        }
        // onStart and onStop use this client without a null check, so it must exist before the
        // first onStart. onDestroy clears it.
        mAppIndexingClient = new AppIndexingClient(this);
    }

    @Override
    protected String[] getCanisterFragmentTags() {
        // Each tag listed here has a matching branch in createCanisterFragment.
        return new String[]{"mtg_object_extended_canister_fragment", OutdoorPlaybackClientFragment.FRAGMENT_TAG, "LocationCanisterFragment",
                "BookmarksAuthResultFragment", "bookmarks_canister_fragment", "ad_free_canister_fragment", "user_consent_canister_fragment"};
    }

    @Override
    protected ICanisterFragment createCanisterFragment(final String tag) {
        if ("mtg_object_extended_canister_fragment".equals(tag)) {
            if (mContentUri != null) {
                Uri uri = Uri.parse(mContentUri);
                // The fragment is built only when the matcher returns 13 and both the uuid and the
                // language are present. Every other case, including a null URI, falls through to
                // the exception.
                if (Model1_2.sUriMatcher.match(uri) == 13) {
                    Pair<String, String> uuidLang = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);
                    if (uuidLang.first != null && uuidLang.second != null) {
                        return MTGObjectExtendedCanisterFragment.getInstance(uuidLang.first, uuidLang.second,
                                true, true, true, true, true, false, true,
                                3, false, null);
                    }
                }
            }
            throw new RuntimeException("No content URI " + mContentUri);
        } else if (OutdoorPlaybackClientFragment.FRAGMENT_TAG.equals(tag)) {
            // Delegated to the subclass, which decides the concrete binder type.
            return createPlaybackClientFragment();
        } else if ("LocationCanisterFragment".equals(tag)) {
            return LocationCanisterFragment.getInstance(
                    new LocationProviderRequest(
                            1,
                            5000L,
                            0,
                            0,
                            1));
        } else if ("BookmarksAuthResultFragment".equals(tag)) {
            return new BookmarksAuthResultFragment();
        } else if ("bookmarks_canister_fragment".equals(tag)) {
            return BookmarksCanisterFragment.getInstance();
        } else if ("ad_free_canister_fragment".equals(tag)) {
            return AdFreeCanisterFragment.getInstance();
        } else if ("user_consent_canister_fragment".equals(tag)) {
            return UserConsentCanisterFragment.getInstance();
        }

        // An unrecognised tag yields null.
        return null;
    }

    @Override
    protected UiFeatureManager createUiManager(final List<IUiFeature> features) {
        return new UiFeatureManager(this, features, R.layout.activity_outdoor_quest, R.id.activity_outdoor_quest_coordinator);
    }

    @Override
    protected void onUiFeatureManagerCreated(final UiFeatureManager manager) {
        super.onUiFeatureManagerCreated(manager);
        // Playback screens use a progress fragment that reports no action bar.
        manager.setCustomDefaultProgressFragmentCreator(new DefaultProgressFragmentCreator() {
            @Override
            public boolean isActionBarDisplayed() {
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAppIndexingClient.connect();
        // Indexing restarts here only for an object that is already loaded and not limited. On the
        // first load, onOpen starts watching instead.
        if (mOutdoorObject != null && !mOutdoorObject.isLimited()) {
            mAppIndexingClient.onStartWatching(mOutdoorObject);
        }

    }

    @Override
    protected void onStop() {
        // Mirrors onStart: watching is stopped before the client disconnects.
        if (mOutdoorObject != null && !mOutdoorObject.isLimited()) {
            mAppIndexingClient.onStopWatching(mOutdoorObject);
        }
        mAppIndexingClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is persisted so that recreating the activity, for example on rotation, does not
        // log a second open.
        outState.putBoolean("extra_was_playback_object_open", mWasObjectOpen);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (purchaseHelper != null) {
            purchaseHelper.destroy();
            purchaseHelper = null;
        }

        // Listeners are dropped here because the activity will never dispatch to them again.
        mPlaybackCreationListeners.clear();
        mAppIndexingClient = null;
    }

    protected abstract OutdoorPlaybackClientFragment<T> createPlaybackClientFragment();

    @Override
    public void startPlayback() {
        // Throws when the fragment is absent, so this is only valid after the canister fragments
        // have been created.
        OutdoorPlaybackClientFragment<T> playbackClientFragment = (OutdoorPlaybackClientFragment) getSupportFragmentManager().findFragmentByTag(OutdoorPlaybackClientFragment.FRAGMENT_TAG);
        if (playbackClientFragment == null) {
            throw new RuntimeException("unable to find playback client fragment");
        }

        // The request is silently ignored while the object is purchasable but not purchased.
        if (isOutdoorObjectFreeOrPaid()) {
            playbackClientFragment.startPlayback();
        }
    }

    @Override
    public void stopPlayback() {
        OutdoorPlaybackClientFragment<T> playbackClientFragment = (OutdoorPlaybackClientFragment) getSupportFragmentManager().findFragmentByTag(OutdoorPlaybackClientFragment.FRAGMENT_TAG);
        if (playbackClientFragment == null) {
            throw new RuntimeException("unable to find playback client fragment");
        }

        // Unlike start, stopping is not gated by the purchase state.
        playbackClientFragment.stopPlayback();
    }

    @Override
    public void onPlaybackClientConnected(final PlaybackClient<T> playbackClient) {
        mPlaybackClient = playbackClient;
    }

    @Override
    public void onPlaybackCreated() {
        // Iterates a snapshot, so listeners added during dispatch are not called in this pass.
        for (Iterator<IPlaybackCreationListener> it = mPlaybackCreationListeners.iterator(); it.hasNext(); ) {
            it.next().onPlaybackCreated();
        }
    }

    @Override
    public void onPlaybackCreationError(PlaybackError playbackError) {
        for (Iterator<IPlaybackCreationListener> it = mPlaybackCreationListeners.iterator(); it.hasNext(); ) {
            it.next().onPlaybackCreationError(playbackError);
        }
    }

    @Override
    public T getPlaybackBinder() {
        // Returns null when the fragment is absent, whereas startPlayback and stopPlayback throw
        // in that case.
        OutdoorPlaybackClientFragment<T> playbackClientFragment = (OutdoorPlaybackClientFragment) getSupportFragmentManager().findFragmentByTag(OutdoorPlaybackClientFragment.FRAGMENT_TAG);
        if (playbackClientFragment != null) {
            return playbackClientFragment.getPlaybackBinder();
        }
        return null;
    }

    @Override
    public IMTGObject getOutdoorObject() {
        // The canister object takes precedence. Before it arrives, the binder's object is used, so
        // the result can be non-null before the first canister update.
        if (mOutdoorObject != null) {
            return mOutdoorObject;
        }

        final IPlaybackBinder playbackBinder = getPlaybackBinder();
        return playbackBinder != null ?
                playbackBinder.getMtgObject() :
                null;
    }

    @Override
    protected void onAddCanisterListeners() {
        super.onAddCanisterListeners();
        // Paired with the removal in onRemoveCanisterListeners, so the same listener instance must
        // be used for both calls.
        addMTGObjectCanisterListener(mOutdoorObjectCanisterListener);
    }

    @Override
    protected void onRemoveCanisterListeners() {
        super.onRemoveCanisterListeners();
        removeMTGObjectCanisterListener(mOutdoorObjectCanisterListener);
    }

    private final SimpleCanisterListener mOutdoorObjectCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);

            // Assumes the canister registered under the object tag is a DataRootCanister.
            DataRootCanister objectWrapper = (DataRootCanister) canister;
            if (objectWrapper.hasData()) {
                IDataRoot dataRoot = objectWrapper.getData();
                if (dataRoot != null) {
                    Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
                    mOutdoorObject = model.getMTGObject(dataRoot.getData(JsonElement.class));
                    // Example: canBePurchased true and isPurchased false takes this branch. Any
                    // other combination is treated as free or paid.
                    if (mOutdoorObject.canBePurchased() && !mOutdoorObject.isPurchased()) {
                        // Repeated canister updates reuse the first helper rather than building a
                        // new one.
                        if (purchaseHelper == null) {
                            final IContent content = mOutdoorObject.getFirstContent();
                            final IMedia image = content != null ? content.getFirstImage() : null;
                            // ViewModelProvider scoped to this activity returns the same
                            // PurchaseBillingViewModel instance as startOutdoorObjectPurchase
                            // does, so both share its state.
                            final PurchaseBillingViewModel model2 = new ViewModelProvider(AOutdoorPlaybackActivity.this).get(PurchaseBillingViewModel.class);
                            purchaseHelper = new PurchaseHelper(AOutdoorPlaybackActivity.this,
                                    model2,
                                    mOutdoorObject.getUuid(),
                                    content.getLanguage(),
                                    mOutdoorObject.getLanguages(),
                                    content.getTitle(),
                                    image != null ? image.getUuid() : null,
                                    mOutdoorObject.getContentProvider().getUuid());
                        }
                    } else {
                        // Runs on every update whose object is free or purchased, not just the
                        // first.
                        onOutdoorObjectFreeOrPaid();
                    }
                    // Called for both purchase branches on every update, but its effects apply
                    // only until mWasObjectOpen is set.
                    onOpen(mOutdoorObject);
                }
            } else {
                // With no data the object becomes null, which makes isOutdoorObjectFreeOrPaid
                // return true again.
                mOutdoorObject = null;
            }
        }
    };

    @Override
    public void addMTGObjectCanisterListener(final ICanisterListener canisterListener) {
        // Attaches to the canister named CANISTER_TAG_MTG_OBJECT inside the object canister
        // fragment.
        addCanisterListener("mtg_object_extended_canister_fragment", "CANISTER_TAG_MTG_OBJECT", canisterListener);
    }

    @Override
    public void removeMTGObjectCanisterListener(final ICanisterListener canisterListener) {
        removeCanisterListener("mtg_object_extended_canister_fragment", "CANISTER_TAG_MTG_OBJECT", canisterListener);
    }

    @Override
    public void addPlaybackCreationListener(final IPlaybackCreationListener playbackCreationListener) {
        // A duplicate registration is ignored, so each listener is notified once per dispatch.
        if (!mPlaybackCreationListeners.contains(playbackCreationListener)) {
            mPlaybackCreationListeners.add(playbackCreationListener);
        }
        // if object is already created throw creating event at once
        if (getOutdoorObject() != null) {
            // Runs even when the listener was already registered, so re-adding a listener after
            // the object is available triggers the callback again.
            playbackCreationListener.onPlaybackCreated();
        }
    }

    @Override
    public void removePlaybackCreationListener(final IPlaybackCreationListener playbackCreationListener) {
        mPlaybackCreationListeners.remove(playbackCreationListener);
    }

    @Override
    public void addBookmarksCanisterListener(final ICanisterListener canisterListener) {
        addCanisterListener("bookmarks_canister_fragment", BookmarksCanisterFragment.CANISTER_TAG_BOOKMARKS_LIST, canisterListener);
    }

    @Override
    public void removeBookmarksCanisterListener(final ICanisterListener canisterListener) {
        removeCanisterListener("bookmarks_canister_fragment", BookmarksCanisterFragment.CANISTER_TAG_BOOKMARKS_LIST, canisterListener);
    }

    @Override
    public void addUserConsentCanisterListener(final ICanisterListener canisterListener) {
        addCanisterListener("user_consent_canister_fragment", "UserConsentCanisterFragment#CANISTER_TAG_USER_CONSENT", canisterListener);
    }

    @Override
    public void removeUserConsentListener(final ICanisterListener canisterListener) {
        removeCanisterListener("user_consent_canister_fragment", "UserConsentCanisterFragment#CANISTER_TAG_USER_CONSENT", canisterListener);
    }

    @Override
    public void addAdFreeNudgeDataListener(final ICanisterListener listener) {
        addCanisterListener("ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE", listener);
    }

    @Override
    public void removeAddFreeNudgeDataListener(final ICanisterListener canisterListener) {
        removeCanisterListener("ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE", canisterListener);
    }


    @Override
    public void restartActivity() {
        // The client is destroyed before finishing, so the relaunched instance started from the
        // same intent connects to a fresh one.
        OutdoorPlaybackClientFragment<T> playbackClientFragment = (OutdoorPlaybackClientFragment) getSupportFragmentManager().findFragmentByTag(OutdoorPlaybackClientFragment.FRAGMENT_TAG);
        if (playbackClientFragment != null) {
            playbackClientFragment.destroyClient(true);
        }

        finish();
        startActivity(getIntent());
    }

    @Override
    public IAuthResultListener getAuthResultsListener() {
        // Returns null when no fragment with that tag exists.
        return (BookmarksAuthResultFragment) getSupportFragmentManager().findFragmentByTag("BookmarksAuthResultFragment");
    }

    /**
     * Hook for subclasses. The default does nothing. It is called from each canister update whose
     * object is free or already purchased.
     */
    protected void onOutdoorObjectFreeOrPaid() {
    }

    @Override
    public boolean isOutdoorObjectFreeOrPaid() {
        // Truth table: a null object gives true, a non-purchasable object gives true, purchasable
        // and purchased gives true, and only purchasable and not purchased gives false.
        return mOutdoorObject == null ||
                (mOutdoorObject.canBePurchased() && mOutdoorObject.isPurchased()) ||
                !mOutdoorObject.canBePurchased();
    }

    @Override
    public void startOutdoorObjectPurchase() {
        final PurchaseBillingViewModel model2 = new ViewModelProvider(AOutdoorPlaybackActivity.this).get(PurchaseBillingViewModel.class);
        model2.getProductId(getApplicationContext());
    }

    private void onOpen(final IMTGObject mtgObject) {
        // The statistic and the start of indexing happen only on the first object delivered to
        // this screen.
        if (!mWasObjectOpen) {
            final IContent content = mtgObject.getFirstContent();
            StatisticHelper.onOpen(this, mtgObject.getType(), content.getTitle(), mtgObject.getUuid(), content.getLanguage(), null,
                    "Full", content.isDownloaded(), PreferencesHelper.getInstance(this).isRentalModeEnabled());

            if (!mtgObject.isLimited()) {
                mAppIndexingClient.onStartWatching(mtgObject);
            }
        }
        // Set after every update, whatever branch ran, so later updates skip the block above.
        mWasObjectOpen = true;
    }
}
