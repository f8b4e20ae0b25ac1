/*
 * Hosts the data canister and pump that load the downloads list 20 items per page, and restores
 * both from saved state. In onAddCanister the canister is wired to the pump, added to the fragment
 * and asked for its first load. After that, search, request and paging calls are forwarded: paging
 * state goes to the canister, and limit, offset and search location go to the pump.
 */
package travel.opas.client.ui.download;

import android.location.Location;
import android.os.Bundle;

import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.IRequestable;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.search.ISearchable;
import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.data.download.DownloadTankerPump;
import travel.opas.client.data.search.SearchTankerPump;

public class DownloadListCanisterFragment extends CanisterFragment implements IRequestable, ISearchable, IPager {

    public static final String CANISTER_TAG_DOWNLOADS = DownloadListCanisterFragment.class.getName() + ".CANISTER_TAG_DOWNLOADS";

    private static final String LOG_TAG = DownloadListCanisterFragment.class.getSimpleName();
    private static final String EXTRA_CANISTER = DownloadListCanisterFragment.class.getName() + "#EXTRA_CANISTER";
    private static final String EXTRA_PUMP = DownloadListCanisterFragment.class.getName() + "#EXTRA_PUMP";

    private ListDataRootCanister mCanister;
    private DownloadTankerPump mPump;

    public static DownloadListCanisterFragment getInstance() {
        return new DownloadListCanisterFragment();
    }

    @Override
    protected void onAddCanister(Bundle savedInstanceState) {
        super.onAddCanister(savedInstanceState);
        // On first creation both saved bundles are null, so the canister and pump start fresh.
        // After recreation they are rebuilt from the bundles that onSaveInstanceState wrote under
        // the same keys.
        mCanister = new ListDataRootCanister(CANISTER_TAG_DOWNLOADS, "downloads_list_fragment_tag",
            savedInstanceState != null ? savedInstanceState.getBundle(EXTRA_CANISTER) : null, -1);
        mPump = new DownloadTankerPump(CANISTER_TAG_DOWNLOADS, LOG_TAG,
            savedInstanceState != null ? savedInstanceState.getBundle(EXTRA_PUMP) : null);
        mPump.setIncludePaths(SearchTankerPump.INCLUDE_PATHS_LIST_UI);
        mPump.setLimit(20);
        // The pump is configured and applied before the canister is added and asked to load, so
        // the first request already uses the list include paths and the limit of 20.
        mCanister.applyPump(mPump);
        addCanister(mCanister);
        mCanister.request(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both fields are assigned together in onAddCanister, so checking mCanister alone also
        // covers mPump; before that call there is nothing to save.
        if (mCanister != null){
            outState.putBundle(EXTRA_CANISTER, mCanister.toBundle());
            outState.putBundle(EXTRA_PUMP, mPump.toBundle());
        }
    }

    @Override
    public void request(Bundle extras) {
        mCanister.request(extras);
    }

    @Override
    public void setSearchLocation(Location location) {
        mPump.setSearchLocation(location);
    }

    @Override
    public int getPageMode() {
        return mCanister.getPageMode();
    }

    @Override
    public void setPageMode(int pageMode) {
        mCanister.setPageMode(pageMode);
    }

    @Override
    public boolean hasPreviousPage() {
        return mCanister.hasPreviousPage();
    }

    @Override
    public boolean hasNextPage() {
        return mCanister.hasNextPage();
    }

    @Override
    public void requestPreviousPage() {
        mCanister.requestPreviousPage();
    }

    @Override
    public void requestNextPage() {
        mCanister.requestNextPage();
    }

    @Override
    public void resetPaging() {
        mCanister.resetPaging();
    }

    @Override
    public int getFirstPageOffset() {
        return mCanister.getFirstPageOffset();
    }

    @Override
    public int getLimit() {
        // The page size comes from the pump (20, as set in onAddCanister), while page mode, first
        // offset and page availability come from the canister.
        return mPump.getLimit();
    }

    @Override
    public void setOffset(int offset) {
        mPump.setOffset(offset);
    }
}
