/*
 * Shows the user's bookmarks as a grid that can be searched, with multi-select deletion through a
 * contextual action mode, a delete-all option and a sync action. The host activity must implement
 * IBookmarksActivity. Through it the fragment registers its adapter, a canister listener and
 * itself as a sync listener once the activity is created, and it removes them again in
 * onDestroyView. Data changes reach the adapter and mBookmarksDataObserver, which pick the empty
 * view and toggle the empty state, while the canister listener toggles progress and rebuilds the
 * menu. Delete confirmations return through onActivityResult, keyed by request code, before
 * BookmarksManager removes the records. Sync first checks connectivity and may show a sign-in
 * prompt before requesting an auth token.
 */
package travel.opas.client.ui.bookmarks;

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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.bookmark.ModelBookmark;
import org.tellevik.framework.retry.AErrorStrategy;
import org.tellevik.framework.ui.dialog.IDialogListener;
import org.tellevik.framework.utils.ConnectivityUtils;

import travel.opas.client.R;
import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.record.BookmarksManager;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.fragment.ProgressFragment;
import travel.opas.client.ui.base.widget.SearchMenuBuilder;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class BookmarksFragment extends ProgressFragment implements TextWatcher, IDialogListener, IBookmarksSyncListener {

    private static final String LOG_TAG = BookmarksFragment.class.getSimpleName();
    /**
     * Key under which onSaveInstanceState stores the adapter's bundle; onCreateView passes it back
     * into the new adapter so its state, such as selected positions, survives recreation.
     */
    private static final String EXTRA_ADAPTER = BookmarksFragment.class.getSimpleName() + "#EXTRA_ADAPTER";

    /**
     * Request codes passed with the delete dialog so onActivityResult can tell a delete-selected
     * confirmation from a delete-all one; the two values must stay different.
     */
    private static int DELETE_CONFIRMATION_REQUEST_CODE = 1;
    private static int DELETE_ALL_CONFIRMATION_REQUEST_CODE = 2;

    public static final String FRAGMENT_TAG = BookmarksFragment.class.getName() + ".FRAGMENT_TAG";
    @Nullable
    private AlertDialog mSyncErrorDialog;
    /**
     * Rebuilt in each onCreateView and nulled in onDestroyView; it is also registered with the
     * host as a canister listener, so it receives the bookmark data directly.
     */
    private BookmarksListRecyclerAdapter mAdapter;
    /**
     * Non-null only while the contextual selection mode is open; item clicks toggle selection only
     * in that state, and onDestroyActionMode resets it.
     */
    private ActionMode mActionMode;
    /**
     * Created only when the list has items at menu creation time, so it stays null on an empty
     * list and every use outside delete-all checks for null.
     */
    private MenuItem mSearchMenuItem;
    private AErrorStrategy mImageLoadErrorStrategy;
    private View mDefaultEmptyView;
    private TextView mFilterEmptyView;
    @Nullable
    private Menu mOptionsMenu;
    private IBookmarksActivity mBookmarksInterface;

    public static BookmarksFragment getInstance() {
        return new BookmarksFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Later lifecycle steps dereference mBookmarksInterface without a null check, so a host
        // that does not implement IBookmarksActivity is rejected here at attach time.
        if (context instanceof IBookmarksActivity) {
            mBookmarksInterface = (IBookmarksActivity) context;
        } else {
            throw new RuntimeException("Parent context has to support IMainActivity interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        // The strategy is destroyed and nulled in onDestroyView, so normally each new view gets a
        // fresh one; an existing instance is reused.
        if (mImageLoadErrorStrategy == null) {
            mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());
        }
        // savedInstanceState is null on first creation, so the adapter then starts with no
        // restored state.
        mAdapter = new BookmarksListRecyclerAdapter(getActivity(), mImageLoadErrorStrategy, mItemClickListener, savedInstanceState != null ? savedInstanceState.getBundle(EXTRA_ADAPTER) : null);

        // Inflated without a parent and kept invisible; it is only handed to the base fragment
        // through setEmptyView, which decides when empty content is shown.
        mDefaultEmptyView = inflater.inflate(R.layout.bookmarks_empty_view, null);
        mDefaultEmptyView.setVisibility(View.INVISIBLE);

        View btnExplore = mDefaultEmptyView.findViewById(R.id.btn_explore);
        View btnSignIn = mDefaultEmptyView.findViewById(R.id.btn_sign_in_sync);
        btnExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Explore simply closes this screen, returning the user to the previous activity.
                getActivity().finish();
            }
        });
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing sign-in from the empty view also turns off the separate prompt about
                // signing in when adding bookmarks, then starts the same flow as the sync menu
                // button.
                PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksAddSignInDialog(false);
                onSyncBookmarks();
            }
        });

        // Its text is set per query in setListFilterEmptyView, so "no results" names what the user
        // typed.
        mFilterEmptyView = (TextView) inflater.inflate(R.layout.not_found_view, null);
        mFilterEmptyView.setVisibility(View.INVISIBLE);

        // Unregistered in onDestroyView before the adapter is dropped; the observer then chooses
        // the empty view on every data change.
        mAdapter.registerAdapterDataObserver(mBookmarksDataObserver);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setContentView(R.layout.fragment_recycler_view);
        // Content starts hidden behind progress until the canister listener reports that loading
        // has finished.
        setContentShown(false);

        RecyclerView recyclerView = view.findViewById(android.R.id.list);
        // The column count comes from resources, so it can vary by screen configuration.
        final GridLayoutManager manager = new GridLayoutManager(getActivity(), getActivity().getResources().getInteger(R.integer.tours_museums_grid_num_columns), RecyclerView.VERTICAL, false);

        recyclerView.setLayoutManager(manager);
        // set the adapter
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Runs after onCreateView, so the adapter registered here is the one just built for this
        // view.
        addCanisterListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_bookmarks);
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed before mAdapter is nulled, so the host stops notifying this view's
        // adapter and listeners.
        removeCanisterListeners();
        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }
        // Only the Explore button's listener is cleared before the empty view is dropped.
        mDefaultEmptyView.findViewById(R.id.btn_explore).setOnClickListener(null);
        mDefaultEmptyView = null;
        mFilterEmptyView = null;
        mAdapter.unregisterAdapterDataObserver(mBookmarksDataObserver);
        mAdapter = null;
        mSearchMenuItem = null;
        mActionMode = null;
        mOptionsMenu = null;
        if (mSyncErrorDialog != null) {
            mSyncErrorDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mBookmarksInterface = null;
    }

    private void addCanisterListeners() {
        mBookmarksInterface.addCanisterListener(mAdapter);
        mBookmarksInterface.addCanisterListener(mCanisterListener);
        mBookmarksInterface.addSyncListener(this);
    }

    private void removeCanisterListeners() {
        mBookmarksInterface.removeCanisterListener(mAdapter);
        mBookmarksInterface.removeCanisterListener(mCanisterListener);
        mBookmarksInterface.removeSyncListener(this);
    }

    /**
     * Rebuilding the menu re-runs onCreateOptionsMenu, which adds or leaves out search and
     * delete-all depending on the current item count.
     */
    private void invalidateOptionsMenu() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    private void setListDefaultEmptyView(){
        setEmptyView(mDefaultEmptyView);
    }

    private void setListFilterEmptyView(String query) {
        // The query is inserted into the no_result_found format string; typing "rome" shows that
        // message with "rome" in it.
        mFilterEmptyView.setText(String.format(getActivity().getString(R.string.no_result_found), query));
        setEmptyView(mFilterEmptyView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mOptionsMenu = menu;
        // Search and delete-all only make sense with items, so they appear only when the adapter
        // is non-empty; the sync button is always added.
        if (mAdapter != null && mAdapter.getItemCount() > 0) {
            mSearchMenuItem = new SearchMenuBuilder().
                    suggestionsAdapter(null).
                    hint(getString(R.string.search_hint_bookmarks)).
                    maxWidth(getResources().getDimensionPixelSize(R.dimen.max_search_view_width)).
                    listener(mListener).
                    build(inflater, mOptionsMenu);
            inflater.inflate(R.menu.delete_all, mOptionsMenu);
        }
        inflater.inflate(R.menu.sync_bookmarks, mOptionsMenu);

        // A sync may already be running, so reflect its current state on the action button
        if (mBookmarksInterface.isSyncInProgress()) {
            setSyncActionButtonState(true);
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        mOptionsMenu = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete_all:
                Log.v(LOG_TAG, "onOptionsItemSelected() delete all items selected");
                // The delete-all item is only inflated together with the search item, so
                // mSearchMenuItem is set whenever this case is reached.
                mSearchMenuItem.collapseActionView();
                showDeleteAllRecordsConfirmationDialog(DELETE_ALL_CONFIRMATION_REQUEST_CODE);
                return true;

            case R.id.sync_button:
                onSyncBookmarks();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets to the default empty view; any filter state from before the pause was cleared in
        // onPause.
        setListDefaultEmptyView();
        // When the restored adapter still reports selected positions, for example after a
        // rotation, the action mode is reopened with the matching count title.
        if (!mAdapter.getSelectedPositions().isEmpty() && mActionMode == null) {
            mActionMode = getActivity().startActionMode(mActionCallback);
            mActionMode.setTitle(getResources().getString(R.string.selected_count, mAdapter.getSelectedPositions().size()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAdapter != null) {
            outState.putBundle(EXTRA_ADAPTER, mAdapter.toBundle());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen collapses search and clears the filter, so the full list is shown
        // when the user returns.
        if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            mSearchMenuItem.collapseActionView();
            setListDefaultEmptyView();
            mAdapter.filter(null);
        }
    }

    /**
     * Returns true when the back press was used to close an open search, telling the caller not to
     * handle it further; otherwise returns false.
     */
    public boolean onBackPressed() {
        if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            MenuItemCompat.collapseActionView(mSearchMenuItem);
            return true;
        }
        return false;
    }

    /**
     * The adapter data observer, used to handle visibility of empty view for search results
     */
    private RecyclerView.AdapterDataObserver mBookmarksDataObserver = new RecyclerView.AdapterDataObserver() {
        // Called on every full adapter change. It reads the live query from the search field to
        // pick the empty view: with query "rome" and no matches the filter view is set and, once
        // loading is over, setContentEmpty(true) shows it.
        @Override
        public void onChanged() {
            super.onChanged();
            if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
                String queryString = ((EditText) mSearchMenuItem.getActionView().findViewById(R.id.search_src_text)).getText().toString();
                if (!StringUtils.isEmpty(queryString)) {
                    setListFilterEmptyView(queryString);
                } else {
                    setListDefaultEmptyView();
                }
            } else {
                setListDefaultEmptyView();
            }

            // Skipped while bookmarks are still loading, so the empty view does not appear under
            // the progress indicator before data arrives.
            if (!mBookmarksInterface.isBookmarksLoading()) {
                setContentEmpty(mAdapter.getItemCount() == 0);
            }
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Same rule as onQueryTextChange: a non-empty text selects the filter empty view, an empty
        // or null one selects the default, and then the adapter is filtered.
        if (s != null && s.length() > 0) {
            setListFilterEmptyView(s.toString());
        } else {
            setListDefaultEmptyView();
        }
        mAdapter.filter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Adapter click listener, handles multi-selection by showing action bar and handling it's actions
     */
    private AListDataRootCanisterRecyclerAdapter.ItemClickListener mItemClickListener = new AListDataRootCanisterRecyclerAdapter.ItemClickListener() {
        // Outside action mode it returns false and leaves the click unhandled here. In action mode
        // it toggles the item: with two selected, tapping one sets the title count to 1, and
        // tapping the last finishes the mode, whose destroy callback clears the selection.
        @Override
        public boolean onItemClick(int position) {
            boolean result = false;
            if (mActionMode != null) {
                mAdapter.setPositionSelected(position, !mAdapter.isPositionSelected(position));
                int count = mAdapter.getSelectedCount();
                if (count > 0) {
                    mActionMode.setTitle(getResources().getString(R.string.selected_count, count));
                    mActionMode.invalidate();
                } else {
                    mActionMode.finish();
                }
                result = true;
            }
            return result;
        }

        @Override
        public boolean onItemLongClick(int position) {
            if (mActionMode != null) {
                return true;
            }
            mActionMode = getActivity().startActionMode(mActionCallback);
            onItemClick(position);
            return mActionMode != null;
        }
    };

    /**
     * Callback to handle cab-related actions and stuff.
     */
    private ActionMode.Callback mActionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The delete menu inflated in onCreateActionMode needs no per-update changes, so
            // nothing is redone here.
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_delete) {
                Log.v(LOG_TAG, "onActionItemClicked() delete action item selected");
                deleteSelectedRecords();
            }
            // The mode stays open while the delete dialog is shown; onActivityResult finishes it
            // once the user answers.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode, by back, by deselecting everything or after a delete answer, always
            // drops the selection as well.
            mActionMode = null;
            mAdapter.clearSelection();
        }
    };

    /**
     * Canister listener, toggles progress and refreshes the list state on updates
     */
    private SimpleCanisterListener mCanisterListener = new SimpleCanisterListener(false) {

        @Override
        public void onCanisterLoading(ICanister canister, boolean isLoading, Bundle extras) {
            super.onCanisterLoading(canister, isLoading, extras);
            // When loading starts, progress is shown. When it ends, content is shown with
            // animation only if the fragment is resumed, otherwise without animation.
            if (isLoading) {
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
        public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
            super.onCanisterUpdated(canister, token, extras);
            // Assumes the host's canister is a ListDataRootCanister; the cast is only needed to
            // read its error for the log.
            ListDataRootCanister listCanisterToHandle = (ListDataRootCanister) canister;
            if (canister.hasError()) {
                Log.e(LOG_TAG, "Error occurred while retrieving downloads: " + listCanisterToHandle.getError().toString());
                Toast.makeText(getActivity(), R.string.toast_internal_error, Toast.LENGTH_LONG).show();
            }
            // Fresh data would lose the active filter, so an open search with a query is reapplied
            // to the updated list.
            if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
                String queryString = ((EditText) mSearchMenuItem.getActionView().findViewById(R.id.search_src_text)).getText().toString();
                if (!StringUtils.isEmpty(queryString)) {
                    mAdapter.filter(queryString);
                } else {
                    setListDefaultEmptyView();
                }
            } else {
                setListDefaultEmptyView();
            }

            // An update arrives after a sync or load, so the menu is rebuilt for the new item
            // count and the sync button is set back from progress to its icon.
            invalidateOptionsMenu();
            setSyncActionButtonState(false);
        }
    };

    private SearchMenuBuilder.ISearchViewListener mListener = new SearchMenuBuilder.ISearchViewListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            ((SearchView) MenuItemCompat.getActionView(mSearchMenuItem)).clearFocus();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Each keystroke picks the empty view first and then filters, so an empty result shows
            // the no-results text for the current query.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results come from DeleteBookmarksDialog, which targets this fragment with one of the two
        // request codes; nothing is deleted unless the activity is still attached.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (requestCode == DELETE_CONFIRMATION_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    // Each selected position is mapped to its bookmark URI through ModelBookmark;
                    // positions {0, 3} give a two-element array, and an empty selection skips the
                    // remove call.
                    Set<Integer> selectedPositions = mAdapter.getSelectedPositions();
                    String[] uriStrings = new String[selectedPositions.size()];
                    ModelBookmark modelBookmark = Models.mInstance.getModel(ModelBookmark.class);
                    int i = 0;
                    for (int position : selectedPositions) {
                        JsonElement object = mAdapter.getItemAs(JsonElement.class, position);
                        uriStrings[i] = modelBookmark.getUri(object);
                        i++;
                    }
                    if (uriStrings.length > 0) {
                        BookmarksManager bookmarksManager = BookmarksManager.getInstance(getActivity());
                        bookmarksManager.removeRecords(activity, uriStrings);
                    }
                }
            } else
                if (requestCode == DELETE_ALL_CONFIRMATION_REQUEST_CODE) {
                if(resultCode == Activity.RESULT_OK){
                    BookmarksManager bookmarksManager = BookmarksManager.getInstance(getActivity());
                    bookmarksManager.removeAllRecords(activity);
                }
            }
        }
        // The action mode is finished whatever the answer, so cancelling also ends selection mode.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    protected void deleteSelectedRecords() {
        Log.v(LOG_TAG, "deleteSelectedRecords() called");
        int count = mAdapter.getSelectedCount();
        showConfirmationDialog(DELETE_CONFIRMATION_REQUEST_CODE, count);
    }

    protected boolean showDeleteAllRecordsConfirmationDialog(int code) {
        Log.v(LOG_TAG, "showDeleteAllRecordsConfirmationDialog() called");
        // A count of -1 tells DeleteBookmarksDialog to ask about deleting every bookmark instead
        // of a number of them.
        showConfirmationDialog(code, -1);
        return true;
    }

    /**
     * Offline, an offline dialog is shown instead. Online, a sign-in prompt is shown while its
     * preference flag is set; otherwise an auth token is requested and the result goes to the
     * host's listener.
     */
    private void onSyncBookmarks() {
        if (ConnectivityUtils.isOnline(getActivity())) {
            boolean shouldShowSignInDialog = PreferencesHelper.getInstance(getActivity()).getShouldShowBookmarksSyncSignInDialog();
            if (shouldShowSignInDialog) {
                BookmarksSyncSignInDialog dialog = BookmarksSyncSignInDialog.newInstance(this);
                dialog.show(getFragmentManager(), BookmarksSyncSignInDialog.FRAGMENT_TAG);
            } else {
                AuthTokenProvider.requestAuthTokenForFeature(getActivity(), 1, mBookmarksInterface.getAuthResultListener());
            }
        } else {
            BookmarksSyncOfflineDialog dialog = BookmarksSyncOfflineDialog.newInstance(this);
            dialog.show(getFragmentManager(), BookmarksSyncOfflineDialog.FRAGMENT_TAG);
        }
    }

    /**
     * Swapping the action view for an indeterminate progress layout animates the sync button;
     * setting null restores the plain icon.
     */
    private void setSyncActionButtonState(boolean startAnimation) {
        if(mOptionsMenu == null)
            return;
        MenuItem item = mOptionsMenu.findItem(R.id.sync_button);
        if (item != null) {
            if (startAnimation) {
                item.setActionView(R.layout.actionbar_indeterminate_progress);
            } else {
                item.setActionView(null);
            }
        }
    }

    /**
     * Shows dialog prompting the user to decide whether to delete bookmarks.
     *
     * @param requestCode request code of delete either all bookmarks or just selected (will be used when the result arrives)
     * @param count       count items to be deleted, where -1 means delete all items.
     */
    private void showConfirmationDialog(int requestCode, int count) {
        // The target fragment and request code make the dialog's answer arrive in
        // onActivityResult, which tells the two delete cases apart by that code.
        DeleteBookmarksDialog deleteBookmarksDialog = DeleteBookmarksDialog.newInstance(count);
        deleteBookmarksDialog.setTargetFragment(this, requestCode);
        deleteBookmarksDialog.show(getFragmentManager(), "DELETE_BOOKMARKS_DIALOG");
    }

    @Override
    public void doPositiveClick(String dialogTag) {
        // Accepting the sync sign-in prompt turns off both the add and sync sign-in prompts, so it
        // is not shown again, then requests the auth token.
        if (BookmarksSyncSignInDialog.FRAGMENT_TAG.equals(dialogTag)) {
            PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksAddSignInDialog(false);
            PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksSyncSignInDialog(false);
            AuthTokenProvider.requestAuthTokenForFeature(getActivity(), 1, mBookmarksInterface.getAuthResultListener());
        }
    }

    @Override
    public void doNegativeClick(String dialogTag) {
        // Declining only turns off the add-bookmark sign-in prompt; the sync prompt stays enabled
        // and appears on the next sync attempt.
        if (BookmarksSyncSignInDialog.FRAGMENT_TAG.equals(dialogTag)) {
            PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksAddSignInDialog(false);
        }
    }

    @Override
    public void onBookmarksSyncStarted() {
        // Sync progress is shown on the menu button; onCreateOptionsMenu also applies it when the
        // menu is rebuilt during a running sync.
        setSyncActionButtonState(true);
    }

    @Override
    public void onBookmarksSyncCompleted() {
        setSyncActionButtonState(false);
    }
}
