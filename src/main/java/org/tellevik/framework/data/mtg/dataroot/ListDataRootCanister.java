package org.tellevik.framework.data.mtg.dataroot;

import android.os.Bundle;

import org.tellevik.core2.DataRootPager;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.IPageable;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.pump.IPump;
import org.tellevik.framework.model.Models;

import travel.opas.client.util.Log;

/**
 * A canister containing the loaded/cached data root object list as data and MTGObjectExError as error.
 * Paging is delegated to the applied pump if it supports IPageable/IPager interfaces, the paged data
 * is kept in a DataRootPager
 */
public class ListDataRootCanister extends DataRootCanister implements IPager, IPageable {

    private static final String LOG_TAG = "ListDataRootCanister";

    /**
     * The page mode is the only paging state stored in the bundle. The pager contents and the
     * header are not stored.
     */
    private static final String EXTRA_PAGE_MODE = ListDataRootCanister.class.getSimpleName() + ".EXTRA_MAX_PAGE_MODE";

    private int mPageMode = 0; // Default mode, no paging
    /**
     * Page capacity given to every DataRootPager this canister creates.
     */
    private final int mMaxPageCount;
    private boolean mResetPaging;
    private IPager mPager;
    private IPageable mPageable;
    private IDataRoot mHeader;
    private boolean mHeaderShowAlways;

    /**
     * Creates an instance of canister with the given restore bundle supporting the given page count for each
     * new data set received. This information is used to create new data pager instance
     * if applied loader doesn't support IPager interface and after loader change.
     *
     * @param tag - canister tag
     * @param owner - canister owner id
     * @param canisterBundle - restoring bundle to be transferred to data representation
     * @param maxPageCount - maximum page count kept by the data pager
     */
    public ListDataRootCanister(String tag, String owner, Bundle canisterBundle, int maxPageCount) {
        super(tag, owner, canisterBundle);
        mMaxPageCount = maxPageCount;
        if (canisterBundle != null) {
            mPageMode = canisterBundle.getInt(EXTRA_PAGE_MODE, 0);
        }
    }

    // Store the page mode
    @Override
    public Bundle toBundle() {
        Bundle answer = super.toBundle();
        answer.putInt(EXTRA_PAGE_MODE, mPageMode);
        return answer;
    }

    @Override
    public void applyPump(IPump<IDataRoot, MTGObjectExError> pump) {
        super.applyPump(pump);
        // When the pump implements IPager, paging calls are forwarded to it instead of using this
        // canister's own logic.
        if (pump instanceof IPageable) {
            mPageable = (IPageable) pump;
        } else {
            mPageable = null;
        }
        if (pump instanceof IPager) {
            mPager = (IPager) pump;
        } else {
            mPager = null;
        }
    }

    // Handle data changed and handle paging
    @Override
    public void onPumpUpdate(IPump<IDataRoot, MTGObjectExError> pump, IDataRoot newData, Bundle requestBundle) {
        // Mode 0 stores the data as it is. The header applies only if the pump already delivered a
        // DataRootPager.
        if (mPageMode == 0) {
            debugLog(LOG_TAG, "Set data, no paging");
            if (mHeader != null) {
                if (newData instanceof DataRootPager) {
                    ((DataRootPager) newData).setHeader(mHeader, mHeaderShowAlways);
                } else {
                    Log.w(LOG_TAG, "Cannot apply the header since the data is not a data pager");
                }
            }
            setData(newData);
        } else if (mResetPaging) {
            debugLog(LOG_TAG, "Set result (size=%d)", newData.getListSize());
            // After resetPaging, the next result starts a fresh pager instead of merging into the
            // old pages.
            DataRootPager data = new DataRootPager(Models.ensureModelDefault(Model1_2.class), mMaxPageCount);
            data.addPage(newData, true);
            setData(data);
            if (mHeader != null) {
                data.setHeader(mHeader, mHeaderShowAlways);
            }
            // Cleared so that later results are appended through addData.
            mResetPaging = false;
        } else {
            debugLog(LOG_TAG, "Add result (size=%d)", newData.getListSize());
            addData(newData);
        }
        // Listeners are notified once per update, whichever branch ran.
        dataUpdated(requestBundle);
    }

    /**
     * Sets the data header and mode it is shown (always or only for the first page)
     *
     * @param header     - the data header
     * @param alwaysShow - true to show the header on every page of the item list
     */
    public void setHeader(IDataRoot header, boolean alwaysShow) {
        // Kept so that pagers created later also get the header. The current data takes it at once
        // only if it is a pager.
        mHeader = header;
        mHeaderShowAlways = alwaysShow;
        IDataRoot data = getData();
        if (data != null) {
            if (data instanceof DataRootPager) {
                ((DataRootPager) data).setHeader(mHeader, mHeaderShowAlways);
            } else {
                warningLog(LOG_TAG, "Cannot apply the header since the data is not a data pager");
            }
        }
    }

    /**
     * Adds the newly received data root object to paging list respecting the paging mode
     *
     * @param newData - the source data object to add to the list
     */
    protected void addData(IDataRoot newData) {
        // Requires the current data to be null or a DataRootPager.
        DataRootPager data = (DataRootPager) getData();
        // A received page clears any earlier error, which isFull checks.
        setError(null);

        if (data == null) {
            // The first page processing
            data = new DataRootPager(Models.ensureModelDefault(Model1_2.class), mMaxPageCount);
            setData(data);
            if (mHeader != null) {
                data.setHeader(mHeader, mHeaderShowAlways);
            }
        }

        IDataRoot.IMetadata oldMetadata = data.getMetadata();
        IDataRoot.IMetadata newMetadata = newData.getMetadata();

        if (oldMetadata != null && newMetadata != null) {
            if (data.getListSize() == 0) {
                // The first page after clearing
                data.addPage(newData, true);
            } else {
                // See if the new data is a part of existing set
                int oldPageOffset = oldMetadata.getPagingOffset();
                int newPageOffset = newMetadata.getPagingOffset();

                if (newPageOffset == oldPageOffset) {
                    // Update of the existing set - replace the current list with the new one
                    data.removeAllPages();
                    data.addPage(newData, false);
                } else if (newPageOffset > 0) {
                    // The flag is true when the new offset lies past the current one. Offsets 20
                    // then 40 give true; 40 then 20 give false.
                    data.addPage(newData, oldPageOffset < newPageOffset);
                } else {
                    // The page that is not a part of current data set added. The set will be replaced
                    data.addPage(newData, true);
                }
            }
        } else {
            // Unable to define paging, drop contents and start from scratch
            warningLog(LOG_TAG, "Current or new metadata is null, the paging is off, current=%s new=%s", oldMetadata, newMetadata);
            data.removeAllPages();
            data.addPage(newData, false);
        }
    }

    /**
     * Sets the page mode defining ow new items wil be be added to loaded data
     * @param mode - the page mode, 0 means no paging
     */
    @Override
    public void setPageMode(int mode) {
        // When the pump handles paging, mPageMode here is left unchanged, and toBundle stores that
        // unchanged value.
        if (mPager != null) {
            mPager.setPageMode(mode);
        } else {
            mPageMode = mode;
        }
    }

    /**
     * Gets the current page mode
     * @return - current page mode, 0 means no paging
     */
    @Override
    public int getPageMode() {
        if (mPager != null) {
            return mPager.getPageMode();
        } else {
            return mPageMode;
        }
    }

    @Override
    public void resetPaging() {
        // The header is dropped on every reset, so callers must set it again.
        mHeader = null;
        if (mPager != null) {
            mPager.resetPaging();
        } else {
            mResetPaging = true;
        }
    }

    @Override
    public boolean hasPreviousPage() {
        if (mPager != null) {
            return mPager.hasPreviousPage();
        } else {
            IDataRoot data = getData();
            // Assumes that any data present has non-null metadata.
            return data != null && data.getMetadata().getPreviosPageUri() != null;
        }
    }

    @Override
    public boolean hasNextPage() {
        if (mPager != null) {
            return mPager.hasNextPage();
        } else {
            IDataRoot data = getData();
            return data != null && data.getMetadata().getNextPageUri() != null;
        }
    }

    @Override
    public void requestPreviousPage() {
        if (mPager != null) {
            mPager.requestPreviousPage();
        } else {
            IDataRoot data = getData();
            if (data != null) {
                if (mPageable != null) {
                    // Example: offset 40 with limit 20 requests offset 20. An offset smaller than
                    // the limit gives a negative value, which is passed on as it is.
                    int offset = data.getMetadata().getPagingOffset() - mPageable.getLimit();
                    mPageable.setOffset(offset);
                    getPump().request(null);
                } else {
                    errorLog(LOG_TAG, "Calling requestPreviousPage failed, the pump applied doens't support paging");
                }
            } else {
                errorLog(LOG_TAG, "Calling requestPreviousPage failed, the data is null");
            }
        }
    }

    @Override
    public void requestNextPage() {
        if (mPager != null) {
            mPager.requestNextPage();
        } else {
            IDataRoot data = getData();
            if (data != null && data instanceof DataRootPager) {
                if (mPageable != null) {
                    int previousOffset = data.getMetadata().getPagingOffset();
                    int previousLimit = data.getMetadata().getLastPageSize();

                    // Example: offset 20 with a last page size of 10 gives 30. A size of 0 or less
                    // falls back to list size plus first page offset, so 25 items from offset 5
                    // gives 30.
                    int offset = previousLimit > 0 ? previousOffset + previousLimit : data.getListSize() + ((DataRootPager) data).getFirstPageOffset();
                    mPageable.setOffset(offset);
                    getPump().request(null);
                } else {
                    errorLog(LOG_TAG, "Calling requestPreviousPage failed, the pump applied doens't support paging");
                }
            } else {
                errorLog(LOG_TAG, "Calling requestPreviousPage failed, the data is null");
            }
        }
    }

    @Override
    public int getLimit() {
        if (mPageable != null) {
            return mPageable.getLimit();
        } else {
            // -1 means that no pageable pump is applied.
            return -1;
        }
    }

    @Override
    public void setOffset(int index) {
        if (mPageable != null) {
            mPageable.setOffset(index);
        }
    }

    @Override
    public int getFirstPageOffset() {
        if (mPager != null) {
            return mPager.getFirstPageOffset();
        }

        IDataRoot data = getData();
        if (data instanceof DataRootPager) {
            return ((DataRootPager) data).getFirstPageOffset();
        } else {
            // -1 means the data is not a pager.
            return -1;
        }
    }

    /**
     * The method should check the list contains all item it supports to.
     *
     * @return <code>true</code> if the list is full
     */
    public boolean isFull() {
        // See if there more than one page in the data
        boolean result = true;
        // Returns false when there is no data or there is an error. In paging mode it is also
        // false when pages exist before the first one or further pages are available. In mode 0,
        // data without an error is always full.
        IDataRoot data = getData();
        if (data == null) {
            result = false;
        } else {
            if (getError() != null) {
                result = false;
            } else if (getPageMode() != 0) {
                if (getFirstPageOffset() > 0) {
                    // First page offset not zero, means there is one or more pages in the head
                    result = false;
                } else if (hasNextPage() || hasPreviousPage()) {
                    // There is a page in the tail
                    result = false;
                }
            }
        }
        return result;
    }
}
