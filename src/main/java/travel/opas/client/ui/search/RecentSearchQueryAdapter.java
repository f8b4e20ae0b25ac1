/*
 * Shows up to five search suggestions, one text row each, from the content provider named by a
 * SearchableInfo. Filtering calls runQueryOnBackgroundThread, which builds a content URI from the
 * suggest authority, path and selection, queries it and forces the cursor to load on that thread.
 * bindView then reads each row. The item accessors answer null or -1 once the cursor is missing or
 * closed, and close() detaches the cursor.
 */
package travel.opas.client.ui.search;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import travel.opas.client.R;

public class RecentSearchQueryAdapter extends ResourceCursorAdapter {
    private final String LOG_TAG = RecentSearchQueryAdapter.class.getSimpleName();
    private SearchableInfo mSearchableInfo;

    public RecentSearchQueryAdapter(final Context context, SearchableInfo searchableInfo) {
        // Starts with no cursor; the true flag is the base adapter's auto-requery setting.
        super(context, R.layout.list_item_query_suggestion, null, true);
        // mContext is the base adapter's field, and getSearchManagerSuggestions uses it to reach
        // the content resolver.
        mContext = context;
        mSearchableInfo = searchableInfo;
    }

    @Override
    public Object getItem(final int position) {
        final Cursor cursor = getCursor();
        // After close() or a failed query there is no cursor, so callers get null instead of an
        // exception from the base adapter.
        if (cursor == null || cursor.isClosed()) {
            return null;
        }

        return super.getItem(position);
    }

    public String getItemQuery(final int position) {
        final Cursor cursor = (Cursor) getItem(position);
        if (cursor != null) {
            // The base adapter has already moved the cursor to the given position, so this reads
            // that row's suggest_text_1 column.
            return cursor.getString(cursor.getColumnIndex("suggest_text_1"));
        }
        return null;
    }

    @Override
    public long getItemId(final int position) {
        final Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            return -1;
        }

        return super.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getCount() {
        final int count = super.getCount();
        // Caps the rows shown at five, so 8 matching rows give 5 and 3 give 3.
        return count > 5 ? 5 : count;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
        // A null constraint is queried as an empty string.
        String query = "";
        if (constraint != null) {
            query = constraint.toString();
        }

        Cursor result = null;

        try {
            result = getSearchManagerSuggestions(mSearchableInfo, query);
            if (result != null) {
                // forces the query to run on this thread
                result.getCount();
            }
        }
        catch (final RuntimeException re) {
            // Provider errors are logged and turned into "no suggestions" so they do not escape
            // the filter thread.
            Log.w(LOG_TAG, "Search suggestions query threw an exception.", re );
            result = null;
        }
        return result;
    }

    /**
     * Queries the suggestions provider described by the given searchable info.
     */
    private Cursor getSearchManagerSuggestions(final SearchableInfo searchable, final String query) {
        if (searchable == null) {
            return null;
        }

        String authority = searchable.getSuggestAuthority();
        // Without a suggest authority there is no provider to query.
        if (authority == null) {
            return null;
        }

        Uri.Builder uriBuilder = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .query("")
                .fragment("");

        final String contentPath = searchable.getSuggestPath();
        if (contentPath != null) {
            uriBuilder.appendEncodedPath(contentPath);
        }

        uriBuilder.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);

        final String selection = searchable.getSuggestSelection();
        String[] selArgs = null;
        if (selection != null) {
            selArgs = new String[]{query};
        }
        else {
            uriBuilder.appendPath(query);
        }

        final Uri uri = uriBuilder.build();
        return mContext.getContentResolver().query(uri, null, selection, selArgs, null);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        // Rows display the suggest_intent_query column.
        String storeQuery = cursor.getString(cursor.getColumnIndex("suggest_intent_query"));
        ((TextView) view).setText(storeQuery);
    }

    public void close() {
        // Swapping in no cursor makes the base adapter close the current one.
        changeCursor(null);
    }
}
