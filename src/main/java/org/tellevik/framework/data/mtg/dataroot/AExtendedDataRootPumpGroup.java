/*
 * Coordinates a group of data canisters around one primary canister that loads data-root objects,
 * with optional purchases, downloads, location, bookmarks, reviews, quiz-results, parents, region
 * and price canisters chosen by boolean flags fixed at construction. initCanisterList builds the
 * canisters, restoring each from a saved-state bundle, and request starts a chain: the location
 * canister first when location-before-loading is on, then the objects canister. Only after the
 * objects canister finishes without error are the existing purchase, download, bookmark, review,
 * quiz-result, parent and price canisters requested, each with a null bundle. Cancellation,
 * invalidation and saving state fan out over whichever canister fields are non-null, and canisters
 * are told apart by string tags that must match across all methods.
 */
package org.tellevik.framework.data.mtg.dataroot;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.location.LocationCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.pump.APumpGroup;

import travel.opas.client.data.bookmark.BookmarksListCanister;
import travel.opas.client.data.download.DownloadTankerPump;
import travel.opas.client.data.mtg.object.DataRootProcessing;
import travel.opas.client.data.price.PriceListCanister;
import travel.opas.client.data.purchase.PurchaseListCanister;
import travel.opas.client.data.quiz.QuizResultsListCanister;
import travel.opas.client.data.review.ReviewListCanister;
import travel.opas.client.data.search.SearchTankerPump;

/**
 * Subclasses must supply the objects canister through createMtgObjectsCanister and may override
 * the other factories; the parents and region factories have no default and throw unless
 * overridden.
 */
public abstract class AExtendedDataRootPumpGroup extends APumpGroup<IDataRoot, MTGObjectExError> {
    /**
     * Tag passed to every debug, verbose and warning log call in this class.
     */
    private static final String LOG_TAG = AExtendedDataRootPumpGroup.class.getSimpleName();

    /**
     * Keys under which a request bundle carries per-canister init bundles; request reads the MTG
     * object and location entries, which the two static helpers below write. The class-name prefix
     * keeps them apart from other keys in a shared bundle.
     */
    private static final String LOAD_BUNDLE_FIELD_MTG_OBJECT_BUNDLE =
            AExtendedDataRootPumpGroup.class.getName() + ".LOAD_BUNDLE_FIELD_MTG_OBJECT_BUNDLE";
    private static final String LOAD_BUNDLE_FIELD_PURCHASES_BUNDLE =
            AExtendedDataRootPumpGroup.class.getName() + ".LOAD_BUNDLE_FIELD_PURCHASES_BUNDLE";
    private static final String LOAD_BUNDLE_FIELD_DOWNLOADS_BUNDLE =
            AExtendedDataRootPumpGroup.class.getName() + ".LOAD_BUNDLE_FIELD_DOWNLOADS_BUNDLE";
    private static final String LOAD_BUNDLE_FIELD_LOCATION_BUNDLE =
            AExtendedDataRootPumpGroup.class.getName() + ".LOAD_BUNDLE_FIELD_LOCATION_BUNDLE";
    private static final String LOAD_BUNDLE_FIELD_BOOKMARKS_BUNDLE =
            AExtendedDataRootPumpGroup.class.getName() + ".LOAD_BUNDLE_FIELD_BOOKMARKS_BUNDLE";
    private static final String LOAD_BUNDLE_FIELD_REVIEWS_BUNDLE =
            AExtendedDataRootPumpGroup.class.getName() + ".LOAD_BUNDLE_FIELD_REVIEWS_BUNDLE";
    private static final String LOAD_BUNDLE_FIELD_QUIZ_RESULTS_BUNDLE =
            AExtendedDataRootPumpGroup.class.getName() + ".LOAD_BUNDLE_FIELD_QUIZ_RESULTS_BUNDLE";

    /**
     * Key that addSourceBundle writes into every single-canister update bundle, holding an int
     * code for the canister that produced the update; 0 means any tag not listed there.
     */
    public static final String UPDATE_BUNDLE_FIELD_SINGLE_UPDATE_SOURCE =
            AExtendedDataRootPumpGroup.class.getCanonicalName()
                    + "#UPDATE_BUNDLE_FIELD_SINGLE_UPDATE_SOURCE";

    /**
     * Keys for each canister's saved state inside the bundle built by toBundle and read back by
     * getCanisterList; both sides must use the same key for a canister or its state is lost on
     * restore.
     */
    private static final String EXTRA_CANISTER_MTG_OBJECTS =
            AExtendedDataRootPumpGroup.class.getName() + ".EXTRA_CANISTER_MTG_OBJECTS";
    private static final String EXTRA_CANISTER_PURCHASES =
            AExtendedDataRootPumpGroup.class.getName() + ".EXTRA_CANISTER_PURCHASES";
    private static final String EXTRA_CANISTER_DOWNLOADS =
            AExtendedDataRootPumpGroup.class.getName() + ".EXTRA_CANISTER_DOWNLOADS";
    private static final String EXTRA_CANISTER_LOCATION =
            AExtendedDataRootPumpGroup.class.getName() + ".EXTRA_CANISTER_LOCATION";
    private static final String EXTRA_CANISTER_BOOKMARKS =
            AExtendedDataRootPumpGroup.class.getName() + ".EXTRA_CANISTER_BOOKMARKS";
    private static final String EXTRA_CANISTER_REVIEWS =
            AExtendedDataRootPumpGroup.class.getName() + ".EXTRA_CANISTER_REVIEWS";
    private static final String EXTRA_CANISTER_QUIZ_RESULTS =
            AExtendedDataRootPumpGroup.class.getName() + ".EXTRA_CANISTER_QUIZ_RESULTS";
    private static final String EXTRA_CANISTER_PARENTS =
            AExtendedDataRootPumpGroup.class.getName() + ".EXTRA_CANISTER_PARENTS";

    /**
     * Flags are final after construction; getCanisterList creates a canister only when its flag is
     * set, and the loading chain reads them to decide what to track and request.
     */
    private final boolean mUsePurchaseCanister;
    private final boolean mUseLocationCanister;
    private final boolean mUseDownloadCanister;
    private final boolean mUseBookmarksCanister;
    private final boolean mUseReviewCanister;
    private final boolean mUseQuizResultsCanister;
    private final boolean mUseParentsCanister;

    /**
     * Objects request bundle kept from the last request call, so the objects canister can be
     * requested later with it once the location canister completes.
     */
    private Bundle mMtgObjectRequestBundle;

    /**
     * Primary canister, always created by getCanisterList and reachable by subclasses. Every other
     * canister field stays null when its flag is off, which the null checks in toBundle,
     * cancelRequest and invalidate rely on.
     */
    protected Canister<?, ?> mMtgObjectsCanister;

    private Canister<?, ?> mPurchasesCanister;
    private Canister<?, ?> mLocationCanister;
    private Canister<?, ?> mDownloadsCanister;
    private Canister<?, ?> mBookmarksCanister;
    private Canister<?, ?> mReviewsCanister;
    /**
     * Kept as its concrete type because setQuizResultsFilter calls setFilter on it.
     */
    private QuizResultsListCanister mQuizResultsCanister;

    /**
     * Typed to match createParentsCanister; assigned only when mUseParentsCanister is true.
     */
    private ListDataRootCanister mParentsCanister;
    /**
     * The region canister is created, saved, cancelled and invalidated like the others, but no
     * method in this class requests it or adds it to loading tracking.
     */
    private final boolean mUseRegionCanister;
    private Canister<?, ?> mRegionCanister;
    private static final String EXTRA_CANISTER_REGION =
            AExtendedDataRootPumpGroup.class.getName() + ".EXTRA_CANISTER_REGION";
    /**
     * Created by createPriceCanister when mUsePriceCanister is set and saved under
     * EXTRA_CANISTER_PRICE.
     */
    private Canister<?, ?> mPriceCanister;
    private static final String EXTRA_CANISTER_PRICE =
            AExtendedDataRootPumpGroup.class.getName() + ".EXTRA_CANISTER_PRICE";
    private final boolean mUsePriceCanister;

    /**
     * Mutable flag holder read once by the builder constructor; every flag starts false and the
     * setters return this so calls can be chained. The parents canister cannot be enabled through
     * it.
     */
    public static abstract class ABuilder {
        public final String mCanisterLogTag;
        public final String mParentLogTag;
        public boolean mUsePurchaseCanister = false;
        public boolean mUseDownloadsCanister = false;
        public boolean mUseBookmarkCanister = false;
        public boolean mUserReviewsCanister = false;
        public boolean mUseQuizResultCanister = false;
        public boolean mUseRegionCanister = false;
        public boolean mUseLocationCanister = false;
        public boolean mUsePriceCanister = false;


        /**
         * Both tags are handed to the APumpGroup constructor by the builder constructor.
         */
        public ABuilder(final String canisterLogTag, final String parentLogTag) {
            this.mCanisterLogTag = canisterLogTag;
            this.mParentLogTag = parentLogTag;
        }

        /**
         * Like the other toggle setters without a parameter, this only turns its flag on; nothing
         * here switches it back off.
         */
        public ABuilder usePurchaseCanister() {
            mUsePurchaseCanister = true;
            return this;
        }

        public ABuilder useDownloadCanister() {
            mUseDownloadsCanister = true;
            return this;
        }

        /**
         * Takes a boolean, so unlike the other setters it can also turn location off.
         */
        public ABuilder useLocationCanister(final boolean useIt) {
            mUseLocationCanister = useIt;
            return this;
        }

        public ABuilder useBookmarksCanister() {
            mUseBookmarkCanister = true;
            return this;
        }
    }

    /**
     * Sets every flag explicitly, including parents, which the builder constructor cannot enable.
     */
    public AExtendedDataRootPumpGroup(final String canisterLogName,
                              final String parentLogTag,
                              final boolean usePurchaseCanister,
                              final boolean useDownloadCanister,
                              final boolean useLocationCanister,
                              final boolean useBookmarksCanister,
                              final boolean useUserReviewsCanister,
                              final boolean useUserQuizResultsCanister,
                              final boolean useParentsCanister,
                              final boolean useRegionCanister,
                              final boolean usePriceCanister) {
        // Log tags go to APumpGroup before any flag is assigned.
        super(canisterLogName, parentLogTag);
        mUsePurchaseCanister = usePurchaseCanister;
        mUseLocationCanister = useLocationCanister;
        mUseDownloadCanister = useDownloadCanister;
        mUseBookmarksCanister = useBookmarksCanister;
        mUseReviewCanister = useUserReviewsCanister;
        mUseQuizResultsCanister = useUserQuizResultsCanister;
        mUseParentsCanister = useParentsCanister;
        mUseRegionCanister = useRegionCanister;
        mUsePriceCanister = usePriceCanister;
    }

    /**
     * Copies the builder's flags once; later changes to the builder do not reach this group, since
     * the fields are final primitives.
     */
    public AExtendedDataRootPumpGroup(final ABuilder builder) {
        super(builder.mCanisterLogTag,
                builder.mParentLogTag);

        mUsePurchaseCanister = builder.mUsePurchaseCanister;
        mUseLocationCanister = builder.mUseLocationCanister;
        mUseDownloadCanister = builder.mUseDownloadsCanister;
        mUseBookmarksCanister = builder.mUseBookmarkCanister;
        mUseReviewCanister = builder.mUserReviewsCanister;
        mUseQuizResultsCanister = builder.mUseQuizResultCanister;
        // Always false here, so a group built from an ABuilder never creates, requests or saves a
        // parents canister.
        mUseParentsCanister = false;
        mUseRegionCanister = builder.mUseRegionCanister;
        mUsePriceCanister = builder.mUsePriceCanister;
    }

    /**
     * Stores the objects canister's init bundle in a request bundle; request reads it back and
     * passes it to the objects canister, either at once or after location completes.
     */
    public static void addMtgObjectCanisterBundle(final Bundle requestBundle,
                                                  final Bundle canisterInitBundle) {
        requestBundle.putBundle(LOAD_BUNDLE_FIELD_MTG_OBJECT_BUNDLE, canisterInitBundle);
    }

    /**
     * request passes this bundle to the location canister when location runs before loading.
     */
    @SuppressWarnings("unused")
    protected static void addLocationCanisterBundle(final Bundle requestBundle,
                                                    final Bundle canisterInitBundle) {
        requestBundle.putBundle(LOAD_BUNDLE_FIELD_LOCATION_BUNDLE, canisterInitBundle);
    }

    /**
     * Required factory for the primary canister; it receives CANISTER_TAG_MTG_OBJECTS as its log
     * tag, the same string the callbacks compare canister tags against, and its result is stored
     * in mMtgObjectsCanister.
     */
    protected abstract Canister<?, ?> createMtgObjectsCanister(
            final String canisterLogTag, final String parentLogTag, final Bundle canisterInitBundle);


    /**
     * canisterInitBundle is the saved state read by getCanisterList, or null on a fresh start.
     */
    private Canister<?, ?> createPurchasesCanister(final String canisterLogTag, final String parentLogTag,
                                                   final Bundle canisterInitBundle) {
        return new PurchaseListCanister(canisterLogTag, parentLogTag, canisterInitBundle, null);
    }

    /**
     * Builds the downloads canister as a ListDataRootCanister fed by a DownloadTankerPump; the
     * same init bundle goes to both the pump and the canister.
     */
    protected Canister<?, ?> createDownloadsCanister(final String canisterLogTag,
                                                     final String
                                                             parentLogTag,
                                                     final Bundle canisterInitBundle) {
        SearchTankerPump downloadPump =
                new
                        DownloadTankerPump(canisterLogTag, parentLogTag, canisterInitBundle);

        // Restricts the pump to the minimal include-path set before it is attached to the
        // canister.
        downloadPump.setIncludePaths(SearchTankerPump.INCLUDE_PATHS_MINIMAL);
        ListDataRootCanister canister = new ListDataRootCanister(canisterLogTag, parentLogTag, canisterInitBundle, -1);
        // Attaches the pump so the canister's loads go through it; the canister is returned only
        // after this.
        canister.applyPump(downloadPump);
        return canister;
    }

    private Canister<?, ?> createBookmarksCanister(final String canisterLogTag,
                                                   final String parentLogTag,
                                                   final Bundle canisterInitBundle) {
        return new BookmarksListCanister(canisterLogTag, parentLogTag, true, canisterInitBundle);
    }

    private Canister<?, ?> createReviewsCanister(final String canisterLogTag,
                                                 final String parentLogTag, final Bundle canisterInitBundle) {
        return new ReviewListCanister(canisterLogTag, parentLogTag, canisterInitBundle, true, false, null);
    }

    private Canister<?, ?> createLocationCanister(final String canisterLogTag,
                                                  final String parentLogTag, final Bundle canisterInitBundle) {
        return new LocationCanister(canisterLogTag, parentLogTag, canisterInitBundle);
    }

    /**
     * Overridable, and returns the concrete type so the result can be stored in
     * mQuizResultsCanister.
     */
    protected QuizResultsListCanister createQuizResultsCanister(final String canisterLogTag,
                                                                final String parentLogTag,
                                                                final Bundle canisterInitBundle) {
        return new QuizResultsListCanister(canisterLogTag, parentLogTag, canisterInitBundle);
    }

    /**
     * A subclass that passes useParentsCanister as true to the long constructor must override
     * this; getCanisterList calls it only when that flag is set.
     */
    @SuppressWarnings("unused")
    protected ListDataRootCanister createParentsCanister(final String canisterLogTag,
                                                         final String parentLogTag, final Bundle canisterInitBundle) {
        // Reaching this means parents were enabled without an override, and getCanisterList fails
        // before returning any list.
        throw new UnsupportedOperationException("Please provide parents canister if parents are required");
    }

    /**
     * Called by getCanisterList only when mUseRegionCanister is set, so a subclass enabling region
     * must override it.
     */
    @SuppressWarnings("unused")
    protected Canister<?, ?> createRegionCanister(final String canisterLogTag, final String parentLogTag,
                                                  final Bundle canisterInitBundle) {
        throw new UnsupportedOperationException("Please provide region canister if region is required");
    }

    /**
     * Only the two tags are passed to PriceListCanister.
     */
    protected Canister<?, ?> createPriceCanister(String logTag, String parentLogTag, Bundle priceBundle) {
        return new PriceListCanister(logTag, parentLogTag);
    }

    // by default the location canister is loaded first whenever it is enabled
    protected boolean useLocationCanisterBeforeLoading() {
        // An override returning true needs mUseLocationCanister set as well, since request then
        // calls mLocationCanister, which exists only when that flag is on.
        return mUseLocationCanister;
    }

    // by default fail loading if location canister failed
    @SuppressWarnings({"WeakerAccess", "SameReturnValue"})
    protected boolean failOnLocationCanisterError() {
        // When true, a location error ends the chain because onSingleCanisterUpdatedInternal does
        // not request the objects canister; returning false lets objects load even after a
        // location error.
        return true;
    }

    /**
     * Must run before request, cancelRequest, invalidate or setQuizResultsFilter do useful work:
     * it creates the canisters, restoring each from savedInstanceState, which may be null.
     */
    protected void initCanisterList(final String parentLogTag, final Bundle savedInstanceState) {
        ensureNotDestroyed("initDataList");
        // The list is built and every canister field assigned before setCanisterList registers the
        // canisters with the group.
        setCanisterList(getCanisterList(parentLogTag, savedInstanceState), savedInstanceState);
    }

    /**
     * Nothing extra is needed on restore, because the canister fields were already assigned while
     * the list was built.
     */
    @Override
    protected void onAllCanistersRestored(List<ICanister> canisterList) {

    }

    /**
     * Reads each canister's saved bundle, leaving it null when savedInstanceState is null or lacks
     * the key, then creates the objects canister and each enabled optional canister, assigning its
     * field in the same expression that adds it.
     */
    protected List<ICanister> getCanisterList(final String parentLogTag, final Bundle savedInstanceState) {
        Bundle mtgObjectsCanisterBundle = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CANISTER_MTG_OBJECTS)) {
            mtgObjectsCanisterBundle = savedInstanceState.getBundle(EXTRA_CANISTER_MTG_OBJECTS);
        }

        Bundle purchasesCanisterBundle = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CANISTER_PURCHASES)) {
            purchasesCanisterBundle = savedInstanceState.getBundle(EXTRA_CANISTER_PURCHASES);
        }

        Bundle downloadsCanisterBundle = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CANISTER_DOWNLOADS)) {
            downloadsCanisterBundle = savedInstanceState.getBundle(EXTRA_CANISTER_DOWNLOADS);
        }

        Bundle locationCanisterBundle = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CANISTER_LOCATION)) {
            locationCanisterBundle = savedInstanceState.getBundle(EXTRA_CANISTER_LOCATION);
        }

        Bundle bookmarksCanisterBundle = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CANISTER_BOOKMARKS)) {
            bookmarksCanisterBundle = savedInstanceState.getBundle(EXTRA_CANISTER_BOOKMARKS);
        }

        Bundle reviewsCanisterBundle = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CANISTER_REVIEWS)) {
            reviewsCanisterBundle = savedInstanceState.getBundle(EXTRA_CANISTER_REVIEWS);
        }

        Bundle quizResultsBundle = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CANISTER_QUIZ_RESULTS)) {
            quizResultsBundle = savedInstanceState.getBundle(EXTRA_CANISTER_QUIZ_RESULTS);
        }

        Bundle parentsBundle = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CANISTER_PARENTS)) {
            parentsBundle = savedInstanceState.getBundle(EXTRA_CANISTER_PARENTS);
        }


        Bundle regionBundle = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CANISTER_REGION)) {
            regionBundle = savedInstanceState.getBundle(EXTRA_CANISTER_REGION);
        }

        Bundle priceBundle = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CANISTER_PRICE)) {
            priceBundle = savedInstanceState.getBundle(EXTRA_CANISTER_PRICE);
        }

        // Order in the list: objects, purchases, downloads, location, bookmarks, reviews, quiz
        // results, parents, region, price; 6 is only an initial capacity and the list grows past
        // it when more are enabled.
        List<ICanister> returnList = new ArrayList<>(6);
        returnList.add(mMtgObjectsCanister = createMtgObjectsCanister("CANISTER_TAG_MTG_OBJECTS",
                parentLogTag,
                mtgObjectsCanisterBundle));

        // The tag strings used here are matched by literal comparisons in addSourceBundle,
        // request, onSingleCanisterLoading and onSingleCanisterUpdatedInternal, so a tag changed
        // here must change there too.
        if (mUsePurchaseCanister) {
            returnList.add(mPurchasesCanister = createPurchasesCanister("CANISTER_PURCHASES",
                    parentLogTag,
                    purchasesCanisterBundle));
        }

        if (mUseDownloadCanister) {
            returnList.add(mDownloadsCanister = createDownloadsCanister("CANISTER_DOWNLOADS",
                    parentLogTag,
                    downloadsCanisterBundle)
            );
        }

        if (mUseLocationCanister) {
            returnList.add(mLocationCanister = createLocationCanister("CANISTER_LOCATION", parentLogTag,
                    locationCanisterBundle));
        }

        if (mUseBookmarksCanister) {
            returnList.add(mBookmarksCanister = createBookmarksCanister("CANISTER_TAG_BOOKMARKS",
                    parentLogTag, bookmarksCanisterBundle));
        }

        if (mUseReviewCanister) {
            returnList.add(mReviewsCanister = createReviewsCanister("CANISTER_TAG_REVIEWS",
                    parentLogTag, reviewsCanisterBundle));
        }

        if (mUseQuizResultsCanister) {
            returnList.add(mQuizResultsCanister = createQuizResultsCanister("CANISTER_TAG_QUIZ_RESULTS",
                    parentLogTag, quizResultsBundle));
        }


        // The loading chain checks the parents and price fields for null rather than their flags,
        // so whether this assignment happens decides whether they take part.
        if (mUseParentsCanister) {
            returnList.add(mParentsCanister = createParentsCanister("CANISTER_TAG_PARENTS",
                    parentLogTag, parentsBundle));
        }

        if (mUseRegionCanister) {
            returnList.add(mRegionCanister = createRegionCanister("CANISTER_TAG_REGION",
                    parentLogTag, regionBundle));
        }

        if (mUsePriceCanister) {
            returnList.add(mPriceCanister = createPriceCanister("CANISTER_TAG_PRICE",
                    parentLogTag, priceBundle));
        }

        return returnList;
    }

    /**
     * Maps the tag of the canister that produced an update to an int code and always writes it, so
     * receivers can tell the source. For example, an update from the canister tagged
     * CANISTER_DOWNLOADS gets 1, one from CANISTER_TAG_BOOKMARKS gets 3, and updates from the
     * objects, location, quiz, parents, region or price canisters get 0.
     */
    protected void addSourceBundle(final ICanister canister, final Bundle updateBundle) {
        final String tag = canister.getTag();
        // Stays 0 when no tag below matches.
        int source = 0;
        if (tag.equals("CANISTER_TAG_BOOKMARKS")) {
            source = 3;
        } else if (tag.equals("CANISTER_DOWNLOADS")) {
            source = 1;
        } else if (tag.equals("CANISTER_PURCHASES")) {
            source = 4;
        } else if (tag.equals("CANISTER_TAG_REVIEWS")) {
            source = 5;
        }
        // Written unconditionally, so any earlier value under this key is replaced; updateBundle
        // must not be null.
        updateBundle.putInt(UPDATE_BUNDLE_FIELD_SINGLE_UPDATE_SOURCE, source);
    }

    @Override
    protected void onSingleCanisterUpdated(final ICanister sourceCanister, final Bundle updateData) {
        // Every single-canister update gets its source code added here; the superclass method is
        // not called.
        addSourceBundle(sourceCanister, updateData);
    }

    /**
     * Without loading tracking, only the objects canister's loading events reach notifyOnLoading
     * and the other canisters' events are dropped; with tracking on, the superclass handles every
     * tracked canister.
     */
    @Override
    protected void onSingleCanisterLoading(
            final ICanister canister, final boolean didStartLoading, final Bundle loadingBundle) {
        //allow only single loading object canister to do legacy loading
        if (!isLoadingTracking()) {
            // Literal tag given to the objects canister in getCanisterList.
            if (canister.getTag().equals("CANISTER_TAG_MTG_OBJECTS")) {
                notifyOnLoading(didStartLoading, loadingBundle);
            }
        } else {
            //NOTE if canister tracking enabled, we use it
            super.onSingleCanisterLoading(canister, didStartLoading, loadingBundle);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onRunnableComplete(final int type, final Runnable runnable) {
        // Type 0 is expected to be a DataRootProcessing, and the cast fails for any other
        // runnable. Loading is reported finished before the processed result is sent as an update.
        // A merge that finishes after the objects were invalidated holds the old objects and is
        // dropped.
        if (type == 0 && mMtgObjectsCanister != null && mMtgObjectsCanister.isInvalidated()) {
            // Nothing is reported in this case, neither loading end nor update.
            return;
        }
        // Any other type goes to the superclass unchanged.
        if (type == 0) {
            notifyOnLoading(false, null);
            DataRootProcessing processing = (DataRootProcessing) runnable;
            //promote dataroot update
            notifyOnUpdate(processing.getResult(), processing.getBundle());
        } else {
            super.onRunnableComplete(type, runnable);
        }
    }

    /**
     * Collects each existing canister's own state under its EXTRA key; canisters never created are
     * absent from the result, and getCanisterList then gives them a null bundle. The result is the
     * shape initCanisterList reads back as savedInstanceState.
     */
    public Bundle toBundle() {
        Bundle tempBundle = new Bundle();

        if (mMtgObjectsCanister != null) {
            tempBundle.putBundle(EXTRA_CANISTER_MTG_OBJECTS, mMtgObjectsCanister.toBundle());
        }

        if (mPurchasesCanister != null) {
            tempBundle.putBundle(EXTRA_CANISTER_PURCHASES, mPurchasesCanister.toBundle());
        }

        if (mDownloadsCanister != null) {
            tempBundle.putBundle(EXTRA_CANISTER_DOWNLOADS, mDownloadsCanister.toBundle());
        }

        if (mLocationCanister != null) {
            tempBundle.putBundle(EXTRA_CANISTER_LOCATION, mLocationCanister.toBundle());
        }

        if (mBookmarksCanister != null) {
            tempBundle.putBundle(EXTRA_CANISTER_BOOKMARKS, mBookmarksCanister.toBundle());
        }

        if (mReviewsCanister != null) {
            tempBundle.putBundle(EXTRA_CANISTER_REVIEWS, mReviewsCanister.toBundle());
        }

        if (mQuizResultsCanister != null) {
            tempBundle.putBundle(EXTRA_CANISTER_QUIZ_RESULTS, mQuizResultsCanister.toBundle());
        }

        if (mParentsCanister != null) {
            tempBundle.putBundle(EXTRA_CANISTER_PARENTS, mParentsCanister.toBundle());
        }

        if (mRegionCanister != null) {
            tempBundle.putBundle(EXTRA_CANISTER_REGION, mRegionCanister.toBundle());
        }

        if (mPriceCanister != null) {
            tempBundle.putBundle(EXTRA_CANISTER_PRICE, mPriceCanister.toBundle());
        }

        return tempBundle;
    }

    @Override
    public void request(final Bundle requestBundle) {
        // The superclass runs first, then cancelRequest stops any tracking and in-flight canister
        // requests left from an earlier call before new tracking starts.
        super.request(requestBundle);

        debugLog(LOG_TAG, "Request called");

        // Must come before startLoadingTracking, since cancelRequest stops tracking when it is
        // active and would end the new tracking set.
        cancelRequest();
        // only the first canister of the chain is requested here, the rest follow on its completion
        final String[] loadingTags = useLocationCanisterBeforeLoading() ?
                new String[]{"CANISTER_LOCATION", "CANISTER_TAG_MTG_OBJECTS"} :
                new String[]{"CANISTER_TAG_MTG_OBJECTS"};

        // Tracking starts with one or two tags; secondary tags are added when the objects canister
        // succeeds. Example: with location first, tracking holds CANISTER_LOCATION and
        // CANISTER_TAG_MTG_OBJECTS while only the location canister is requested now.
        startLoadingTracking(loadingTags, null);

        Bundle locationBundle = null;

        // Reset so a call without a bundle does not reuse the previous call's objects bundle; a
        // null requestBundle leaves both bundles null.
        mMtgObjectRequestBundle = null;
        if (requestBundle != null) {
            mMtgObjectRequestBundle = requestBundle.getBundle(LOAD_BUNDLE_FIELD_MTG_OBJECT_BUNDLE);
            locationBundle = requestBundle.getBundle(LOAD_BUNDLE_FIELD_LOCATION_BUNDLE);
        }

        // Called again rather than reusing the earlier choice, so an override must return the same
        // value both times for the tracked tags to match the canister requested.
        if (useLocationCanisterBeforeLoading()) {
            mLocationCanister.request(locationBundle);
        } else {
            mMtgObjectsCanister.request(mMtgObjectRequestBundle);
        }
    }

    /**
     * Individual canisters are cancelled only while loading tracking is active; without tracking
     * only the superclass cancel runs. ensureNotDestroyed is checked before anything else.
     */
    @Override
    public void cancelRequest() {
        debugLog(LOG_TAG, "Cancel called");

        ensureNotDestroyed("cancel");

        // Each canister field is checked for null because only enabled canisters were created.
        if (isLoadingTracking()) {
            if (mMtgObjectsCanister != null) {
                mMtgObjectsCanister.cancelRequest();
            }
            if (mPurchasesCanister != null) {
                mPurchasesCanister.cancelRequest();
            }
            if (mDownloadsCanister != null) {
                mDownloadsCanister.cancelRequest();
            }
            if (mLocationCanister != null) {
                mLocationCanister.cancelRequest();
            }
            if (mBookmarksCanister != null) {
                mBookmarksCanister.cancelRequest();
            }
            if (mReviewsCanister != null) {
                mReviewsCanister.cancelRequest();
            }
            if (mQuizResultsCanister != null) {
                mQuizResultsCanister.cancelRequest();
            }
            if (mParentsCanister != null) {
                mParentsCanister.cancelRequest();
            }
            if (mRegionCanister != null) {
                mRegionCanister.cancelRequest();
            }
            if (mPriceCanister != null) {
                mPriceCanister.cancelRequest();
            }
            stopLoadingTracking();
        }
        // The superclass cancel runs last, whether or not tracking was active.
        super.cancelRequest();
    }

    /**
     * Invalidates the group, then passes the same bundle to every existing canister, objects and
     * location first. The objects canister's invalidated state is what onRunnableComplete checks
     * before dropping a stale merge.
     */
    @Override
    public void invalidate(Bundle canisterBundle) {
        super.invalidate(canisterBundle);
        if (mMtgObjectsCanister != null) {
            mMtgObjectsCanister.invalidate(canisterBundle);
        }
        if (mLocationCanister != null) {
            mLocationCanister.invalidate(canisterBundle);
        }

        if (mDownloadsCanister != null) {
            mDownloadsCanister.invalidate(canisterBundle);
        }

        if (mPurchasesCanister != null) {
            mPurchasesCanister.invalidate(canisterBundle);
        }

        if (mBookmarksCanister != null) {
            mBookmarksCanister.invalidate(canisterBundle);
        }

        if (mReviewsCanister != null) {
            mReviewsCanister.invalidate(canisterBundle);
        }

        if (mQuizResultsCanister != null) {
            mQuizResultsCanister.invalidate(canisterBundle);
        }

        if (mParentsCanister != null) {
            mParentsCanister.invalidate(canisterBundle);
        }
        if (mRegionCanister != null) {
            mRegionCanister.invalidate(canisterBundle);
        }
        if (mPriceCanister != null) {
            mPriceCanister.invalidate(canisterBundle);
        }

    }

    /**
     * Same fan-out as invalidate, starting from the superclass's internal path; the canisters
     * still get their public invalidate call.
     */
    @Override
    protected void invalidateInternal(Bundle canisterBundle) {
        super.invalidateInternal(canisterBundle);
        if (mMtgObjectsCanister != null) {
            mMtgObjectsCanister.invalidate(canisterBundle);
        }
        if (mLocationCanister != null) {
            mLocationCanister.invalidate(canisterBundle);
        }

        if (mDownloadsCanister != null) {
            mDownloadsCanister.invalidate(canisterBundle);
        }

        if (mPurchasesCanister != null) {
            mPurchasesCanister.invalidate(canisterBundle);
        }

        if (mBookmarksCanister != null) {
            mBookmarksCanister.invalidate(canisterBundle);
        }

        if (mReviewsCanister != null) {
            mReviewsCanister.invalidate(canisterBundle);
        }

        if (mQuizResultsCanister != null) {
            mQuizResultsCanister.invalidate(canisterBundle);
        }

        if (mParentsCanister != null) {
            mParentsCanister.invalidate(canisterBundle);
        }

        if (mRegionCanister != null) {
            mRegionCanister.invalidate(canisterBundle);
        }

        if (mPriceCanister != null) {
            mPriceCanister.invalidate(canisterBundle);
        }

        // Reported only after every existing canister has been invalidated with the bundle.
        notifyOnInternalInvalidation(canisterBundle);
    }

    /**
     * Drives the load chain. Location completion decides whether the objects canister is
     * requested; objects success extends or restarts loading tracking with the secondary tags,
     * lets the superclass handle the update, then requests each secondary canister with a null
     * bundle. After destruction only a warning is logged.
     */
    @Override
    protected void onSingleCanisterUpdatedInternal(final ICanister canister, final Bundle bundle) {
        debugLog(LOG_TAG, "On single canister internal update, canister=%s", canister.getTag());

        if (!isDestroyed()) {
            final String tag = canister.getTag();
            // mUseLocationCanister is tested first so mLocationCanister is non-null whenever its
            // error is read.
            if (mUseLocationCanister && tag.equals("CANISTER_LOCATION")) {
                // Example: a location error with failOnLocationCanisterError() true gives
                // stopLoadingProcess true, so the objects canister is never requested and the
                // chain ends; with no error, or with the method returning false, the objects
                // canister is requested.
                boolean stopLoadingProcess = mLocationCanister.getError() != null && failOnLocationCanisterError();
                if (stopLoadingProcess) {
                    debugLog(LOG_TAG, "Location canister completed with an error");
                } else {
                    verboseLog(LOG_TAG, "Location canister completed "
                            + (mLocationCanister.getError() != null ? "with error, proceeding nonetheless" :
                                    "successfully"));

                    // Uses the bundle kept by request, since the original request bundle is not
                    // available here.
                    mMtgObjectsCanister.request(mMtgObjectRequestBundle);
                }
            } else if (canister.getTag().equals("CANISTER_TAG_MTG_OBJECTS")) {
                // An objects error ends the chain: no secondary canister is tracked or requested.
                if (!canister.hasError()) {
                    verboseLog(LOG_TAG, "MTG objects canister has finished with success, execute load other canisters if required");

                    // While tracking from request is still on, each secondary not already running
                    // is added to it, so the group's loading state covers it too.
                    if (mUsePurchaseCanister && !mPurchasesCanister.isRequestInProgress() && isLoadingTracking()) {
                        addLoadingTrackingCanisterTag("CANISTER_PURCHASES");
                    }
                    if (mUseDownloadCanister && !mDownloadsCanister.isRequestInProgress() && isLoadingTracking()) {
                        addLoadingTrackingCanisterTag("CANISTER_DOWNLOADS");
                    }
                    if (mUseBookmarksCanister && !mBookmarksCanister.isRequestInProgress() && isLoadingTracking()) {
                        addLoadingTrackingCanisterTag("CANISTER_TAG_BOOKMARKS");
                    }
                    if (mUseReviewCanister && !mReviewsCanister.isRequestInProgress() && isLoadingTracking()) {
                        addLoadingTrackingCanisterTag("CANISTER_TAG_REVIEWS");
                    }
                    if (mUseQuizResultsCanister && !mQuizResultsCanister.isRequestInProgress() && isLoadingTracking()) {
                        addLoadingTrackingCanisterTag("CANISTER_TAG_QUIZ_RESULTS");
                    }
                    if (mParentsCanister != null && !mParentsCanister.isRequestInProgress() && isLoadingTracking()) {
                        addLoadingTrackingCanisterTag("CANISTER_TAG_PARENTS");
                    }
                    if (mPriceCanister != null && !mPriceCanister.isRequestInProgress() && isLoadingTracking()) {
                        addLoadingTrackingCanisterTag("CANISTER_TAG_PRICE");
                    }
                    //if no loading is tracked, start tracking the secondary canisters
                    if (!isLoadingTracking() &&
                            (mUseDownloadCanister || mUsePurchaseCanister || mUseBookmarksCanister || mUseReviewCanister ||
                                    mUseQuizResultsCanister)) {
                        // Tracking has ended by now, so a fresh tracking set is built. Example:
                        // purchases and bookmarks enabled and a price canister present give an
                        // array of 3: purchases at 0, bookmarks at 1, price at 2, the last slot
                        // written without advancing counter.
                        int counter = 0;
                        int purchasesCanister = mUsePurchaseCanister ? 1 : 0;
                        int downloadsCanister = mUseDownloadCanister ? 1 : 0;
                        int bookmarksCanister = mUseBookmarksCanister ? 1 : 0;
                        int reviewsCanister = mUseReviewCanister ? 1 : 0;
                        int quizResultsCanister = mUseQuizResultsCanister ? 1 : 0;

                        int parentsCanister = mUseParentsCanister ? 1 : 0;
                        int priceCanister = mUsePriceCanister ? 1 : 0;
                        // Array size comes from the flags, while the parents and price slots below
                        // are filled by field checks; each field is set only when its flag is set.
                        String[] loadingTags = new String[counter + purchasesCanister + downloadsCanister +
                                bookmarksCanister + reviewsCanister + quizResultsCanister + parentsCanister
                                + priceCanister];
                        if (mUsePurchaseCanister) {
                            loadingTags[counter++] = "CANISTER_PURCHASES";
                        }
                        if (mUseDownloadCanister) {
                            loadingTags[counter++] = "CANISTER_DOWNLOADS";
                        }
                        if (mUseBookmarksCanister) {
                            loadingTags[counter++] = "CANISTER_TAG_BOOKMARKS";
                        }
                        if (mUseReviewCanister) {
                            loadingTags[counter++] = "CANISTER_TAG_REVIEWS";
                        }
                        if (mUseQuizResultsCanister) {
                            loadingTags[counter++] = "CANISTER_TAG_QUIZ_RESULTS";
                        }
                        if (mParentsCanister != null) {
                            loadingTags[counter++] = "CANISTER_TAG_PARENTS";
                        }
                        if (mPriceCanister != null) {
                            loadingTags[counter] = "CANISTER_TAG_PRICE";
                        }


                        startLoadingTracking(loadingTags, null);
                    }
                } else {
                    debugLog(LOG_TAG, "MTG object canister has finished with an error, cancel update loading");
                }
            }

            // Tracking is updated above before any secondary request below starts, so their
            // loading events find their tags already tracked.
            super.onSingleCanisterUpdatedInternal(canister, bundle);
            // Same success test as above, checked again after the superclass has handled the
            // update.
            if (canister.getTag().equals("CANISTER_TAG_MTG_OBJECTS") && !canister.hasError()) {
                if (mUsePurchaseCanister) {
                    debugLog(LOG_TAG, "Initiate purchase canister request");
                    // Secondaries get a null bundle; nothing from the request bundle reaches them.
                    mPurchasesCanister.request(null);
                }
                if (mUseDownloadCanister) {
                    debugLog(LOG_TAG, "Initiate downloads canister request");
                    mDownloadsCanister.request(null);
                }
                if (mUseBookmarksCanister) {
                    debugLog(LOG_TAG, "Initiate bookmarks canister request");
                    mBookmarksCanister.request(null);
                }
                if (mUseReviewCanister) {
                    debugLog(LOG_TAG, "Initiate reviews canister request");
                    mReviewsCanister.request(null);
                }
                if (mUseQuizResultsCanister) {
                    debugLog(LOG_TAG, "Initiate quiz results canister request");
                    mQuizResultsCanister.request(null);
                }
                if (mParentsCanister != null) {
                    debugLog(LOG_TAG, "Initiate parents canister request");
                    mParentsCanister.request(null);
                }
                if (mPriceCanister != null) {
                    debugLog(LOG_TAG, "Initiate price canister request");
                    mPriceCanister.request(null);
                }

            }
        } else {
            warningLog(LOG_TAG, "On single canister update failed since the instance is destroyed");
        }
    }

    /**
     * Passes the filter straight to the quiz results canister, so the quiz-results flag must be on
     * and initCanisterList already called, since mQuizResultsCanister is null otherwise.
     */
    public void setQuizResultsFilter(String quizUri, String objectUri, String contextUri) {
        mQuizResultsCanister.setFilter(quizUri, objectUri, contextUri);
    }
}
