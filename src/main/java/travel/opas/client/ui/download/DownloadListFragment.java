/*
 * Shows the user's downloaded content in a grid whose recycler adapter is fed by a canister from
 * the host activity, which must implement IDownloadActivity. The adapter and a canister listener
 * are registered with the host in onActivityCreated and removed in onDestroyView. Canister
 * callbacks switch between progress and content, pick the empty view, reapply the search filter
 * and rebuild the options menu. Long-press starts an action mode for multi-selection, and deleting
 * the selection or everything goes through a confirmation dialog whose result comes back through
 * onActivityResult with request code 1. A plain tap opens a quest, tour or museum screen depending
 * on the item's object type.
 */
package travel.opas.client.ui.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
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

import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.AErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.download.service.DownloadService;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.OutdoorQuestActivity;
import travel.opas.client.ui.OutdoorTourActivity;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.fragment.ProgressFragment;
import travel.opas.client.ui.base.widget.SearchMenuBuilder;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.util.Log;

public class DownloadListFragment extends ProgressFragment {
    /**
     * Key for the adapter's own state bundle: it is written in onSaveInstanceState and handed back
     * to the adapter constructor in onCreateView, which is how the selection survives recreation.
     */
    private static final String EXTRA_ADAPTER = DownloadListFragment.class.getSimpleName() + "#EXTRA_ADAPTER";
    private static final String LOG_TAG = DownloadListFragment.class.getSimpleName();

    public static final String FRAGMENT_TAG = DownloadListFragment.class.getName() + ".FRAGMENT_TAG";

    private RecyclerView mListView;
    private View mDefaultEmptyView;
    private TextView mFilterEmptyView;
    private MenuItem mSearchMenuItem;
    private AErrorStrategy mImageLoadErrorStrategy;
    private IDownloadActivity mDownloadInterface;

    private ActionMode mActionMode;
    private DownloadListRecyclerAdapter mAdapter;

    /**
     * Runs on every adapter data-set change. The empty view is chosen first; the empty state is
     * only updated while the host is not loading, so an empty list is not reported mid-load.
     */
    private RecyclerView.AdapterDataObserver mDownloadsDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            // pick the empty view matching the current search query
            if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
                // The query is not stored by the fragment, so it is read back from the
                // SearchView's internal text field.
                EditText searchEditText = mSearchMenuItem.getActionView().findViewById(androidx.appcompat.R.id.search_src_text);

                String searchQuery = searchEditText.getText().toString();
                if (!StringUtils.isEmpty(searchQuery)) {
                    setListFilterEmptyView(searchQuery);
                } else {
                    setListDefaultEmptyView();
                }
            } else {
                setListDefaultEmptyView();
            }

            // mDownloadInterface is null after onDetach, so a late notification skips the
            // empty-state update.
            if (mDownloadInterface != null && !mDownloadInterface.isDownloadLoading()) {
                setContentEmpty(mAdapter.getItemCount() == 0);
            }
        }
    };

    public static DownloadListFragment getInstance() {
        return new DownloadListFragment();
    }

    // region LifeCycle
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The host must implement IDownloadActivity; it supplies the canister pager and listener
        // registration used below, so any other host fails here at attach time.
        if (activity instanceof IDownloadActivity) {
            mDownloadInterface = (IDownloadActivity) activity;
        } else {
            throw new RuntimeException("Parent context has to support IDownloadActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentContent = super.onCreateView(inflater, container, savedInstanceState);

        // onDestroyView destroys and clears the strategy, so in practice each new view hierarchy
        // gets a fresh one.
        if (mImageLoadErrorStrategy == null) {
            mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());
        }

        // A new adapter is built per view, before onViewCreated attaches it to the list. On first
        // creation savedInstanceState is null and the adapter starts with no restored state.
        mAdapter = new DownloadListRecyclerAdapter(getActivity(), mDownloadInterface.getCanisterPager(), mImageLoadErrorStrategy, mListClickListener, savedInstanceState != null ? savedInstanceState.getBundle(EXTRA_ADAPTER) : null);

        // Both empty views are inflated without a parent and start hidden; they only appear once
        // passed to setEmptyView.
        mDefaultEmptyView = inflater.inflate(R.layout.downloads_empty_view, null);
        mDefaultEmptyView.setVisibility(View.INVISIBLE);
        mDefaultEmptyView.findViewById(R.id.empty_view_back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        mFilterEmptyView = (TextView) inflater.inflate(R.layout.not_found_view, null);
        mFilterEmptyView.setVisibility(View.INVISIBLE);

        // Paired with the unregister call in onDestroyView; since the adapter is recreated with
        // each view, skipping either side would leave the observer on a stale adapter.
        mAdapter.registerAdapterDataObserver(mDownloadsDataObserver);
        return parentContent;
    }

    @Override
    public void onStart() {
        super.onStart();
        StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_downloads);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The recycler layout is installed as the progress fragment's content before the list is
        // looked up by android.R.id.list.
        setContentView(R.layout.fragment_recycler_view);

        mListView = view.findViewById(android.R.id.list);
        // The column count comes from an integer resource, so it can differ between
        // configurations.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), getActivity().getResources().getInteger(R.integer.tours_museums_grid_num_columns), RecyclerView.VERTICAL, false);
        mListView.setLayoutManager(layoutManager);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Relies on onCreateView having already created mAdapter, since the adapter itself is
        // registered as a canister listener.
        addCanisterListeners();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAdapter != null) {
            outState.putBundle(EXTRA_ADAPTER, mAdapter.toBundle());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setListDefaultEmptyView();
        // After recreation the adapter may already hold a restored selection; the action mode is
        // restarted with its count in the title, e.g. three restored URIs give a title formatted
        // with 3.
        if (!mAdapter.getSelectedUris().isEmpty() && mActionMode == null) {

            mActionMode = getActivity().startActionMode(mActionModeCallback);
            mActionMode.setTitle(getResources().getString(R.string.selected_count, mAdapter.getSelectedUris().size()));
        }
    }

    @Override
    public void onPause() {
        Log.v(LOG_TAG, "onPause called");
        super.onPause();

        // Leaving the screen collapses an expanded search and clears the filter, so the list comes
        // back unfiltered.
        if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            mSearchMenuItem.collapseActionView();
            setListDefaultEmptyView();
            mAdapter.filter(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Listeners are detached before the adapter reference is dropped below, so the host never
        // calls into a discarded adapter.
        removeCanisterListeners();
        mListView.setAdapter(null);
        mListView = null;

        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }

        mDefaultEmptyView.findViewById(R.id.empty_view_back_button).setOnClickListener(null);
        mDefaultEmptyView = null;
        mFilterEmptyView = null;

        mAdapter.unregisterAdapterDataObserver(mDownloadsDataObserver);
        mAdapter = null;

        mSearchMenuItem = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDownloadInterface = null;
    }

    // endregion

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.v(LOG_TAG, "onCreateOptionsMenu() called");
        // Search and delete-all are only offered when the list has items; onCanisterUpdated
        // invalidates the menu so this is re-evaluated whenever the data changes.
        if (mAdapter != null && mAdapter.getItemCount() > 0) {
            mSearchMenuItem = new SearchMenuBuilder().suggestionsAdapter(null).hint(getString(R.string.search_hint_downloads)).maxWidth(getResources().getDimensionPixelSize(R.dimen.max_search_view_width)).listener(mListener).build(inflater, menu);
            inflater.inflate(R.menu.delete_all, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete_all) {
            // Safe without a null check: menu_delete_all is inflated only together with the search
            // item.
            mSearchMenuItem.collapseActionView();
            // A null list makes the dialog receive -1, the all-downloads case.
            showDeleteConfirmationDialog(null);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Filtering happens on every text change, so submitting only drops focus from the search view.
     */
    private SearchMenuBuilder.ISearchViewListener mListener = new SearchMenuBuilder.ISearchViewListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            ((SearchView) MenuItemCompat.getActionView(mSearchMenuItem)).clearFocus();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // An empty query restores the default empty view, and the adapter is still filtered
            // with the empty string.
            if (newText.length() > 0) {
                setListFilterEmptyView(newText);
            } else {
                setListDefaultEmptyView();
            }

            mAdapter.filter(newText);
            return true;
        }

        @Override
        public boolean onFocusChange(View v, boolean hasFocus) {
            return true;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            return false;
        }
    };

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the action menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    deleteSelectedItems();
                    return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            mAdapter.clearSelection();
        }
    };

    private void deleteSelectedItems() {
        List<String> uris = mAdapter.getSelectedUris();
        showDeleteConfirmationDialog(uris);
    }

    private void showDeleteConfirmationDialog(List<String> uris) {
        // The dialog receives the number of selected items, or -1 when deleting everything.
        DeleteDownloadsDialog deleteConfirmationDialog = DeleteDownloadsDialog.newInstance(uris != null ? uris.size() : -1);
        // Request code 1 is the value onActivityResult checks for the confirmation result.
        deleteConfirmationDialog.setTargetFragment(DownloadListFragment.this, 1);
        deleteConfirmationDialog.show(getFragmentManager(), "DELETE_DOWNLOADS_DIALOG");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The selection is read again from the adapter rather than from the list shown in the
        // dialog. With nothing selected, as after delete-all from the menu, every download is
        // removed; otherwise only the selected URIs are.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            showProgress();
            String[] selectedUris = mAdapter.getSelectedUrisAsStrings();
            if (selectedUris == null || selectedUris.length == 0) {
                DownloadService.deleteAll(getActivity());
            } else {
                DownloadService.delete(getActivity(), selectedUris);
            }
        }

        // The action mode ends whether or not the deletion was confirmed, which also clears the
        // selection.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Returns true when back only collapsed an expanded search, false when the caller should
     * handle it.
     */
    public boolean onBackPressed() {
        if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            MenuItemCompat.collapseActionView(mSearchMenuItem);
            return true;
        }
        return false;
    }

    private void showProgress() {
        DeleteProgressDialogFragment.getInstance().show(getActivity().getSupportFragmentManager(), DeleteProgressDialogFragment.FRAGMENT_TAG);
    }

    private AListDataRootCanisterRecyclerAdapter.ItemClickListener mListClickListener = new AListDataRootCanisterRecyclerAdapter.ItemClickListener() {

        @Override
        public boolean onItemClick(int position) {
            // In selection mode a tap toggles the item. With two selected, tapping one leaves one
            // and refreshes the title; tapping the last leaves zero and finishes the mode.
            if (mActionMode != null) {

                boolean newValue = !mAdapter.isPositionSelected(position);
                mAdapter.setPositionSelected(position, newValue);

                int selectedCount = mAdapter.getSelectedCount();
                if (selectedCount > 0) {
                    mActionMode.setTitle(getResources().getString(R.string.selected_count, selectedCount));
                    mActionMode.invalidate();
                } else {
                    mActionMode.finish();
                }
                return true;
            }

            final FragmentActivity parent = getActivity();
            if (parent != null) {
                // Positions without content are ignored. The pair's first element supplies uuid,
                // type and playback type; the second supplies language and content URI.
                Pair<JsonObject, JsonObject> content = mAdapter.findContent(position);
                if (content != null) {
                    Model1_2 model = Models.ensureModel(mAdapter.getDataModel(), Model1_2.class);
                    String uuid = model.getMTGObjectUuid(content.first);
                    String language = model.getContentLanguage(content.second);
                    String objectType = model.getMTGObjectType(content.first);
                    String objectPlaybackType = model.getMTGObjectPlaybackType(content.first);
                    Intent intent;
                    // A tour with playback type quest opens the quest screen and any other tour
                    // opens the tour screen, both by content URI; every other object type opens
                    // the museum screen by uuid and language.
                    if (objectType.equals("tour")) {
                        if ("quest".equals(objectPlaybackType)) {
                            intent = OutdoorQuestActivity.getLaunchIntent(parent, model.getContentUri(content.second));
                            startActivity(intent);
                        } else {
                            intent = OutdoorTourActivity.getLaunchIntent(parent, model.getContentUri(content.second));
                            startActivity(intent);
                        }
                    } else {
                        intent = MuseumActivity.getLaunchIntent(parent, uuid, language, true);
                        startActivity(intent);
                    }
                }
            } else {
                Log.e(LOG_TAG, "Activity not attached");
            }
            return true;
        }

        @Override
        public boolean onItemLongClick(int position) {
            // A long press during selection mode is consumed without toggling anything.
            if (mActionMode != null) {
                return true;
            }

            // Once the mode exists, onItemClick takes its selection branch and selects the pressed
            // item. The return value reports whether the mode actually started.
            mActionMode = getActivity().startActionMode(mActionModeCallback);
            onItemClick(position);

            return mActionMode != null;
        }
    };

    // region Canister
    private void addCanisterListeners() {
        mDownloadInterface.addCanisterListener(mAdapter);
        mDownloadInterface.addCanisterListener(mCanisterListener);
    }

    private void removeCanisterListeners() {
        mDownloadInterface.removeCanisterListener(mAdapter);
        mDownloadInterface.removeCanisterListener(mCanisterListener);
    }

    private SimpleCanisterListener mCanisterListener = new SimpleCanisterListener(false) {

        @Override
        public void onCanisterLoading(ICanister canister, boolean loading, Bundle bundle) {
            super.onCanisterLoading(canister, loading, bundle);
            // While loading the content is hidden in favour of progress; afterwards it animates in
            // only when the fragment is resumed, otherwise it appears at once.
            if (loading) {
                setContentShown(false);
            } else {
                if (isResumed()) {
                    setContentShown(true);
                } else {
                    setContentShownNoAnimation(true);
                }
            }
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle bundle) {
            super.onCanisterUpdated(canister, token, bundle);
            ListDataRootCanister listCanister = (ListDataRootCanister) canister;
            // An error is logged and toasted, but the empty view and menu are still updated below.
            if (canister.hasError()) {
                String error = listCanister.getError().toString();
                Log.e(LOG_TAG, "Error occurred while retrieving downloads: " + error);
                Toast.makeText(getActivity(), R.string.toast_internal_error, Toast.LENGTH_LONG).show();
            }

            // pick the empty view and reapply the filter for the current search query
            if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
                EditText searchEditText = mSearchMenuItem.getActionView().findViewById(androidx.appcompat.R.id.search_src_text);
                String searchQuery = searchEditText.getText().toString();

                if (!StringUtils.isEmpty(searchQuery)) {
                    setListFilterEmptyView(searchQuery);
                    // The filter is reapplied so newly delivered data is shown narrowed by the
                    // query still in the box.
                    mAdapter.filter(searchQuery);
                } else {
                    setListDefaultEmptyView();
                }
            } else {
                setListDefaultEmptyView();
            }

            // The menu is rebuilt because onCreateOptionsMenu adds search and delete-all only when
            // the adapter has items.
            invalidateOptionsMenu();
        }
    };

    private void setListDefaultEmptyView() {
        setEmptyView(mDefaultEmptyView);
    }

    private void setListFilterEmptyView(String query) {
        // The no-result string is used as a format string with the query inserted into it.
        mFilterEmptyView.setText(String.format(getActivity().getString(R.string.no_result_found), query));

        setEmptyView(mFilterEmptyView);
    }

    private void invalidateOptionsMenu() {
        // getActivity() is null once detached, and then the menu is not invalidated.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    // endregion
}
