/*
 * Feeds a fragment state pager from a list canister, with at most one extra page after the data: a
 * loading fragment that requests the next page, or a no-data fragment after an error. The canister
 * callbacks set two appending flags from pager and error state and then notify.
 * notifyDataSetChanged caches the data size used by getCount. A header set before attach is held
 * and passed to the canister on attach. Because getItemPosition returns POSITION_NONE, each
 * notification makes the pager rebuild its fragments.
 */
package org.tellevik.framework.data.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;

/**
 * List canister with data fragment pager adapter. Fragment pager adapter, which makes lazy loading of fragments.
 * Use the adapter for view pager or similar containers
 */
public abstract class AListDataRootFragmentPagerAdapter extends FragmentStatePagerAdapter implements ICanisterListener {

    /**
     * Set on attach; getItemAs reads it without a null check, so it must only be called after
     * attach.
     */
    protected ListDataRootCanister mListCanister;

    private IPager mPager;
    /**
     * Kept, together with its flag, so a header set before attach can be passed on in
     * onAttachedToCanister.
     */
    private IDataRoot mHeader;

    /**
     * The data flag means the pager has a further page, and the error flag means a load failed and
     * a no-data page is shown. Among the shown methods, only reload clears the error flag.
     */
    private boolean mIsDataAppendingRequired;
    private boolean mIsErrorAppendingRequired;
    private boolean mHeaderShowAlways;

    private long mToken = 0;
    /**
     * Cached data size, refreshed in notifyDataSetChanged; -1 until the first notification.
     */
    private int mDataSize = -1;

    public AListDataRootFragmentPagerAdapter(FragmentManager fm, IPager pager) {
        super(fm);

        mPager = pager;
    }

    public void setHeader(IDataRoot header, boolean isHeaderAlwaysShown) {
        mHeader = header;
        mHeaderShowAlways = isHeaderAlwaysShown;

        // Without a canister, the header waits for onAttachedToCanister.
        if (mListCanister != null) {
            mListCanister.setHeader(header, mHeaderShowAlways);
            notifyDataSetChanged();
        }
    }

    public IModel getDataModel() {
        IDataRoot canisterData = mListCanister != null ? mListCanister.getData() : null;
        return (canisterData != null) ? canisterData.getModel() : null;
    }

    public <T> T getItemAs(Class<T> clazz, int position) {
        IDataRoot data = mListCanister.getData();
        if (data != null)
            return data.getListElement(clazz, position);
        return null;
    }

    @Override
    public long getToken() {
        return mToken;
    }

    @Override
    public void onAttachedToCanister(ICanister canister) {
        mListCanister = (ListDataRootCanister) canister;

        if (!mListCanister.hasError())
            mIsDataAppendingRequired = mPager.hasNextPage();
        else
            mIsErrorAppendingRequired = true;

        // Add header after the appending flags are set
        mListCanister.setHeader(mHeader, mHeaderShowAlways);

        notifyDataSetChanged();
    }

    @Override
    public void onCanisterInvalidated(ICanister canister, Bundle parameters) {
        notifyDataSetChanged();
    }

    @Override
    public void onCanisterLoading(ICanister canister, boolean isLoadingStarted, Bundle parameters) {

    }

    @Override
    public void onCanisterUpdated(ICanister canister, long changesToken, Bundle parameters) {
        DataRootCanister dataRootCanister = (DataRootCanister) canister;

        mToken = changesToken;

        // An error sets the error flag but leaves the data flag as it was.
        if (!dataRootCanister.hasError())
            mIsDataAppendingRequired = mPager.hasNextPage();
        else
            mIsErrorAppendingRequired = true;

        notifyDataSetChanged();
    }

    @Override
    public void onDetachFromCanister(ICanister canister) {
    }

    @Override
    public Fragment getItem(int position) {
        Fragment retval = null;
        // Only the position right after the data gets a fragment here, and every other position
        // returns null; for example, with 5 items position 5 is the extra page.
        boolean isNoData = (position == getDataSize());
        if (isNoData) {
            if (mIsErrorAppendingRequired){
                retval = getNoDataItem();
                if (!((retval instanceof INoDataFragment)))
                    throw new IllegalStateException("No Data fragment shall implement INoDataFragment interface");
            } else if (mIsDataAppendingRequired) {
                // Building the loading page is what asks the pager for the next page.
                mPager.requestNextPage();

                retval = getLoadingItem();
                if (!((retval instanceof ILoadingFragment)))
                    throw new IllegalStateException("No Data fragment shall implement ILoadingFragment interface");
            }
        }

        return retval;
    }

    protected abstract Fragment getLoadingItem();

    protected abstract Fragment getNoDataItem();

    @Override
    public int getCount() {
        // Example: size 5 with the data flag gives 6; size 0 with only the data flag gives 0, but
        // with the error flag set it gives 1.
        return mDataSize + ((mDataSize > 0 && mIsDataAppendingRequired) || mIsErrorAppendingRequired ? 1 : 0);
    }

    public int getDataSize() {
        // 0 with no canister, an invalidated canister or no data.
        return mListCanister != null && !mListCanister.isInvalidated()
                ? (mListCanister.getData() != null ? mListCanister.getData().getListSize() : 0)
                : 0;
    }

    public void reload() {
        // Clears the error state and requests the next page, so the extra page becomes a loading
        // page again.
        mIsErrorAppendingRequired = false;
        mIsDataAppendingRequired = true;
        mPager.requestNextPage();
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The size is cached before the parent notifies, so the pager's refresh sees a count that
        // matches the data.
        mDataSize = getDataSize();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Marker types that getItem checks the loading and no-data fragments against.
     */
    public interface ILoadingFragment {
    }

    public interface INoDataFragment {
    }
}
