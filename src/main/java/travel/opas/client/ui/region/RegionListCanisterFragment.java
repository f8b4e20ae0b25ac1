/*
 * Hosts a RegionListDataRootCanister that loads either cities or countries. The type is fixed by
 * getInstance through the arguments and read in onAddCanister, and mCanister stays null until that
 * call. Most request, paging and invalidation methods pass straight through to the canister, but
 * request first applies the language list from PreferencesHelper as a filter. For country lists, a
 * LanguagesPreferenceCanister is also added, and its updates cause an invalidate followed by a
 * request. Both canisters are saved in onSaveInstanceState and rebuilt from that bundle when the
 * fragment is recreated.
 */
package travel.opas.client.ui.region;

import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.List;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.IPageable;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.IRequestable;
import org.tellevik.framework.data.Invalidatable;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.region.RegionListDataRootCanister;
import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.data.preference.LanguagesPreferenceCanister;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class RegionListCanisterFragment extends CanisterFragment implements IRequestable, IPageable, IPager, Invalidatable {

    public static final String LOG_TAG = RegionListCanisterFragment.class.getSimpleName();

    private static final int REGION_CITY = 0;
    private static final int REGION_COUNTRY = 1;

    /**
     * The bundle keys below name the argument and the saved states of the two canisters.
     */
    private static final String EXTRA_ARGS_REGION_TYPE =
            "travel.opas.client.data.region.search.RegionListCanisterFragment.EXTRA_ARGS_REGION_TYPE";
    private static final String EXTRA_CANISTER =
            "travel.opas.client.data.region.search.RegionListCanisterFragment.EXTRA_CANISTER";
    private static final String EXTRA_LANGUAGE_CANISTER =
            "travel.opas.client.data.region.search.RegionListCanisterFragment.EXTRA_LANGUAGE_CANISTER";

    private RegionListDataRootCanister mCanister;
    private LanguagesPreferenceCanister mLanguagePrefCanister;

    /**
     * Accepts only REGION_CITY (0) or REGION_COUNTRY (1); any other value throws before a fragment
     * is created.
     */
    public static RegionListCanisterFragment getInstance(int regionType) {

        if (regionType != REGION_COUNTRY && regionType != REGION_CITY) {
            throw new IllegalArgumentException("regionType has illegal value");
        }

        RegionListCanisterFragment fragment = new RegionListCanisterFragment();
        Bundle args = new Bundle();
        // region type
        args.putInt(EXTRA_ARGS_REGION_TYPE, regionType);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onAddCanister(Bundle instanceState) {

        Bundle args = getArguments();

        if (args == null) {
            throw new RuntimeException("Arguments not found");
        }

        // A missing value reads as -1 and is rejected. Any non-negative value passes this check,
        // and any value other than REGION_COUNTRY yields a city list.
        int regionType = args.getInt(EXTRA_ARGS_REGION_TYPE, -1);

        if (regionType < 0) {
            throw new IllegalArgumentException("regionType has illegal value");
        }

        // On recreation, the canister is rebuilt from its saved bundle rather than starting empty.
        Bundle searchCanisterBundle = instanceState != null ? instanceState.getBundle(EXTRA_CANISTER) : null;
        // True builds a country list, false a city list.
        mCanister = new RegionListDataRootCanister("CANISTER_TAG_REGION_LIST", LOG_TAG, searchCanisterBundle, regionType == REGION_COUNTRY, -1);

        mCanister.setTankerDomainsMask(1);

        addCanister(mCanister);

        // if countries
        if (regionType == REGION_COUNTRY) {
            // add languages canister
            mLanguagePrefCanister = new LanguagesPreferenceCanister("CANISTER_TAG_LANGUAGE_PREF", LOG_TAG,
                    instanceState != null ? instanceState.getBundle(EXTRA_LANGUAGE_CANISTER) : null);
            addCanister(mLanguagePrefCanister);
            // Country lists reload when the language preference changes. This happens only once
            // region data exists and the preference loaded without error. It invalidates before
            // requesting so the reload starts from a clean list.
            addCanisterListener(mLanguagePrefCanister, new SimpleCanisterListener(true) {
                @Override
                public void onCanisterUpdated(ICanister canister, long token, Bundle data) {
                    super.onCanisterUpdated(canister, token, data);

                    if (mCanister.getData() != null && mLanguagePrefCanister.getError() == null) {
                        RegionListCanisterFragment.this.invalidate(null);
                        RegionListCanisterFragment.this.request(null);
                    }
                }
            });
        }
    }

    /**
     * The null checks cover a save before onAddCanister has run, and city lists, which have no
     * language canister.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCanister != null) {
            outState.putBundle(EXTRA_CANISTER, mCanister.toBundle());
        }

        if (mLanguagePrefCanister != null) {
            outState.putBundle(EXTRA_LANGUAGE_CANISTER, mLanguagePrefCanister.toBundle());
        }
    }

    @Override
    public void request(Bundle link) {

        // With no attached activity, the preferences cannot be read, so the call only logs and no
        // request is made.
        FragmentActivity activity = getActivity();

        if (activity != null) {
            // preferred languages
            List<String> selectedLanguages = Arrays.asList(PreferencesHelper.getInstance(activity).getLanguages());

            // An empty language list also ends in a log with no request.
            if (selectedLanguages != null && !selectedLanguages.isEmpty()) {
                // Any running request is cancelled before the filter changes, so the new request
                // starts with no earlier one in progress.
                mCanister.cancelRequest();

                mCanister.getFilter().setLanguageFilter(selectedLanguages);
                mCanister.request(link);
            } else {
                Log.e(LOG_TAG, "Server request failed, there is no any language in the settings");
            }
        } else {
            Log.e(LOG_TAG, "Server request failed since the activity is not attached");
        }
    }

    @Override
    public void cancelRequest() {
        mCanister.cancelRequest();
    }

    @Override
    public boolean isRequestInProgress() {
        return mCanister.isRequestInProgress();
    }

    /**
     * This and the paging methods below pass through to the canister unchanged, so they must not
     * run before onAddCanister.
     */
    @Override
    public int getLimit() {
        return mCanister.getLimit();
    }

    @Override
    public void setOffset(int offset) {
        mCanister.setOffset(offset);
    }

    @Override
    public int getFirstPageOffset() {
        return mCanister.getFirstPageOffset();
    }

    @Override
    public void invalidate(Bundle link) {
        mCanister.invalidate(link);
    }

    /**
     * The country id is stored as a string in the second slot of the region filter pair.
     */
    public void setRegion(String region, int countryId) {
        mCanister.getFilter().setRegionFilter(new Pair<String, String>(region, String.valueOf(countryId)));
    }

    /**
     * Returns only the region name from the filter pair, or null when no region filter is set.
     */
    public String getRegion() {
        String reg = null;

        Pair<String, String> region = mCanister.getFilter().getRegionFilterValue();
        if (region != null) {
            reg = region.first;
        }

        return reg;
    }

    @Override
    public void resetPaging() {
        mCanister.resetPaging();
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
}
