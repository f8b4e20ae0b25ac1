/*
 * Extends the data-root canister adapter with optional paging and filtering for list views. Four
 * flags (top or bottom, loading or error) are set from pager and canister state in
 * onCanisterUpdated and cleared on invalidation. getCount adds one extra row for each side whose
 * flag is set, and getItemViewType marks those rows as type 0. getView inflates the extra rows,
 * and showing a loading row asks the pager for the adjacent page. An error row becomes a clickable
 * refresh item that clears the error flags and requests that page again, and when filtering is on,
 * a filter built by createFilter stands in for the canister data root.
 */
package org.tellevik.framework.data.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.tellevik.core2.DataRootFilter;
import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;

/*
Adapter uses IDataRoot as canister data, so it's easy to receive main data object (list or object) and to iterate it
 */
public class AListDataRootCanisterAdapter<D extends DataRootCanister> extends ADataRootCanisterAdapter<D> {

    /**
     * Source of page requests and page availability; required whenever the page mode is not 0.
     */
    private IPager mPager;

    /**
     * Set when the pager reports a previous or next page; each adds a loading row on its side of
     * the list.
     */
    private boolean mTopDataAppendingRequired;
    private boolean mBottomDataAppendingRequired;

    /**
     * Set when a page load failed on that side; each adds a row on its side, and in getView this
     * flag turns the row into a refresh item.
     */
    private boolean mTopErrorAppendingRequired;
    private boolean mBottomErrorAppendingRequired;

    /**
     * Layout inflated for loading rows; not used for refresh rows, which have their own layout.
     */
    protected final int mAppendingLayoutResId;
    /**
     * 0 means no paging, 1 means pages at the bottom, 2 means pages at both ends; any other value
     * makes getItemViewType and getView throw.
     */
    private final int mPageMode;
    private final boolean mUseFilter;
    protected final LayoutInflater mLayoutInflater;
    protected final Context mContext;

    private IErrorStrategy mImageLoadErrorStrategy;

    /**
     * Result of createFilter, rebuilt on each attach and update when filtering is on; while
     * non-null, getDataRoot returns it instead of the canister data.
     */
    private DataRootFilter mFilter;

    private CharSequence mPostponedFilter; // Saves a filter request till the moment filter is created

    /*
    * @param context The context for loading resources
    * @param pageMode The page mode: 0 - no pages, 1 - pages appended at the bottom, 2 - pages appended at the bottom and at the top
    * @param pager The adapter pager. Cannot be null if pageMode is not 0
    * @param patchingLayoutId Optional. The id of the view which is added to the bottom or to the top of the list while data are loading using pager
    * @param useFilter Defines whether a special filter object needs to be created for each canister. If it's false, there will be no available filter
    * @param imageLoadErrorStrategy The error strategy which will be used for cases when images cannot be loaded.
    */
    public AListDataRootCanisterAdapter(final Context context, int pageMode, IPager pager,
                                        int patchingLayoutId, boolean useFilter, IErrorStrategy imageLoadErrorStrategy) {
        mContext = context;
        mPageMode = pageMode;
        mPager = pager;
        mAppendingLayoutResId = patchingLayoutId;
        mUseFilter = useFilter;

        // Paging and filtering exclude each other, so useFilter true with pageMode 1 or 2 throws
        // here.
        if (mUseFilter && pageMode != 0)
            throw new RuntimeException("Filtering not supported with paging");

        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A pager is needed for page modes 1 and 2 because getView and onCanisterUpdated call it
        // without a null check.
        if (mPageMode != 0 && mPager == null) {
            throw new IllegalArgumentException("If paging is true, the pager shall be defined");
        }

        mImageLoadErrorStrategy = imageLoadErrorStrategy;
    }

    @Override
    public void onAttachedToCanister(ICanister canister) {
        super.onAttachedToCanister(canister);
        if (mUseFilter) {
            mFilter = createFilter(((DataRootCanister) canister).getData());
            // A filter text requested before any filter existed is applied as soon as one is
            // built.
            if (mPostponedFilter != null) {
                mFilter.filter(mPostponedFilter);
            }
        }
        // The page mode is handed to the pager again on every attach.
        if (mPager != null) {
            mPager.setPageMode(mPageMode);
        }
    }

    /**
     * Example: 10 data items with top and bottom flags set in mode 2 give getCount 12, so
     * positions 0 and 11 are type 0 and positions 1 to 10 are type 1; in mode 1 only the last
     * position can be type 0.
     */
    @Override
    public int getItemViewType(int position) {
        // When page mode is 0, always data item
        boolean toShowPreviousItem = mTopDataAppendingRequired || mTopErrorAppendingRequired;
        boolean toShowNextItem = mBottomDataAppendingRequired || mBottomErrorAppendingRequired;

        boolean isSwipeItem;
        switch (mPageMode) {
            case 0:
                isSwipeItem = false;
                break;
            case 2:
                boolean isPreviousItem = toShowPreviousItem && position == 0;
                boolean isNextItem = !toShowPreviousItem && toShowNextItem && position == getCount() - 1;
                // Together, isNextItem and isBeforeNextItem cover the last position whenever a
                // bottom row is shown, with or without a top row.
                boolean isBeforeNextItem = toShowPreviousItem && toShowNextItem && position == getCount() - 1;

                isSwipeItem = isPreviousItem || isNextItem || isBeforeNextItem;
                break;
            case 1:
                isNextItem = toShowNextItem && position == getCount() - 1;

                isSwipeItem = isNextItem;
                break;
            default:
                throw new RuntimeException("Unexpected value " + mPageMode);

        }

        // 0 - loading/refresh item, 1 - data item
        return isSwipeItem ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Two types: 0 for loading or refresh rows and 1 for data rows, matching getItemViewType.
        return 2;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Builds only the loading and refresh rows and returns null for data rows; row selection
        // repeats the logic of getItemViewType.
        View view;

        // When page mode is 0, always data item
        boolean toShowPreviousItem = mTopDataAppendingRequired || mTopErrorAppendingRequired;
        boolean toShowNextItem = mBottomDataAppendingRequired || mBottomErrorAppendingRequired;

        switch (mPageMode) {
            case 0:
                view = null;
                break;
            case 2:
                boolean isPreviousItem = toShowPreviousItem && position == 0;
                boolean isNextItem = !toShowPreviousItem && toShowNextItem && position == getCount() - 1;
                boolean isBeforeNextItem = toShowPreviousItem && toShowNextItem && position == getCount() - 1;


                if (isPreviousItem || isNextItem || isBeforeNextItem) {
                    // The error flag of the row's own side turns it into a refresh item; the tag
                    // records whether it is the top row.
                    view = createListItem(parent, isPreviousItem ? mTopErrorAppendingRequired : mBottomErrorAppendingRequired, isPreviousItem);
                    boolean isLoading = ((DataRootCanister) getAdapterData()).isLoading();
                    // From here isNextItem means any bottom row, whichever flag combination
                    // produced it.
                    isNextItem = isNextItem || isBeforeNextItem;

                    // While loading, request a page only if the pager offset is beyond the loaded data
                    if (isLoading) {
                        // Example: while loading with firstPageOffset 20 and pagingOffset 40, a
                        // top row sends no request (20 > 40 is false), but a bottom row still
                        // requests the next page (20 < 40).
                        int firstPageOffset = mPager.getFirstPageOffset();
                        int pagingOffset = getDataRoot().getMetadata().getPagingOffset();
                        if (isPreviousItem) {
                            isPreviousItem = firstPageOffset > pagingOffset;
                        } else if (isNextItem) {
                            isNextItem = firstPageOffset < pagingOffset;
                        }
                    }

                    // A row whose own side has an error never sends a request here; only its click
                    // listener does.
                    if (isPreviousItem && !mTopErrorAppendingRequired) {
                        mPager.requestPreviousPage();
                    } else if (isNextItem && !mBottomErrorAppendingRequired) {
                        mPager.requestNextPage();
                    }
                } else
                    view = null;
                break;
            case 1:
                // In mode 1 the next page is requested only when the canister is idle and the
                // bottom row is a loading row rather than a refresh row.
                isNextItem = toShowNextItem && position == getCount() - 1;

                if (isNextItem) {
                    view = createListItem(parent, mBottomErrorAppendingRequired, false);

                    if (!((DataRootCanister) getAdapterData()).isLoading() && !mBottomErrorAppendingRequired)
                        mPager.requestNextPage();
                } else
                    view = null;
                break;
            default:
                throw new RuntimeException("Unexpected value " + mPageMode);

        }
        return view;
    }

    /**
     * Inflates the refresh layout when createErrorItem is true, otherwise the appending layout;
     * tagValue becomes the view tag so the click handler knows which side to retry.
     */
    protected View createListItem(ViewGroup parent, boolean createErrorItem, boolean tagValue) {
        View view;
        if (createErrorItem) {
            view = mLayoutInflater.inflate(R.layout.list_item_refresh, parent, false);
            view.setTag(tagValue);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click clears both error flags, turns the clicked side into a loading row,
                    // requests that page and redraws the list.
                    mTopErrorAppendingRequired = false;
                    mBottomErrorAppendingRequired = false;

                    // Tag true marks the top row, which retries the previous page; false retries
                    // the next page.
                    if ((boolean) v.getTag()) {
                        mTopDataAppendingRequired = true;
                        mPager.requestPreviousPage();
                    } else {
                        mBottomDataAppendingRequired = true;
                        mPager.requestNextPage();
                    }

                    notifyDataSetChanged();
                }
            });
        } else {
            view = mLayoutInflater.inflate(mAppendingLayoutResId, parent, false);
        }
        return view;
    }

    /*
    Override to return the filter
     */
    protected DataRootFilter createFilter(IDataRoot dataRoot) {
        // By default there is no filter, so getDataRoot falls back to the canister data even when
        // filtering is on.
        return null;
    }

    /*
    Return IDataRoot if filter was created with #createFilter(IDataRoot dataRoot) or null
     */
    @Override
    public IDataRoot getDataRoot() {
        if (mFilter != null)
            return mFilter;
        return super.getDataRoot();
    }

    @Override
    public boolean isEnabled(int position) {
        // Only data rows (type 1) are enabled; loading and refresh rows cannot be selected.
        return getItemViewType(position) == 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because type 0 rows are disabled, which makes the list consult isEnabled for each
        // position.
        return false;
    }

    @Override
    public int getCount() {
        // Example: 10 items with a top loading flag and a bottom error flag give 12; with 0 items
        // all flags are ignored and 0 is returned.
        int adapterDataSize = getAdapterDataSize();
        if (adapterDataSize == 0)
            return 0;// Do not display the items if data are not loaded yet
        else {
            return adapterDataSize
                    + (mTopDataAppendingRequired || mTopErrorAppendingRequired ? 1 : 0)
                    + (mBottomDataAppendingRequired || mBottomErrorAppendingRequired ? 1 : 0);
        }
    }

    /*
    Returns false if no data are being requested for bottom item, otherwise true
     */
    public boolean hasBottom() {
        return mBottomDataAppendingRequired || mBottomErrorAppendingRequired;
    }

    @Override
    public void onCanisterInvalidated(ICanister canister, Bundle parameters) {
        // All four flags are cleared before the parent notifies, so the redraw that follows shows
        // no extra rows.
        mTopDataAppendingRequired = false;
        mBottomDataAppendingRequired = false;
        mTopErrorAppendingRequired = false;
        mBottomErrorAppendingRequired = false;

        super.onCanisterInvalidated(canister, parameters);
    }

    @Override
    public void onCanisterUpdated(ICanister canister, long changesToken, Bundle parameters) {
        DataRootCanister dataRootCanister = (DataRootCanister) canister;
        // The filter is rebuilt from the new data, and if the old one was filtered or a text was
        // postponed, it is applied again with mPostponedFilter as the text.
        if (mUseFilter) {
            boolean reapplyFilter = mFilter != null && mFilter.isFiltered();
            mFilter = createFilter(dataRootCanister.getData());
            if (reapplyFilter || mPostponedFilter != null)
                mFilter.filter(mPostponedFilter);
        }

        if (mPageMode != 0) {
            // Filtering and paging exclude each other, so getDataRoot returns the canister data
            // here.
            IDataRoot canisterData = getDataRoot();
            if (canisterData != null && canisterData.getListSize() > 0) {
                if (dataRootCanister.hasError()) {
                    // A failed load counts as a top-side error when the pager's first page offset
                    // is above 0 and below the loaded data's paging offset. For example,
                    // firstPageOffset 20 with pagingOffset 40 gives a top refresh row and a bottom
                    // loading row if the pager has a next page; any other error puts the refresh
                    // row at the bottom.
                    boolean isStartLoadingError = mPager.getFirstPageOffset() < canisterData.getMetadata().getPagingOffset()
                            && mPager.getFirstPageOffset() > 0;

                    if (isStartLoadingError) {
                        mTopErrorAppendingRequired = true;
                        mTopDataAppendingRequired = false;
                        mBottomDataAppendingRequired = mPager.hasNextPage();
                        mBottomErrorAppendingRequired = false;
                    } else {
                        mTopDataAppendingRequired = mPager.hasPreviousPage();
                        mTopErrorAppendingRequired = false;
                        mBottomErrorAppendingRequired = true;
                        mBottomDataAppendingRequired = false;
                    }
                } else {
                    mTopDataAppendingRequired = mPager.hasPreviousPage();
                    mBottomDataAppendingRequired = mPager.hasNextPage();
                    mTopErrorAppendingRequired = false;
                    mBottomErrorAppendingRequired = false;
                }
            } else {
                // No loaded data means no extra rows on either side.
                mTopDataAppendingRequired = false;
                mBottomDataAppendingRequired = false;
                mTopErrorAppendingRequired = false;
                mBottomErrorAppendingRequired = false;
            }
        }

        // The parent records the token and notifies only after the flags are final.
        super.onCanisterUpdated(canister, changesToken, parameters);
    }

    public void setHeader(IDataRoot header, boolean isHeaderAlwaysShown) {
        // The header is passed on only when the pager object is itself a ListDataRootCanister; the
        // list is redrawn either way.
        if (mPager != null && mPager instanceof ListDataRootCanister) {
            ((ListDataRootCanister) mPager).setHeader(header, isHeaderAlwaysShown);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when a top row appears or disappears.
        return position;
    }

    protected int getAdapterDataSize() {
        // Counts data rows only: 0 with no canister, an invalidated canister or no data root. It
        // reads through getDataRoot, so when a filter is set, its size is used.
        DataRootCanister canisterData = (DataRootCanister) getAdapterData();
        if (canisterData == null)
            return 0;
        if (canisterData.isInvalidated())
            return 0;

        IDataRoot dataRoot = getDataRoot();
        if (dataRoot != null)
            return dataRoot.getListSize();
        return 0;
    }

    protected IErrorStrategy getImageErrorStrategy() {
        // Strategy given to the constructor, exposed for subclasses that load row images.
        return mImageLoadErrorStrategy;
    }
}
