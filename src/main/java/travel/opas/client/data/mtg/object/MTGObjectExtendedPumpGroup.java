/*
 * Assembles a pump group around one required canister, which holds a single MTG object fetched by
 * MTGObjectTankerPump, plus optional canisters for purchases, downloads, bookmarks, reviews, quiz
 * results, parents and prices. The Builder decides which optional canisters exist. The constructor
 * takes saved pump state out of the incoming bundle, and the create*Canister factories hand that
 * state to the pumps they build. When the object canister has data, its uuid and first content
 * language narrow the downloads pump and the price canister. onAllCanistersUpdated then gathers
 * the data of every canister, drops any that failed, and queues a background DataRootProcessing
 * job; toBundle writes the pump state back under per-pump keys so a later build can restore it.
 */
package travel.opas.client.data.mtg.object;

import android.os.Bundle;

import com.google.gson.JsonElement;

import java.util.Set;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IPurchase;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.mtg.dataroot.AExtendedDataRootPumpGroup;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.mtg.dataroot.TankerLoader;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.model.Models;

import travel.opas.client.data.download.DownloadTankerPump;
import travel.opas.client.data.price.PriceListCanister;
import travel.opas.client.data.purchase.PurchaseListCanister;
import travel.opas.client.data.search.SearchTankerPump;

/**
 * Pump group that loads an MTG object together with optional purchase, downloads, bookmarks, reviews,
 * quiz results, parents and price canisters.
 * <br>
 * <br>
 * The state of the inner pumps is stored in its own extras bundle (see {@link #toBundle()}).
 */
public class MTGObjectExtendedPumpGroup extends AExtendedDataRootPumpGroup {

    private static final String LOG_TAG = MTGObjectExtendedPumpGroup.class.getSimpleName();

    /**
     * The same set object as MTGObjectTankerPump.INCLUDE_PATHS_QUIZ, exposed here so callers can
     * pass it to setMtgObjectIncludePaths without referring to the pump class.
     */
    public static final Set<String> INCLUDE_PATHS_QUIZ = MTGObjectTankerPump.INCLUDE_PATHS_QUIZ;

    /**
     * Sub-bundle keys are prefixed with the simple class name, giving for example
     * "MTGObjectExtendedPumpGroup.EXTRA_PUMP_MTG_OBJECTS"; the constructor reads them and toBundle
     * writes them.
     */
    private static final String EXTRA_PUMP_MTG_OBJECTS = MTGObjectExtendedPumpGroup.class.getSimpleName() + ".EXTRA_PUMP_MTG_OBJECTS";

    private static final String EXTRA_PUMP_MTG_OBJECT_PARENTS = MTGObjectExtendedPumpGroup.class.getSimpleName() + ".EXTRA_PUMP_MTG_OBJECT_PARENTS";

    private static final String EXTRA_PUMP_DOWNLOADS = MTGObjectExtendedPumpGroup.class.getSimpleName() + ".EXTRA_PUMP_DOWNLOADS";

    /**
     * Null until createMtgObjectsCanister runs, so the public delegating methods below need the
     * canisters to have been created before they are called.
     */
    private MTGObjectTankerPump mServerPump;

    /**
     * Saved state for mServerPump taken from the constructor bundle; it is null when there is no
     * bundle or no saved entry, and the pump then starts with null uuid and languages.
     */
    private Bundle mServerPumpBundle;

    /**
     * Applied to mServerPump every time the pump is created, because the pump's own toBundle does
     * not save these two flags.
     */
    private final boolean mIncludeChildrenCount;

    private final boolean mIncludeAudioDuration;

    /**
     * Only set when createParentsCanister runs; setUuid and setLanguages check it for null because
     * the parents canister is optional.
     */
    private MTGObjectParentsTankerPump mParentsPump;

    private Bundle mParentsPumpBundle;

    /**
     * Only set when createDownloadsCanister runs; onSingleCanisterUpdatedInternal narrows it to
     * the loaded object only if it exists.
     */
    private DownloadTankerPump mDownloadsPump;

    private Bundle mDownloadsPumpBundle;

    /**
     * private, use {@link Builder} to instantiate this class
     */
    private MTGObjectExtendedPumpGroup(String canisterLogTag, String parentLogTag,
                                       boolean usePurchaseCanister, boolean useDownloadCanister, boolean useLocationCanister, boolean useBookmarksCanister,
                                       boolean useReviewsCanister, boolean useQuizResultsCanister, boolean useParentsCanister, boolean usePriceCanister,
                                       boolean includeChildrenCount, boolean includeAudioDuration,
                                       Bundle bundle) {
        // Passes initCanisterList as true, so every group made by the Builder builds its canisters
        // during construction.
        this(canisterLogTag, parentLogTag, usePurchaseCanister, useDownloadCanister, useLocationCanister, useBookmarksCanister,
                useReviewsCanister, useQuizResultsCanister, useParentsCanister, usePriceCanister, includeChildrenCount, includeAudioDuration, bundle,
                true);
    }

    private MTGObjectExtendedPumpGroup(String canisterLogTag, String parentLogTag,
                                       boolean usePurchaseCanister, boolean useDownloadCanister, boolean useLocationCanister, boolean useBookmarksCanister,
                                       boolean useReviewsCanister, boolean useQuizResultsCanister, boolean useParentsCanister, boolean usePriceCanister,
                                       boolean includeChildrenCount, boolean includeAudioDuration,
                                       Bundle bundle, boolean initCanisterList) {
        // The literal false fills a super-constructor flag, between the parents and price flags,
        // that this class gives no way to turn on.
        super(canisterLogTag, parentLogTag, usePurchaseCanister, useDownloadCanister, useLocationCanister, useBookmarksCanister,
                useReviewsCanister, useQuizResultsCanister, useParentsCanister, false, usePriceCanister);
        mIncludeChildrenCount = includeChildrenCount;
        mIncludeAudioDuration = includeAudioDuration;
        // The create*Canister factories read these three fields when they build the pumps, so the
        // fields must be assigned before initCanisterList below; a null bundle leaves them null
        // and the pumps start empty.
        if (bundle != null) {
            mServerPumpBundle = bundle.getBundle(EXTRA_PUMP_MTG_OBJECTS);
            mParentsPumpBundle = bundle.getBundle(EXTRA_PUMP_MTG_OBJECT_PARENTS);
            mDownloadsPumpBundle = bundle.getBundle(EXTRA_PUMP_DOWNLOADS);
        }
        if (initCanisterList) {
            initCanisterList(parentLogTag, bundle);
        }
    }

    /**
     * Use this to initialize {@link MTGObjectExtendedPumpGroup} with mtgObject
     * 
     * @param bundle the extras bundle, must not be null
     * @param mtgObject the preloaded object that should be injected
     */
    public static void addPreloadedMTGObjectToLoaderBundle(Bundle bundle, IMTGObject mtgObject) {
        // Stores the object under TankerLoader.BUNDLE_FIELD_MTG_OBJECT rather than under any key
        // of this class; a null bundle throws NullPointerException here.
        bundle.putParcelable(TankerLoader.BUNDLE_FIELD_MTG_OBJECT, mtgObject);
    }

    @Override
    public Bundle toBundle() {
        // Starts from the superclass bundle and adds one sub-bundle for each pump that exists; a
        // pump whose canister was never created writes nothing, and a group restored from this
        // bundle then reads null for that key.
        Bundle bundle = super.toBundle();
        if (mServerPump != null) {
            bundle.putBundle(EXTRA_PUMP_MTG_OBJECTS, mServerPump.toBundle());
        }
        if (mParentsPump != null) {
            bundle.putBundle(EXTRA_PUMP_MTG_OBJECT_PARENTS, mParentsPump.toBundle());
        }
        if (mDownloadsPump != null) {
            bundle.putBundle(EXTRA_PUMP_DOWNLOADS, mDownloadsPump.toBundle());
        }
        return bundle;
    }

    @Override
    protected Canister<?, ?> createMtgObjectsCanister(String canisterTag, String canisterLogTag, Bundle bundle) {
        DataRootCanister canister = new DataRootCanister(canisterTag, canisterLogTag, bundle);
        // The pump is restored from the sub-bundle read in the constructor, while the canister
        // gets the bundle passed to this method; these are two separate pieces of state.
        mServerPump = new MTGObjectTankerPump(canisterTag, canisterLogTag, mServerPumpBundle);
        mServerPump.setIncludeChildrenCount(mIncludeChildrenCount);
        mServerPump.setIncludeAudioDuration(mIncludeAudioDuration);
        canister.applyPump(mServerPump);
        return canister;
    }

    @Override
    protected ListDataRootCanister createParentsCanister(String canisterTag, String canisterLogTag, Bundle bundle) {
        // Follows the same pattern as the objects canister: the pump restores from
        // mParentsPumpBundle and the canister from the given bundle.
        mParentsPump = new MTGObjectParentsTankerPump(canisterTag, canisterLogTag, mParentsPumpBundle);
        ListDataRootCanister canister = new ListDataRootCanister(canisterTag, canisterLogTag, bundle, 50);
        canister.applyPump(mParentsPump);
        return canister;
    }

    @Override
    protected Canister<?, ?> createDownloadsCanister(String canisterTag, String canisterLogTag, Bundle bundle) {
        mDownloadsPump = new DownloadTankerPump(canisterTag, canisterLogTag, mDownloadsPumpBundle);

        // include paths are set before the pump is applied to the canister
        mDownloadsPump.setIncludePaths(SearchTankerPump.INCLUDE_PATHS_MINIMAL);

        ListDataRootCanister downloadsCanister = new ListDataRootCanister(canisterTag, canisterLogTag, bundle, -1);
        downloadsCanister.applyPump(mDownloadsPump);
        return downloadsCanister;
    }

    @Override
    protected void onSingleCanisterUpdatedInternal(ICanister canister, Bundle bundle) {
        // Only the object canister is inspected here, and only when it holds data without an
        // error; every other update goes straight to super.
        String tag = canister.getTag();

        if (tag.equals("CANISTER_TAG_MTG_OBJECTS") && !canister.hasError() && canister.hasData()) {
            IDataRoot mtgObjectDataRoot = ((DataRootCanister) canister).getData();
            // Parses the JSON of the data root through the registered Model1_2, giving the typed
            // object whose uuid, first content and purchase are used below.
            IMTGObject mtgObject = Models.mInstance.getModel(Model1_2.class).getMTGObject(mtgObjectDataRoot.getData(JsonElement.class));

            if (mDownloadsPump != null) {
                // the downloads pump is narrowed down to the loaded object
                IContent firstContent = mtgObject.getFirstContent();  // take any content
                mDownloadsPump.setSpecificObject(mtgObject.getUuid(), firstContent.getLanguage());
            }

            // the price canister needs the object's uuid
            IPurchase purchase = mtgObject.getPurchase();
            // findCanister returns null when the group was built without withPrice, and the price
            // step is then skipped; it is also skipped for objects that have no purchase.
            PriceListCanister priceCanister = (PriceListCanister) findCanister("CANISTER_TAG_PRICE");

            if (purchase != null && priceCanister != null) {
                priceCanister.setSpecificUUID(mtgObject.getUuid());
            }
        }
        // The narrowing above is done before the superclass handles this update.
        super.onSingleCanisterUpdatedInternal(canister, bundle);
    }

    @Override
    protected void onSingleCanisterUpdated(ICanister canister, Bundle bundle) {
        super.onSingleCanisterUpdated(canister, bundle);

        // the mtgObjects canister is the only required one
        if (!isLoadingTracking() && mMtgObjectsCanister.getData() != null || mMtgObjectsCanister.hasError()) {
            onAllCanistersUpdated(bundle);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onAllCanistersUpdated(Bundle bundle) {
        ensureNotDestroyed("onCanistersUpdate");
        // Uses the same job id 0 as the executeOnBgThread call at the end, so a job queued by an
        // earlier update is cancelled before a new one is queued.
        cancelExecuteOnBgThread(0);

        // Each lookup returns null for a canister the Builder did not enable; only the object
        // canister is used below without a null check.
        DataRootCanister mtgObjectsCanister = (DataRootCanister) findCanister("CANISTER_TAG_MTG_OBJECTS");
        PurchaseListCanister purchasesCanister = (PurchaseListCanister) findCanister("CANISTER_PURCHASES");
        ListDataRootCanister downloadsCanister = (ListDataRootCanister) findCanister("CANISTER_DOWNLOADS");
        ListDataRootCanister bookmarksCanister = (ListDataRootCanister) findCanister("CANISTER_TAG_BOOKMARKS");
        ListDataRootCanister reviewsCanister = (ListDataRootCanister) findCanister("CANISTER_TAG_REVIEWS");
        ListDataRootCanister quizResultsCanister = (ListDataRootCanister) findCanister("CANISTER_TAG_QUIZ_RESULTS");
        ListDataRootCanister parentsCanister = (ListDataRootCanister) findCanister("CANISTER_TAG_PARENTS");
        ListDataRootCanister priceCanister = (ListDataRootCanister) findCanister("CANISTER_TAG_PRICE");

        MTGObjectExError mtgObjectsError = mtgObjectsCanister.getError();

        // An object error ends the run: loading is reported as finished, the error is reported,
        // and no background job is queued, so optional data from this round is thrown away.
        if (mtgObjectsError != null) {
            notifyOnLoading(false, null);
            notifyOnError(mtgObjectsError, null);
            return;
        }

        IDataRoot mtgObjectsDataRoot = mtgObjectsCanister.getData();

        // errors of the other canisters are only logged, their data is dropped then

        IDataRoot purchaseDataRoot = null;
        if (purchasesCanister != null) {
            MTGObjectExError purchaseError = purchasesCanister.getError();
            if (purchaseError == null) {
                purchaseDataRoot = purchasesCanister.getData();
            } else {
                errorLog(LOG_TAG, "Purchase canister reported an error %s", purchaseError);
            }
        }

        IDataRoot downloadsDataRoot = null;
        if (downloadsCanister != null) {
            MTGObjectExError downloadsError = downloadsCanister.getError();
            if (downloadsError == null) {
                downloadsDataRoot = downloadsCanister.getData();
            } else {
                errorLog(LOG_TAG, "Downloads canister reported an error %s", downloadsError);
            }
        }

        IDataRoot bookmarkDataRoot = null;
        if (bookmarksCanister != null) {
            MTGObjectExError bookmarksError = bookmarksCanister.getError();
            if (bookmarksError == null) {
                bookmarkDataRoot = bookmarksCanister.getData();
            } else {
                errorLog(LOG_TAG, "Bookmarks canister reported an error %s", bookmarksError);
            }
        }

        IDataRoot reviewsDataRoot = null;
        if (reviewsCanister != null) {
            MTGObjectExError reviewsError = reviewsCanister.getError();
            if (reviewsError == null) {
                reviewsDataRoot = reviewsCanister.getData();
            } else {
                errorLog(LOG_TAG, "Reviews canister reported an error %s", reviewsError);
            }
        }

        IDataRoot quizDataRoot = null;
        if (quizResultsCanister != null) {
            MTGObjectExError quizResultsError = quizResultsCanister.getError();
            if (quizResultsError == null) {
                quizDataRoot = quizResultsCanister.getData();
            } else {
                errorLog(LOG_TAG, "Quiz results canister reported an error %s", quizResultsError);
            }
        }

        IDataRoot parentsDataRoot = null;
        if (parentsCanister != null) {
            MTGObjectExError parentsError = parentsCanister.getError();
            if (parentsError == null) {
                parentsDataRoot = parentsCanister.getData();
            } else {
                errorLog(LOG_TAG, "Parents canister reported an error %s", parentsError);
            }
        }

        IDataRoot priceDataRoot = null;
        if (priceCanister != null) {
            MTGObjectExError priceError = priceCanister.getError();
            // The condition is the reverse of the blocks above, but the result is the same: an
            // error is logged and its data stays null.
            if (priceError != null) {
                errorLog(LOG_TAG, "Price canister reported an error %s", priceError);
            } else {
                priceDataRoot = priceCanister.getData();
            }
        }

        // The argument order is objects, downloads, purchases, bookmarks, reviews, quiz, parents,
        // price. Downloads come before purchases here, unlike the collection order above, so keep
        // both sides matched when changing either one.
        executeOnBgThread(0, new DataRootProcessing(mtgObjectsDataRoot, downloadsDataRoot, purchaseDataRoot,
                bookmarkDataRoot,
                reviewsDataRoot, quizDataRoot, parentsDataRoot, priceDataRoot, bundle));
    }

    public void setMtgObjectIncludePaths(Set<String> includePaths) {
        // Only the object pump changes, and the parents pump keeps its own paths; this throws
        // NullPointerException if called before the object canister is created.
        mServerPump.setIncludePaths(includePaths);
    }

    @Deprecated
    public void setExpandChildren() {
        mServerPump.setExpandChildren();
    }

    public String getUuid() {
        return mServerPump.getUuid();
    }

    public void setUuid(String uuid) {
        // Both pumps get the same uuid so that the parents are fetched for the object being
        // loaded; the parents pump is skipped when the group has no parents canister.
        mServerPump.setUuid(uuid);
        if (mParentsPump != null) {
            mParentsPump.setUuid(uuid);
        }
    }

    public String[] getLanguages() {
        return mServerPump.getLanguages();
    }

    public void setLanguages(String[] languages) {
        // Languages are propagated the same way as the uuid, so both requests use the same
        // language list.
        mServerPump.setLanguages(languages);
        if (mParentsPump != null) {
            mParentsPump.setLanguages(languages);
        }
    }

    public void setTankerDomainsMask(int tankerDomainsMask) {
        // Only the object pump receives the mask.
        mServerPump.setTankerDomainsMask(tankerDomainsMask);
    }

    /**
     * Collects options through chained calls; each with-method only turns a flag on or replaces a
     * value, so a flag cannot be cleared once it is set.
     */
    public static class Builder {

        private String mCanisterLogTag;
        private String mParentLogTag;
        private boolean mUsePurchaseCanister;
        private boolean mUseDownloadCanister;
        private boolean mUseLocationCanister;
        private boolean mUseBookmarksCanister;
        private boolean mUseReviewsCanister;
        private boolean mUseQuizResultsCanister;
        private boolean mIncludeChildrenCount;
        private boolean mIncludeAudioDuration;
        private boolean mUseParentsCanister;
        private boolean mUsePriceCanister;
        private Bundle mBundle;

        public Builder withCanisterTag(String canisterTag) {
            mCanisterLogTag = canisterTag;
            return this;
        }

        public Builder withParentTag(String parentTag) {
            mParentLogTag = parentTag;
            return this;
        }

        public Builder withPurchase() {
            mUsePurchaseCanister = true;
            return this;
        }

        public Builder withDownloads() {
            mUseDownloadCanister = true;
            return this;
        }

        public Builder withBookmarks() {
            mUseBookmarksCanister = true;
            return this;
        }

        public Builder withReviews() {
            mUseReviewsCanister = true;
            return this;
        }

        public Builder withQuizResults() {
            mUseQuizResultsCanister = true;
            return this;
        }

        public Builder withChildrenCount() {
            mIncludeChildrenCount = true;
            return this;
        }

        public Builder withAudioDuration() {
            mIncludeAudioDuration = true;
            return this;
        }

        public Builder withParents() {
            mUseParentsCanister = true;
            return this;
        }

        public Builder withBundle(Bundle bundle) {
            mBundle = bundle;
            return this;
        }

        public Builder withPrice() {
            mUsePriceCanister = true;
            return this;
        }

        /**
         * The value from withParentTag is passed as the parentLogTag argument. Flags not set stay false,
         * and a null bundle means no restored pump state.
         */
        public MTGObjectExtendedPumpGroup build() {
            return new MTGObjectExtendedPumpGroup(mCanisterLogTag, mParentLogTag,
                    mUsePurchaseCanister, mUseDownloadCanister, mUseLocationCanister, mUseBookmarksCanister,
                    mUseReviewsCanister, mUseQuizResultsCanister, mUseParentsCanister, mUsePriceCanister, mIncludeChildrenCount, mIncludeAudioDuration,
                    mBundle);
        }
    }
}
