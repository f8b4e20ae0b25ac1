/*
 * Hosts a region search canister and the pump that feeds it, built from four boolean search
 * options passed as fragment arguments. On creation, the canister and pump are rebuilt from any
 * state they saved. The pump is then applied to the canister, and the canister is registered with
 * the base fragment. On save, both write their bundles back. Requests, cancellations and new
 * queries go to the pump only while it is not destroyed, while invalidation goes straight to the
 * canister.
 */
package travel.opas.client.ui.region;

import android.os.Bundle;

import org.tellevik.framework.data.IRequestable;
import org.tellevik.framework.data.Invalidatable;
import org.tellevik.framework.data.region.search.RegionSearchCanister;
import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.data.region.search.RegionSearchPump;

public class RegionSearchCanisterFragment extends CanisterFragment implements IRequestable, Invalidatable{
    public static final String LOG_TAG = RegionSearchCanisterFragment.class.getSimpleName();
    private static final String EXTRA_ARGS_PREFIX = "travel.opas.client.data.region.search.RegionSearchCanisterFragment.";
    private static final String EXTRA_ARGS_USE_RECENT = EXTRA_ARGS_PREFIX+"EXTRA_ARGS_USE_RECENT";
    private static final String EXTRA_ARGS_USE_SERVER = EXTRA_ARGS_PREFIX+"EXTRA_ARGS_USE_SERVER";
    private static final String EXTRA_ARGS_USE_GEOCODING = EXTRA_ARGS_PREFIX+"EXTRA_ARGS_USE_GEOCODING";
    private static final String EXTRA_ARGS_AUTO_UPDATE = EXTRA_ARGS_PREFIX+"EXTRA_ARGS_AUTO_UPDATE";
    private static final String EXTRA_CANISTER = EXTRA_ARGS_PREFIX +"EXTRA_CANISTER";
    private static final String EXTRA_PUMP = EXTRA_ARGS_PREFIX +"EXTRA_PUMP";
    private RegionSearchCanister mCanister;
    private RegionSearchPump mPump;


    /**
     * The flags live in the argument bundle rather than in fields, so they survive the system
     * recreating the fragment; onAddCanister reads them back from there.
     */
    public static RegionSearchCanisterFragment getInstance(boolean useRecent, boolean useServer, boolean useGeocoding, boolean autoUpdate) {
      Bundle args = new Bundle();
      args.putBoolean(EXTRA_ARGS_USE_RECENT, useRecent);
      args.putBoolean(EXTRA_ARGS_USE_SERVER, useServer);
      args.putBoolean(EXTRA_ARGS_USE_GEOCODING, useGeocoding);
      args.putBoolean(EXTRA_ARGS_AUTO_UPDATE, autoUpdate);
      RegionSearchCanisterFragment fragment = new RegionSearchCanisterFragment();
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    protected void onAddCanister(Bundle savedInstanceState){
        Bundle args = getArguments();
        // Instances must come from getInstance; a fragment created any other way has no arguments
        // and fails here.
        if ( args == null ) {
            throw new RuntimeException("Arguments not found");
        }
        boolean useRecent = args.getBoolean(EXTRA_ARGS_USE_RECENT);
        boolean useServer = args.getBoolean(EXTRA_ARGS_USE_SERVER);
        boolean useGeocoding = args.getBoolean(EXTRA_ARGS_USE_GEOCODING);
        boolean autoUpdate = args.getBoolean(EXTRA_ARGS_AUTO_UPDATE);
        Bundle bundle_canister = null;
        Bundle bundle_pump = null;
        // On a first start there is no saved state, so both bundles stay null and the canister and
        // pump are constructed without restored state.
        if ( savedInstanceState != null ) {
            bundle_canister = savedInstanceState.getBundle(EXTRA_CANISTER);
            bundle_pump = savedInstanceState.getBundle(EXTRA_PUMP);
        }
        mCanister = new RegionSearchCanister("CANISTER_TAG_REGION_SEARCH", LOG_TAG, bundle_canister);
        mPump = new RegionSearchPump(this, "CANISTER_TAG_REGION_SEARCH", LOG_TAG, bundle_pump, useRecent, useServer, useGeocoding, autoUpdate);
        // The pump is applied before the canister is added, so the canister is already wired to
        // its data source when it is registered.
        mCanister.applyPump(mPump);
        addCanister(mCanister);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mCanister and mPump are assigned together in onAddCanister, so a non-null canister means
        // both exist; before that point nothing is saved.
        if ( mCanister != null ) {
            outState.putBundle(EXTRA_CANISTER, mCanister.toBundle());
            outState.putBundle(EXTRA_PUMP, mPump.toBundle());
        }
    }

    @Override
    public void request(Bundle args) {
        if ( !mPump.isDestroyed()){
            mPump.request(args);
        }
    }

    @Override
    public void cancelRequest() {
        if ( !mPump.isDestroyed()){
            mPump.cancelRequest();
        }
    }

     public void setQuery(String query) {
        if ( !mPump.isDestroyed()){
            // The canister is invalidated first, so the invalidation precedes whatever the pump
            // does with the new query.
            mCanister.invalidate(null);
            mPump.setQuery(query);
        }
    }

    @Override
    public void invalidate(Bundle invalidationArgs) {
        mCanister.invalidate(invalidationArgs);
    }
}
