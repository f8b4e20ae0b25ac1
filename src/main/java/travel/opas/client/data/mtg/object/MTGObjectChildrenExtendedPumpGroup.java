/*
 * Loads the children of one object as a paged list, together with optional companion canisters for
 * purchases, downloads, bookmarks, reviews, quiz results and prices, and merges their data in one
 * background job. The children canister and its tanker pump are built in createMtgObjectsCanister,
 * and the query setters and paging calls are forwarded to them. When the children arrive, the
 * UUIDs of children that carry a purchase are passed to the price canister before the base class
 * handles the update. Once the inherited objects canister has data or an error,
 * onAllCanistersUpdated collects every available data root and schedules DataRootProcessing.
 */
package travel.opas.client.data.mtg.object;

import android.os.Bundle;
import android.util.Pair;

import com.google.gson.JsonElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.IPageable;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.mtg.dataroot.AExtendedDataRootPumpGroup;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.model.Models;

import travel.opas.client.data.price.PriceListCanister;
import travel.opas.client.data.purchase.PurchaseListCanister;

public class MTGObjectChildrenExtendedPumpGroup extends AExtendedDataRootPumpGroup implements IPager, IPageable{

    private static final String LOG_TAG = MTGObjectChildrenExtendedPumpGroup.class.getSimpleName();

    /**
     * Key under which the pump's saved state is looked up as a nested bundle inside the
     * constructor extras.
     */
    private static final String EXTRA_PUMP_MTG_OBJECTS = MTGObjectChildrenExtendedPumpGroup.class.getClass() + ".EXTRA_PUMP_MTG_OBJECTS";

    /**
     * Re-exported from the pump so callers can pick include paths and sort order through this
     * group alone.
     */
    public static final Set<String> INCLUDE_PATHS_MINIMAL = MTGObjectChildrenTankerPump.INCLUDE_PATHS_MINIMAL;
    public static final Set<String> INCLUDE_PATHS_LIST_UI = MTGObjectChildrenTankerPump.INCLUDE_PATHS_LIST_UI;
    public static final Set<String> INCLUDE_PATHS_FULL_UI = MTGObjectChildrenTankerPump.INCLUDE_PATHS_FULL_UI;
    public static final Pair<String, String> SORT_EXHIBITS_NUMBER = MTGObjectChildrenTankerPump.SORT_EXHIBITS_NUMBER;

    /**
     * Nested bundle handed to the pump on creation so it can restore its query fields; null when
     * the extras are null or lack the key.
     */
    private Bundle mServerPumpBundle;

    /**
     * Both stay null until createMtgObjectsCanister runs, so the delegating getters and setters
     * below throw before then.
     */
    private ListDataRootCanister mChildrenCanister;
    private MTGObjectChildrenTankerPump mChildrenPump;

    public MTGObjectChildrenExtendedPumpGroup(String name, String tag,
                                              boolean usePurchaseCanister, boolean useDownloadCanister, boolean useLocationCanister,
                                              boolean useBookmarksCanister, boolean useReviewsCanister, boolean usePriceCanister,
                                              Bundle extras) {
        this(name, tag, usePurchaseCanister, useDownloadCanister, useLocationCanister, useBookmarksCanister, useReviewsCanister, usePriceCanister, extras, true);
    }

    /**
     * Passing initCanisters as false skips initCanisterList, leaving canister setup to the caller.
     * mServerPumpBundle is assigned before initCanisterList so it is already set for the canister
     * creation that call may trigger.
     */
    protected MTGObjectChildrenExtendedPumpGroup(String name, String tag,
                                              boolean usePurchaseCanister, boolean useDownloadCanister, boolean useLocationCanister,
                                              boolean useBookmarksCanister, boolean useReviewsCanister, boolean usePriceCanister,
                                              Bundle extras, boolean initCanisters) {
        // Three further optional canisters of the base class are always switched off here,
        // whatever the caller passes.
        super(name, tag, usePurchaseCanister, useDownloadCanister, useLocationCanister, useBookmarksCanister, useReviewsCanister, false, false, false, usePriceCanister);

        if (extras != null) {
            mServerPumpBundle = extras.getBundle(EXTRA_PUMP_MTG_OBJECTS);
        }

        if(initCanisters) {
            initCanisterList(tag, extras);
        }
    }

    @Override
    protected Canister<?,?> createMtgObjectsCanister(String name, String tag, Bundle extras) {

        mChildrenCanister = new ListDataRootCanister(name, tag, extras, -1);
        mChildrenPump = new MTGObjectChildrenTankerPump(name, tag, mServerPumpBundle);
        // The pump is what the canister fetches through; without it the canister has no request to
        // run.
        mChildrenCanister.applyPump(mChildrenPump);

        return mChildrenCanister;
    }

    @Override
    protected void onSingleCanisterUpdatedInternal(ICanister canister, Bundle extras) {
        // Only a children update rebuilds the price filter. Example: three children, one carrying
        // a purchase, gives the price canister a list holding that one UUID.
        if("CANISTER_TAG_MTG_OBJECTS".equals(canister.getTag())) {
            final PriceListCanister prices = (PriceListCanister) findCanister("CANISTER_TAG_PRICE");
            if(prices != null) {
                final IDataRoot mtgObjects = mChildrenCanister.getData();
                if(mtgObjects != null) {
                    final Model1_2 model = Models.mInstance.getModel(Model1_2.class);
                    Iterator<JsonElement> it = mtgObjects.getIterator(JsonElement.class);
                    List<String> specificUUIDs = new LinkedList<>();
                    while (it.hasNext()) {
                        JsonElement je = it.next();
                        IMTGObject object = model.getMTGObject(je);
                        // Assumes getMTGObject returns an object for every element of the data
                        // root.
                        if (object.getPurchase() != null) {
                            specificUUIDs.add(object.getUuid());
                        }
                    }
                    prices.setSpecificUUIDs(specificUUIDs);
                }
            }

        }
        // Runs after the price canister has received the new UUID list, so the base handling sees
        // the updated filter.
        super.onSingleCanisterUpdatedInternal(canister, extras);
    }

    @Override
    protected void onSingleCanisterUpdated(ICanister canister, Bundle extras) {
        super.onSingleCanisterUpdated(canister, extras);
        // Triggers the merge as soon as the objects canister has data or an error, without waiting
        // for the companions; any that have not loaded yet simply contribute whatever they hold.
        if (mMtgObjectsCanister.getData() != null || mMtgObjectsCanister.hasError()) {
            onAllCanistersUpdated(extras);
        }
    }

    @Override
    protected void onAllCanistersUpdated(Bundle extras) {

        ensureNotDestroyed("onCanistersUpdate");

        // Drops any pending job with id 0 so that only the newest merge runs; the same id is used
        // when scheduling below.
        cancelExecuteOnBgThread(0);

        final PurchaseListCanister purchasesCanister = (PurchaseListCanister) findCanister("CANISTER_PURCHASES");
        final ListDataRootCanister downloadsCanister = (ListDataRootCanister) findCanister("CANISTER_DOWNLOADS");
        final ListDataRootCanister bookmarksCanister = (ListDataRootCanister) findCanister("CANISTER_TAG_BOOKMARKS");
        final ListDataRootCanister reviewsCanister = (ListDataRootCanister) findCanister("CANISTER_TAG_REVIEWS");
        final ListDataRootCanister quizResultsCanister = (ListDataRootCanister) findCanister("CANISTER_TAG_QUIZ_RESULTS");
        final PriceListCanister pricesCanister = (PriceListCanister) findCanister("CANISTER_TAG_PRICE");

        // An error on the children canister short-circuits: loading is ended, the error is
        // reported and no processing job is scheduled.
        final MTGObjectExError mtgObjectsError = mChildrenCanister.getError();
        if(mtgObjectsError != null) {
            notifyOnLoading(false, null);
            notifyOnError(mtgObjectsError, null);
        } else {
            final IDataRoot mtgObjects = mChildrenCanister.getData();

            // Each companion follows the same rule: a missing canister or one reporting an error
            // yields null, and an error is only logged, so the children list is still processed.
            IDataRoot purchases = null;

            if (purchasesCanister != null) {
                MTGObjectExError error = purchasesCanister.getError();
                if (error == null) {
                    purchases = purchasesCanister.getData();
                } else {
                    errorLog(LOG_TAG, "Purchase canister reported an error %s", error);
                }
            }

            IDataRoot downloads = null;

            if (downloadsCanister != null){
                MTGObjectExError error = downloadsCanister.getError();
                if (error == null){
                    downloads = downloadsCanister.getData();
                } else {
                    errorLog(LOG_TAG, "Downloads canister reported an error %s", error);
                }
            }

            IDataRoot bookmarks = null;
            if (bookmarksCanister != null){
                MTGObjectExError error = bookmarksCanister.getError();
                if (error == null){
                    bookmarks = bookmarksCanister.getData();
                } else {
                    errorLog(LOG_TAG, "Bookmarks canister reported an error %s", error);
                }
            }

            IDataRoot reviews = null;
            if (reviewsCanister != null){
                MTGObjectExError error = reviewsCanister.getError();
                if (error == null){
                    reviews = reviewsCanister.getData();
                } else {
                    errorLog(LOG_TAG, "Reviews canister reported an error %s", error);
                }
            }

            IDataRoot quizResults = null;
            if (quizResultsCanister != null){
                MTGObjectExError error = quizResultsCanister.getError();
                if (error == null){
                    quizResults = quizResultsCanister.getData();
                } else {
                    errorLog(LOG_TAG, "Quiz results canister reported an error %s", error);
                }
            }

            IDataRoot prices = null;
            if(pricesCanister != null){
                MTGObjectExError error = pricesCanister.getError();
                if(error != null){
                    errorLog(LOG_TAG, "Price canister reported an error %s", error);
                } else {
                    prices = pricesCanister.getData();
                }
            }

            // Each root may be null here, including mtgObjects when the children canister has
            // neither data nor error.
            executeOnBgThread(0, new DataRootProcessing(mtgObjects, downloads, purchases, bookmarks, reviews, quizResults, null, prices, extras));
        }

    }

    /**
     * The query setters below only change pump fields; they take effect in the next request the
     * pump builds in paramsToRequest.
     */
    public String getUuid() {
        return mChildrenPump.getUuid();
    }

    public void setUuid(String uuid) {
        mChildrenPump.setUuid(uuid);
    }

    public String[] getLanguages() {
        return mChildrenPump.getLanguages();
    }

    public void setLanguages(String[] languages) {
        mChildrenPump.setLanguages(languages);
    }

    public void setPublisher(boolean publisher) {
        mChildrenPump.setPublisher(publisher);
    }

    public void setType(int type) {
        mChildrenPump.setType(type);
    }


    public void setForm(boolean full) {
        mChildrenPump.setForm(full);
    }

    public void setIncludePaths(Set<String> includePaths) {
        mChildrenPump.setIncludePaths(includePaths);
    }


    public void setSort(Pair<String, String> sort) {
        mChildrenPump.setSort(sort);
    }

    public void setPlaybackOrder(String[] playbackOrder) {
        mChildrenPump.setPlaybackOrder(playbackOrder);
    }

    public void setTankerDomainsMask(int tankerDomainsMask) {
        mChildrenPump.setTankerDomainsMask(tankerDomainsMask);
    }

    /**
     * Paging is answered by the children canister, not by the pump.
     */
    @Override
    public int getPageMode() {
        return mChildrenCanister.getPageMode();
    }

    @Override
    public void setPageMode(int pageMode) {
        mChildrenCanister.setPageMode(pageMode);
    }

    @Override
    public int getFirstPageOffset(){
        return mChildrenCanister.getFirstPageOffset();
    }

    @Override
    public boolean hasPreviousPage() {
        return mChildrenCanister.hasPreviousPage();
    }

    @Override
    public void requestPreviousPage() {
        mChildrenCanister.requestPreviousPage();
    }

    @Override
    public boolean hasNextPage() {
        return mChildrenCanister.hasNextPage();
    }

    @Override
    public void requestNextPage() {
        mChildrenCanister.requestNextPage();
    }

    @Override
    public void resetPaging() {
        mChildrenCanister.resetPaging();
    }


    /**
     * Page size comes from the canister.
     */
    @Override
    public int getLimit() {
        return mChildrenCanister.getLimit();
    }

    /**
     * The offset is set on the canister.
     */
    @Override
    public void setOffset(int offset) {
        mChildrenCanister.setOffset(offset);
    }
}
