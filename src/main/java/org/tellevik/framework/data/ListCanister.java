/*
 * Canister whose data is a list. In page mode each pump result is appended to the held list;
 * otherwise it replaces the list. It keeps the size of the last result and a total count reported
 * in fetch extras. Page mode, last page size and total count are saved to a bundle and read back
 * in the constructor.
 */
package org.tellevik.framework.data;

import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.framework.data.pump.IPump;

/**
 * A basic canister collection that always use list as a container
 *
 */
@Deprecated
public class ListCanister<D, E> extends Canister<List<D>, E> {

    private static final String LOG_TAG = ListCanister.class.getSimpleName();

    /**
     * -1 means no total is known; it changes only when fetch extras carry a count other than -1,
     * and it survives save and restore.
     */
    private int mTotalCount = -1;

    /**
     * Key under which fetch extras report the total count; a value of -1 under it is treated as
     * absent.
     */
    private static final String BUNDLE_FIELD_TOTAL_COUNT = ListCanister.class.getCanonicalName() + ".BUNDLE_FIELD_TOTAL_COUNT";

    private boolean mPageMode;
    private boolean mResetPaging; //use this flag in order to determine whether we should add some data or not

    /**
     * Size of the most recent pump result; reset to 0 on invalidation.
     */
    private int mLastPageSize;

    public ListCanister(String tag, String activityTag, Bundle toRestore) {
        super(tag, activityTag, toRestore);

        // Without a saved bundle the defaults stay: page mode off, last page size 0, total -1.
        // These keys must match the ones toBundle writes.
        if (toRestore != null) {
            final String PREFIX = "org.tellevik.framework.data.ListCanister.";
            final String EXTRA_PAGE_MODE = PREFIX + "EXTRA_PAGE_MODE";
            final String EXTRA_LAST_PAGE_SIZE = PREFIX + "EXTRA_LAST_PAGE_SIZE";
            final String EXTRA_TOTAL_COUNT = PREFIX + "EXTRA_TOTAL_COUNT";
            mPageMode = toRestore.getBoolean(EXTRA_PAGE_MODE);
            mLastPageSize = toRestore.getInt(EXTRA_LAST_PAGE_SIZE);

            // Default -1 so a bundle without the key leaves the total unknown rather than 0.
            mTotalCount = toRestore.getInt(EXTRA_TOTAL_COUNT, -1);
        }
    }

    @Override
    public Bundle toBundle() {
        final String PREFIX = "org.tellevik.framework.data.ListCanister.";
        final String EXTRA_PAGE_MODE = PREFIX + "EXTRA_PAGE_MODE";
        final String EXTRA_LAST_PAGE_SIZE = PREFIX + "EXTRA_LAST_PAGE_SIZE";
        final String EXTRA_TOTAL_COUNT = PREFIX + "EXTRA_TOTAL_COUNT";

        // Parent fields are saved first, then these, under keys identical to the ones read in the
        // constructor.
        Bundle parcelable = super.toBundle();

        parcelable.putBoolean(EXTRA_PAGE_MODE, mPageMode);
        parcelable.putInt(EXTRA_LAST_PAGE_SIZE, mLastPageSize);

        parcelable.putInt(EXTRA_TOTAL_COUNT, mTotalCount);

        return parcelable;
    }

    protected void addData(List<D> dataToAdd) {
        List<D> dataList = getData();
        // Any error is cleared, then the items are appended to the held list, with a new
        // LinkedList created when none is held yet.
        setError(null);

        if (dataList == null) {
            dataList = new LinkedList<D>();
            setData(dataList);
        }
        dataList.addAll(dataToAdd);
    }

    @Override
    public void onPumpUpdate(IPump<List<D>,E> pump, List<D> dataSet, Bundle fetchExtras) {
        // Appends only in page mode with no reset pending; otherwise it replaces and consumes the
        // reset. Example: in page mode, 20 held items plus a 10-item page give 30 items and a last
        // page size of 10.
        if (mPageMode && !mResetPaging) {
            debugLog(LOG_TAG, "Add result (size=%d)", dataSet.size());
            addData(dataSet);
        } else {
            debugLog(LOG_TAG, "Set result (size=%d)", dataSet.size());
            setData(dataSet);
            mResetPaging = false;
        }

        mLastPageSize = dataSet.size();

        // If the extras carry no count, or -1, the previous total is kept.
        if (fetchExtras != null && fetchExtras.getInt(BUNDLE_FIELD_TOTAL_COUNT, -1) != -1) {
            mTotalCount = fetchExtras.getInt(BUNDLE_FIELD_TOTAL_COUNT);
        }

        // Called after all fields are updated, so whatever it triggers sees the new list, last
        // page size and total.
        dataUpdated(fetchExtras);
    }

    @Override
    protected void onDataInvalidated(Bundle fetchExtras) {
        super.onDataInvalidated(fetchExtras);
        // Invalidation clears the last page size and any pending reset but leaves the total count.
        mLastPageSize = 0;

        mResetPaging = false;
    }
}
