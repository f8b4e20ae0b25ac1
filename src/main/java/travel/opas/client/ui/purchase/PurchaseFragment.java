/*
 * Shows the user's purchases in a grid and lets them start a purchase sync. The hosting activity
 * must implement IPurchaseActivity and supplies the canister events. These reach both the adapter,
 * which fills the list, and a listener here that toggles the progress view and clears the sync
 * spinner. An adapter observer switches to the empty view, which carries its own sync button, when
 * the list has no items and no load is running. Sync, from the menu or the empty view, sends a
 * sync intent and shows a progress bar in the action bar until the next canister update.
 */
package travel.opas.client.ui.purchase;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.retry.AErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.purchase.sync.SyncPurchaseServiceKt;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.fragment.ProgressFragment;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class PurchaseFragment extends ProgressFragment {

    private static final String LOG_TAG = PurchaseFragment.class.getSimpleName();

    public static final String FRAGMENT_TAG = PurchaseFragment.class.getName() + ".FRAGMENT_TAG";

    private PurchaseListRecyclerAdapter mAdapter;
    private View mEmptyView;
    private RecyclerView mListView;
    private Menu mOptionsMenu;
    private AErrorStrategy mImageLoadErrorStrategy;
    private IPurchaseActivity mPurchaseInterface;

    public static PurchaseFragment getInstance() {
        return new PurchaseFragment();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Failing fast here lets later calls through mPurchaseInterface assume a non-null host
        // until onDetach clears it.
        if (activity instanceof IPurchaseActivity) {
            mPurchaseInterface = (IPurchaseActivity) activity;
        } else {
            throw new RuntimeException("Parent context has to support IPurchaseActivity " +
                    "interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View superView = super.onCreateView(inflater, container, savedInstanceState);
        // Reuses an existing strategy; onDestroyView destroys and clears it, so a recreated view
        // normally gets a fresh one.
        if (mImageLoadErrorStrategy == null) {
            mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());
        }

        // Inflated without a parent; it is attached later through setEmptyView in onViewCreated.
        mEmptyView = inflater.inflate(R.layout.purchase_empty_view, null);
        mEmptyView.findViewById(R.id.sync_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSync();
            }
        });

        mAdapter = new PurchaseListRecyclerAdapter(getActivity(), mImageLoadErrorStrategy);
        // Registered here and unregistered in onDestroyView, tying the observer to this adapter
        // instance's lifetime.
        mAdapter.registerAdapterDataObserver(mPurchasesDataObserver);

        return superView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setContentView(R.layout.fragment_recycler_view);

        mListView = (RecyclerView) view.findViewById(android.R.id.list);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        mListView.setLayoutManager(new GridLayoutManager(getActivity(), getActivity().getResources().getInteger(R.integer.tours_museums_grid_num_columns), GridLayoutManager.VERTICAL, false));
        mListView.setAdapter(mAdapter);

        setEmptyView(mEmptyView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Runs after onCreateView, so mAdapter already exists when it is registered as a canister
        // listener.
        addCanisterListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_purchases);
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed first because removeCanisterListeners passes mAdapter, which is
        // nulled just below.
        removeCanisterListeners();
        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }
        mAdapter.unregisterAdapterDataObserver(mPurchasesDataObserver);
        mAdapter = null;
        mOptionsMenu = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mPurchaseInterface = null;
    }

    /**
     * Both the adapter and this fragment's listener receive the host's canister events;
     * removeCanisterListeners must undo exactly these two registrations.
     */
    private void addCanisterListeners() {
        mPurchaseInterface.addCanisterListener(mAdapter);
        mPurchaseInterface.addCanisterListener(mCanisterListener);
    }

    private void removeCanisterListeners() {
        mPurchaseInterface.removeCanisterListener(mAdapter);
        mPurchaseInterface.removeCanisterListener(mCanisterListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mOptionsMenu = menu;
        inflater.inflate(R.menu.sync_purchases, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sync:
                onSync();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sync uses the languages stored in preferences; the spinner set here is cleared when the
     * canister next reports an update.
     */
    private void onSync() {
        String[] languages = PreferencesHelper.getInstance(getActivity()).getLanguages();
        SyncPurchaseServiceKt.sendSyncIntent(getActivity(), languages);
        setSyncActionButtonState(true);
    }

    private void setSyncActionButtonState(boolean inProgress) {
        // Before onCreateOptionsMenu runs or after onDestroyView there is no menu, so the state
        // change is silently skipped.
        if (mOptionsMenu == null)
            return;
        MenuItem syncAction = mOptionsMenu.findItem(R.id.action_sync);
        if (syncAction != null) {
            if (inProgress) {
                // add progress bar to action bar
                syncAction.setActionView(R.layout.actionbar_indeterminate_progress);
            } else {
                // remove progress bar from action bar
                syncAction.setActionView(null);
            }
        }
    }

    private RecyclerView.AdapterDataObserver mPurchasesDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // While the host reports a load in progress the empty state is left untouched, so a
            // list that is empty mid-load does not show the empty view.
            if (!mPurchaseInterface.isPurchaseLoading()) {
                setContentEmpty(mAdapter.getItemCount() == 0);
            }
        }
    };

    private SimpleCanisterListener mCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onCanisterLoading(ICanister canister, boolean isLoading, Bundle bundle) {
            super.onCanisterLoading(canister, isLoading, bundle);
            // Loading hides the content behind the progress view; when it ends, the content is
            // shown with animation only if the fragment is resumed.
            if (isLoading) {
                setContentShown(false);
            } else if (isResumed()) {
                setContentShown(true);
            } else {
                setContentShownNoAnimation(true);
            }
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long updateId, Bundle bundle) {
            super.onCanisterUpdated(canister, updateId, bundle);
            // The cast assumes every canister the host reports is a list data root canister.
            ListDataRootCanister listCanister = (ListDataRootCanister) canister;
            // Errors only produce a log entry and a toast; the sync spinner is cleared in either
            // case.
            if (canister.hasError()) {
                Log.e(LOG_TAG, "Error occurred while retrieving downloads: " + listCanister.getError().toString());
                Toast.makeText(getActivity(), R.string.toast_internal_error, Toast.LENGTH_LONG).show();
            }
            setSyncActionButtonState(false);
        }
    };
}
