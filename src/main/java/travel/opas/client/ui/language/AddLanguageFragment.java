/*
 * Shows a list of languages passed in as two parallel string arrays, with each row pairing a
 * language with its translation, and returns the tapped row to the host activity as a result
 * before finishing it. getInstance stores the arrays in the arguments. onCreateView turns them
 * into row maps for a SimpleAdapter, and a search menu item filters that adapter as the user
 * types. The search item is shared by onPause, onBackPressed and the query listener, which
 * collapse it or reset the filter, and onDestroyView drops the view-bound references.
 */
package travel.opas.client.ui.language;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import travel.opas.client.R;
import travel.opas.client.ui.base.fragment.BaseListFragment;
import travel.opas.client.ui.base.widget.SearchMenuBuilder;

public class AddLanguageFragment extends BaseListFragment {
    private static final String LOG_TAG = AddLanguageFragment.class.getSimpleName();

    /**
     * These argument keys are built from the class string and are read back only in onCreateView.
     */
    private static final String EXTRA_LANGUAGES = AddLanguageFragment.class.toString() + "#LANGUAGES";
    private static final String EXTRA_TRANSLATIONS = AddLanguageFragment.class.toString() + "#TRANSLATIONS";
    public static final String FRAGMENT_TAG = AddLanguageFragment.class.getName() + ".FRAGMENT_TAG";

    private ListView mListView;
    private SimpleAdapter mAdapter;
    private MenuItem mSearchMenuItem;

    /**
     * The two arrays are index-aligned, so translations[i] is shown under languages[i]. Neither
     * may be null, and translations needs at least as many entries as languages or onCreateView
     * throws ArrayIndexOutOfBoundsException.
     */
    public static AddLanguageFragment getInstance(String[] languages, String[] translations) {
        AddLanguageFragment result = new AddLanguageFragment();

        Bundle args = new Bundle();

        args.putStringArray(EXTRA_LANGUAGES, languages);
        args.putStringArray(EXTRA_TRANSLATIONS, translations);
        result.setArguments(args);

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = super.onCreateView(inflater, container, savedInstanceState);

        mListView = (ListView) result.findViewById(android.R.id.list);

        mListView.setItemsCanFocus(false);

        String[] languages = getArguments().getStringArray(EXTRA_LANGUAGES);
        String[] translations = getArguments().getStringArray(EXTRA_TRANSLATIONS);

        List<Map<String, String>> data = new LinkedList<Map<String, String>>();

        // Each row map uses the keys "language" and "translation", which the adapter below binds
        // to R.id.title and R.id.subtitle and which onListItemClick reads back; for example,
        // {"en","de"} with {"English","German"} gives two rows.
        for (int i = 0; i < languages.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("language", languages[i]);
            map.put("translation", translations[i]);

            data.add(map);
        }

        mAdapter = new SimpleAdapter(getActivity(),
                data,
                R.layout.list_item_choose_language,
                new String[]{"language", "translation"},
                new int[]{R.id.title, R.id.subtitle});

        mListView.setAdapter(mAdapter);

        return result;
    }

    /**
     * position is the row in the adapter's current, possibly filtered list, so after a search it
     * can differ from the index in the original languages array; the returned language string is
     * read from the row map itself and so always matches the tapped row.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Activity activity = getActivity();

        // getActivity() returns null once the fragment is detached, so a late click does nothing.
        if (activity != null) {
            Intent intent = new Intent();
            intent.putExtra("travel.opas.client.extra.EXTRA_RESULT_INDEX", position);
            intent.putExtra("travel.opas.client.extra.EXTRA_RESULT_STRING",
                    (String) ((Map<?, ?>) mAdapter.getItem(position)).get("language"));

            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without setHasOptionsMenu the search item is never created; the list is shown at once
        // because its data comes straight from the arguments with no loading step.
        setHasOptionsMenu(true);
        setListShown(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is kept because onPause, onBackPressed and onQueryTextSubmit all act on it.
        mSearchMenuItem = new SearchMenuBuilder().suggestionsAdapter(null)
                .hint(getString(R.string.search_hint_language))
                .maxWidth(getResources().getDimensionPixelSize(R.dimen.max_search_view_width))
                .listener(mListener)
                .build(inflater, menu);
    }

    @Override
        public void onPause() {
        super.onPause();

        // Collapsing the search alone would leave rows filtered by the last query; filtering with
        // null makes SimpleAdapter show every row again.
        if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            mSearchMenuItem.collapseActionView();
            mAdapter.getFilter().filter(null);
        }
    }

    /**
     * Returns true when the back press was used up closing an open search, and false when nothing
     * was done and the caller should handle it as usual.
     */
    public boolean onBackPressed() {
        if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
            MenuItemCompat.collapseActionView(mSearchMenuItem);
            return true;
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared so the fragment holds no view, adapter or menu item once its view is gone;
        // onCreateView and onCreateOptionsMenu build them again.
        mListView = null;
        mAdapter = null;
        mSearchMenuItem = null;
    }

    private SearchMenuBuilder.ISearchViewListener mListener = new SearchMenuBuilder.ISearchViewListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {

            // Dropping focus from the search field keeps the query and the filtered rows, and
            // returning true marks the submit as handled.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
            searchView.clearFocus();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

            // The empty-list text is rewritten only for a non-empty query: "fr" gives
            // no_result_found formatted with "fr", while an empty query just clears the filter.
            if (newText.length() > 0) {
                updateListFilterEmptyView(newText);
            }
            mAdapter.getFilter().filter(newText);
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

    private void updateListFilterEmptyView(String query) {

        setEmptyText(String.format(getActivity().getString(R.string.no_result_found), query));

    }

}
