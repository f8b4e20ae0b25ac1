/*
 * Fluent builder that inflates the search menu and configures its SearchView. Each setter stores
 * an option, and build applies the options that were set, then wires listeners that forward to an
 * ISearchViewListener. A listener can return false, or be absent; the builder then collapses the
 * action view if the matching collapse flag is on. The callbacks read the builder's fields when
 * events fire, so changing the listener or flags after build affects menus already built. build
 * clears only the searchable info and suggestions adapter; the other options persist for a later
 * build.
 */
package travel.opas.client.ui.base.widget;

import android.app.SearchableInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import travel.opas.client.R;

public class SearchMenuBuilder {

    /**
     * Each method returns true to consume the event, which stops the builder's collapse for that
     * event.
     */
    public interface ISearchViewListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);

        boolean onSuggestionClick(int position);

        boolean onFocusChange(View v, boolean hasFocus);
    }

    private SearchableInfo mSearchableInfo;
    private CursorAdapter mSuggestionsAdapter;
    private boolean mExpandActionView;
    /**
     * Zero or a negative value leaves the SearchView's own maximum width unchanged.
     */
    private int mMaxWidth;
    private String mQuery;
    private String mHint;
    private ISearchViewListener mListener;
    /**
     * All three collapse flags default to true, so a builder without a consuming listener
     * collapses on submit, suggestion click and focus loss.
     */
    private boolean mCollapseOnSuggestionSelect = true;
    private boolean mCollapseOnQuerySubmit = true;
    private boolean mCollapseOnFocusChange = true;

    public SearchMenuBuilder() {
    }

    public SearchMenuBuilder searchableInfo(SearchableInfo searchableInfo) {
        mSearchableInfo = searchableInfo;
        return this;
    }

    public SearchMenuBuilder suggestionsAdapter(CursorAdapter adapter) {
        mSuggestionsAdapter = adapter;
        return this;
    }

    public SearchMenuBuilder maxWidth(int width) {
        mMaxWidth = width;
        return this;
    }

    public SearchMenuBuilder expandActionView(boolean expand) {
        mExpandActionView = expand;
        return this;
    }

    public SearchMenuBuilder query(String query) {
        mQuery = query;
        return this;
    }

    public SearchMenuBuilder hint(String hint) {
        mHint = hint;
        return this;
    }

    public SearchMenuBuilder listener(ISearchViewListener listener) {
        mListener = listener;
        return this;
    }

    public SearchMenuBuilder collapseOnSuggestionSelect(boolean value) {
        mCollapseOnSuggestionSelect = value;
        return this;
    }

    public SearchMenuBuilder collapseOnQuerySubmit(boolean value) {
        mCollapseOnQuerySubmit = value;
        return this;
    }

    public SearchMenuBuilder collapseOnFocusChange(boolean value) {
        mCollapseOnFocusChange = value;
        return this;
    }

    /**
     * Requires R.menu.search to contain an action_search item whose action view is an AppCompat
     * SearchView; the cast on the next lines fails otherwise.
     */
    public MenuItem build(MenuInflater menuInflater, Menu menu) {

        menuInflater.inflate(R.menu.search, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (mSearchableInfo != null) {
            searchView.setSearchableInfo(mSearchableInfo);
        }
        // set the query with the suggestions adapter detached, so no suggestions are shown for it
        if (mQuery != null) {
            CursorAdapter adapter = searchView .getSuggestionsAdapter();
            searchView.setSuggestionsAdapter(null);
            searchView.setQuery(mQuery, false);
            searchView.setSuggestionsAdapter(adapter);
        }
        if (mHint != null) {
            searchView.setQueryHint(mHint);
        }
        // Expansion happens before the custom suggestions adapter is attached further down.
        if (mExpandActionView) {
            MenuItemCompat.expandActionView(searchMenuItem);
        }
        // Attached after the query has been set, so the preset query does not go through this
        // adapter.
        if (mSuggestionsAdapter != null) {
            searchView.setSuggestionsAdapter(mSuggestionsAdapter);
        }
        if (mMaxWidth > 0) {
            searchView.setMaxWidth(mMaxWidth);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // With no listener, consumed is false, so the collapse flag alone decides.
                boolean consumed = mListener != null && mListener.onQueryTextSubmit(query);
                if (mCollapseOnQuerySubmit && !consumed) {
                    MenuItemCompat.collapseActionView(searchMenuItem);
                }
                return consumed;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return mListener != null && mListener.onQueryTextChange(newText);
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                // Returning false leaves suggestion selection to the SearchView's default
                // handling.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int i) {
                // A listener that returns false still has its side effects, and then the view
                // collapses if the flag is set.
                boolean consumed =  mListener != null && mListener.onSuggestionClick(i);
                if (mCollapseOnSuggestionSelect && !consumed) {
                    MenuItemCompat.collapseActionView(searchMenuItem);
                }
                return consumed;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean consumed = mListener != null && mListener.onFocusChange(v, hasFocus);
                // Collapses only when focus is lost; gaining focus never collapses.
                if (mCollapseOnFocusChange && !consumed && !hasFocus) {
                    MenuItemCompat.collapseActionView(searchMenuItem);
                }
            }
        });
        // Drops the searchable info and adapter references, so a second build from this builder
        // applies neither unless they are set again; query, hint, listener and flags are kept.
        clean();
        return searchMenuItem;
    }

    private void clean() {
        mSearchableInfo = null;
        mSuggestionsAdapter = null;
    }
}
