/*
 * Shows the stored history records in a grid, with text filtering through a toolbar search view
 * and deletion of selected records, or of all of them, after confirmation. The host activity must
 * implement IHistoryActivity and owns the canister; the fragment registers both the adapter and
 * its own listener with it from onActivityCreated until onDestroyView. Canister loading toggles
 * the progress display, and each update reapplies an active filter and rebuilds the options menu.
 * Adapter changes switch the empty view between the default view and a no-results text. A long
 * press starts an action mode for multi-selection, delete opens ClearHistoryDialog targeted at
 * this fragment, and onActivityResult does the removal through HistoryManager.
 */
package travel.opas.client.ui.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.history.ModelHistory;
import org.tellevik.framework.retry.AErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.record.HistoryManager;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.fragment.ProgressFragment;
import travel.opas.client.ui.base.widget.SearchMenuBuilder;
import travel.opas.client.util.Log;

/**
 * Fragment that holds info about saved history items.
 */
public class HistoryFragment extends ProgressFragment implements TextWatcher {
    public static final String FRAGMENT_TAG = HistoryFragment.class.getName() + ".FRAGMENT_TAG";

    private static final String LOG_TAG = HistoryFragment.class.getSimpleName();
    /**
     * Key for the adapter's own state bundle, written in onSaveInstanceState and handed back to
     * the adapter constructor in onCreateView.
     */
    private static final String EXTRA_ADAPTER = HistoryFragment.class.getSimpleName() + "#EXTRA_ADAPTER";

    /**
     * Activity has to implement this interface
     */
    private IHistoryActivity mHistoryInterface;
    /**
     * Created lazily in onCreateView, given to the adapter for its image views, then destroyed and
     * cleared in onDestroyView.
     */
    private AErrorStrategy mImageLoadErrorStrategy;
    private HistoryRecyclerAdapter mAdapter;
    private MenuItem mSearchMenuItem;
    /**
     * Non-null only while the multi-selection action mode is active; item clicks use it to decide
     * whether to toggle a selection.
     */
    private ActionMode mActionMode;
    private TextView mFilterEmptyView;
    private View mDefaultEmptyView;
    /**
     * These codes tell the two confirmation results apart in onActivityResult, since both requests
     * open the same dialog class.
     */
    private static int DELETE_CONFIRMATION_REQUEST_CODE = 1;
    private static int DELETE_ALL_CONFIRMATION_REQUEST_CODE = 2;

    /**
     * Runs on every adapter data change. It keeps the filter empty view only while the search view
     * is expanded with a non-empty query, and otherwise restores the default empty view.
     */
    private RecyclerView.AdapterDataObserver mHistoryDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // reapply filter if available
            if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
                final EditText et = (EditText) mSearchMenuItem.getActionView().findViewById(R.id.search_src_text);
                String query = et.getText().toString();
                if (!StringUtils.isEmpty(query)) {
                    setListFilterEmptyView(query);
                } else {
                    setListDefaultEmptyView();
                }
            } else {
                setListDefaultEmptyView();
            }
            // While the host reports loading, the progress state set by mCanisterListener wins, so
            // the empty flag is left alone; an empty list is shown as empty only after loading
            // ends.
            if (!mHistoryInterface.isHistoryLoading()) {
                setContentEmpty(mAdapter.getItemCount() == 0);
            }
        }
    };

    public static HistoryFragment getInstance() {
        return new HistoryFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement IHistoryActivity, because every canister listener goes through
        // it; any other host fails at once.
        if (context instanceof IHistoryActivity) {
            mHistoryInterface = (IHistoryActivity) context;
        } else {
            throw new RuntimeException("Parent context has to support IHistoryInterface interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        // An existing strategy is reused; it is cleared only in onDestroyView.
        if (mImageLoadErrorStrategy == null) {
            mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());
        }

        // Both empty views are inflated without attaching and stay hidden until setEmptyView hands
        // one of them to the progress base class.
        mDefaultEmptyView = inflater.inflate(R.layout.history_empty_view, container, false);
        mDefaultEmptyView.setVisibility(View.INVISIBLE);
        mDefaultEmptyView.findViewById(R.id.go_left_sign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow in the empty view just finishes the host activity.
                getActivity().finish();
            }
        });

        mFilterEmptyView = (TextView) inflater.inflate(R.layout.not_found_view, container, false);
        mFilterEmptyView.setVisibility(View.INVISIBLE);

        // With saved state the adapter gets its previous bundle back; on a fresh start it gets
        // null.
        mAdapter = new HistoryRecyclerAdapter(getActivity(), mImageLoadErrorStrategy, mListClickListener, savedInstanceState != null ? savedInstanceState.getBundle(EXTRA_ADAPTER) : null);
        // Registered here and unregistered in onDestroyView, matching the lifetime of the adapter
        // instance.
        mAdapter.registerAdapterDataObserver(mHistoryDataObserver);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setContentView(R.layout.fragment_recycler_view);
        // Content starts hidden without animation; mCanisterListener shows it once the canister
        // stops loading.
        setContentShownNoAnimation(false);

        //setup recycler adapter
        RecyclerView recyclerView = (RecyclerView) view.findViewById(android.R.id.list);

        // The column count comes from an integer resource, so the grid width can differ between
        // configurations.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getActivity().getResources().getInteger(R.integer.tours_museums_grid_num_columns), GridLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // Must follow onCreateView, because the adapter registered here is created there.
        addCanisterListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_history);
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed before the adapter is dropped, so the host canister keeps no
        // reference to the destroyed views.
        removeCanisterListeners();
        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }
        mDefaultEmptyView.findViewById(R.id.go_left_sign).setOnClickListener(null);
        mDefaultEmptyView = null;
        mFilterEmptyView = null;
        mAdapter.unregisterAdapterDataObserver(mHistoryDataObserver);
        mAdapter = null;
        // Cleared so that callbacks arriving later find no stale search item; the menu rebuild
        // sets it again.
        mSearchMenuItem = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mHistoryInterface = null;
    }

    private void addCanisterListeners() {
        mHistoryInterface.addCanisterListener(mAdapter);
        mHistoryInterface.addCanisterListener(mCanisterListener);
    }

    private void removeCanisterListeners() {
        mHistoryInterface.removeCanisterListener(mAdapter);
        mHistoryInterface.removeCanisterListener(mCanisterListener);
    }

    /**
     * Re-runs onCreateOptionsMenu, so search and delete-all appear or disappear with the item
     * count; getActivity is null once the fragment is detached.
     */
    private void invalidateOptionsMenu() {
        AppCompatActivity parent = (AppCompatActivity) getActivity();
        if (parent != null) {
            parent.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // if no history item don't show the search
        if (mAdapter != null && mAdapter.getItemCount() > 0) {

            mSearchMenuItem =
                    new SearchMenuBuilder()
                            .suggestionsAdapter(null)
                            .hint(getString(R.string.search_hint_history))
                            .maxWidth(getResources().getDimensionPixelSize(R.dimen.max_search_view_width))
                            .listener(mListener)
                            .build(inflater, menu);

            inflater.inflate(R.menu.delete_all, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete_all:
                Log.v(LOG_TAG, "onOptionsItemSelected() delete all items selected");
                // The delete-all item is inflated in the same branch as the search item, so
                // mSearchMenuItem is set whenever this case runs.
                mSearchMenuItem.collapseActionView();
                showDeleteAllRecordsConfirmationDialog(DELETE_ALL_CONFIRMATION_REQUEST_CODE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts from the default empty view; the observer and the search listener
        // switch to the filter view when needed.
        setListDefaultEmptyView();

        // Brings back the action mode when the adapter still holds a selection, for example one
        // restored from EXTRA_ADAPTER after recreation, and titles it with the selected count.
        if (!mAdapter.getSelectedPositions().isEmpty() && mActionMode == null) {
            mActionMode = getActivity().startActionMode(mActionCallback);
            mActionMode.setTitle(getResources().getString(R.string.selected_count, mAdapter.getSelectedPositions().size()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (mAdapter != null) {
            // The adapter's bundle is saved only while the view exists; mAdapter is null after
            // onDestroyView.
            savedInstanceState.putBundle(EXTRA_ADAPTER, mAdapter.toBundle());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // collapse search
        if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            mSearchMenuItem.collapseActionView();
            // remove filter
            mAdapter.filter(null);
        }
    }

    /**
     * Returns true when the back press was used to collapse an expanded search, and false so the
     * host can handle it otherwise.
     */
    public boolean onBackPressed() {
        if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            MenuItemCompat.collapseActionView(mSearchMenuItem);
            return true;
        }
        return false;
    }

    private ActionMode.Callback mActionCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needed no changes when the mode is
            // invalidated.
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.delete, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_delete) {
                Log.v(LOG_TAG, "onActionItemClicked() delete action item selected");
                deleteSelectedRecords();
            }
            // The mode stays open while the dialog is shown; onActivityResult finishes it.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, whether the user dismisses it or onActivityResult
            // finishes it, so the selection is always cleared with it.
            mActionMode = null;
            mAdapter.clearSelection();
        }
    };

    /**
     * In selection mode a click toggles that position and returns true to mark the click handled;
     * outside the mode it returns false.
     */
    private AListDataRootCanisterRecyclerAdapter.ItemClickListener mListClickListener = new AListDataRootCanisterRecyclerAdapter.ItemClickListener() {

        @Override
        public boolean onItemClick(int position) {
            if (mActionMode != null) {
                mAdapter.setPositionSelected(position, !mAdapter.isPositionSelected(position));
                final int count = mAdapter.getSelectedCount();
                // With two items selected the title shows a count of 2; unselecting the last one
                // finishes the mode, which clears the selection through onDestroyActionMode.
                if (count > 0) {
                    mActionMode.setTitle(getResources().getString(R.string.selected_count, count));
                    mActionMode.invalidate();
                } else {
                    mActionMode.finish();
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onItemLongClick(int position) {
            // if action mode is active don't allow long click
            if (mActionMode != null) {
                return true;
            }
            // Starts the mode, then reuses onItemClick to select the pressed item. If
            // startActionMode returns null, nothing is selected and false is returned.
            mActionMode = getActivity().startActionMode(mActionCallback);
            onItemClick(position);
            return mActionMode != null;
        }
    };

    private SimpleCanisterListener mCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onCanisterLoading(ICanister canister, boolean isLoading, Bundle extras) {
            super.onCanisterLoading(canister, isLoading, extras);

            // Loading hides the content. When loading ends the content fades in only if the
            // fragment is resumed and appears without animation otherwise.
            if (isLoading) {
                setContentShown(false);
            } else {
                if (HistoryFragment.this.isResumed()) {
                    setContentShown(true);
                } else {
                    setContentShownNoAnimation(true);
                }
            }
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
            super.onCanisterUpdated(canister, token, extras);

            ListDataRootCanister listCanister = (ListDataRootCanister) canister;

            // An error is logged and shown as a toast, but the filter and menu refresh below still
            // run.
            if (canister.hasError()) {
                MTGObjectExError error = listCanister.getError();
                Log.e(LOG_TAG, "Error occurred while retrieving downloads: " + error.toString());
                Toast.makeText(HistoryFragment.this.getActivity(), R.string.toast_internal_error, Toast.LENGTH_LONG).show();
            }

            // reapply filter if available
            if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
                final EditText et = (EditText) mSearchMenuItem.getActionView().findViewById(R.id.search_src_text);
                String query = et.getText().toString();
                if (!StringUtils.isEmpty(query)) {
                    setListFilterEmptyView(query);
                    mAdapter.filter(query);
                } else {
                    setListDefaultEmptyView();
                }
            } else {
                setListDefaultEmptyView();
            }

            // The item count may have crossed zero, so the menu is rebuilt to show or hide search
            // and delete-all.
            invalidateOptionsMenu();
        }
    };

    private SearchMenuBuilder.ISearchViewListener mListener = new SearchMenuBuilder.ISearchViewListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submit only clears focus, because filtering already happens on every text change.
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
            searchView.clearFocus();
            return true;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing "ab" sets the no-results text for "ab" and filters by it; an empty text
            // restores the default view and passes the empty string to filter.
            if (newText.length() > 0) {
                setListFilterEmptyView(newText);
            } else {
                setListDefaultEmptyView();
            }
            mAdapter.filter(newText);
            return true;
        }

        @Override
        public boolean onFocusChange(View view, boolean queryTextFocused) {
            return true;
        }
    };

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Same switching as onQueryTextChange for an EditText that uses this fragment as its
        // watcher; a null sequence is treated as empty.
        if (s != null && s.length() > 0) {
            setListFilterEmptyView(s.toString());
        } else {
            setListDefaultEmptyView();
        }
        mAdapter.filter(s);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final FragmentActivity activity = getActivity();
        // Results are acted on only while the fragment is attached, because HistoryManager needs
        // the activity.
        if (activity != null) {
            if (requestCode == DELETE_CONFIRMATION_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    // Each selected adapter position is turned into its record URI through
                    // ModelHistory; selected positions {0, 3} give a two-element array.
                    Set<Integer> positions = mAdapter.getSelectedPositions();
                    String[] urisToDelete = new String[positions.size()];
                    ModelHistory model = Models.mInstance.getModel(ModelHistory.class);
                    int i = 0;
                    for (Integer position : positions) {
                        urisToDelete[i] = model.getUri(mAdapter.getItemAs(JsonElement.class, position));
                        i++;
                    }
                    // With no selection, no removal is requested.
                    if (positions.size() > 0) {
                        //remove
                        HistoryManager.getInstance(getActivity()).removeRecords(activity, urisToDelete);
                    }
                }
            } else if (requestCode == DELETE_ALL_CONFIRMATION_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    //remove
                    HistoryManager.getInstance(getActivity()).removeAllRecords(activity);
                }
            }
        }

        // The action mode is finished whatever the request code or result, so the selection ends
        // even when the dialog was cancelled.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    protected void deleteSelectedRecords() {
        Log.v(LOG_TAG, "deleteSelectedRecords() called");
        // The selected count is passed on so the dialog can show the matching plural message.
        int items_count = mAdapter.getSelectedCount();
        showConfirmationDialog(DELETE_CONFIRMATION_REQUEST_CODE, items_count);
    }

    protected boolean showDeleteAllRecordsConfirmationDialog(int requestCode) {
        Log.v(LOG_TAG, "showDeleteAllRecordsConfirmationDialog() called");
        // -1 means all items
        showConfirmationDialog(requestCode, -1);
        return true;
    }

    private void showConfirmationDialog(int code, int items_count) {
        ClearHistoryDialog dialog = ClearHistoryDialog.newInstance(items_count);
        // The target fragment and code make the dialog's result arrive in onActivityResult with
        // that request code.
        dialog.setTargetFragment(HistoryFragment.this, code);
        dialog.show(getFragmentManager(), "CLEAR_HISTORY_DIALOG");
    }

    private void setListDefaultEmptyView() {
        setEmptyView(mDefaultEmptyView);
    }

    private void setListFilterEmptyView(String query) {
        // The query is put into the no_result_found format string, so the empty view names what
        // found nothing.
        mFilterEmptyView.setText(String.format(getActivity().getString(R.string.no_result_found), query));
        setEmptyView(mFilterEmptyView);
    }

}
