/*
 * Supplies the search view's suggestion list. query() asks the museum activity for up to five
 * matches. As a listener on the suggestions canister, each successful update is turned into an
 * in-memory MatrixCursor that the cursor adapter displays. Each row keeps the title, location
 * number, object type, UUID and the query that produced it, and the fragment reads these back
 * through getItemUuid, getItemType and getPlayActivationType. close() releases the cursor, cancels
 * the pending request and drops the activity and context.
 */
package travel.opas.client.ui.museum.search;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.google.gson.JsonElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.data.museum.search.IMuseumSearchable;
import travel.opas.client.data.museum.search.IMuseumSearchable.SearchMode;
import travel.opas.client.data.museum.search.IMuseumSearchable.SearchParameter;
import travel.opas.client.data.museum.search.MuseumSearchHelper;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.IMuseumActivity;
import travel.opas.client.util.Log;

public class MuseumSearchSuggestionsAdapter extends ResourceCursorAdapter implements ICanisterListener {

    private final static String LOG_TAG = MuseumSearchSuggestionsAdapter.class.getSimpleName();

    private IMuseumActivity mMuseumActivity;
    private IMuseumSearchable.SearchMode mSearchMode = IMuseumSearchable.SearchMode.MATCH_PARTIAL;
    private List<IMuseumSearchable.SearchParameter> mSearchParameters;
    private CanisterListener mCanisterListener = new CanisterListener();
    /**
     * The column order must match the add() order in fillCursor. "_id" is the row-id column
     * CursorAdapter requires. "query" keeps the text each row was found for, so
     * getPlayActivationType judges a row against that query rather than the text typed now.
     */
    final private String[] RESULT_COLUMNS = new String[]{"_id", "suggest_column_title", "suggest_column_location_number",
            "suggest_column_mtg_object_type", "suggest_column_mtg_object_uuid", "query"};

    public MuseumSearchSuggestionsAdapter(final IMuseumActivity museumActivity, final Context context, final int layout) {

        // Starts with no cursor. Rows appear only after the suggestions canister delivers data.
        super(context, layout, null, true);

        mMuseumActivity = museumActivity;
        // mContext is the field inherited from CursorAdapter. close() clears it and bindView reads
        // it.
        mContext = context;

        mSearchParameters = new LinkedList<IMuseumSearchable.SearchParameter>();
        mSearchParameters.add(IMuseumSearchable.SearchParameter.LOCATION_NUMBER);
        mSearchParameters.add(IMuseumSearchable.SearchParameter.TITLE);

    }

    /**
     * Requests offset 0 with a limit of 5. Null or empty text clears the list instead of sending a
     * request, and after close() the method only logs.
     */
    public void query(final String query) {
        if (mMuseumActivity != null) {
            if (!TextUtils.isEmpty(query)) {
                mMuseumActivity.requestSearchSuggest(query, mSearchParameters, mSearchMode, 0, 5);
            } else {
                swapCursor(null);
            }
        } else {
            Log.e(LOG_TAG, "query() called after the adapter was closed");
        }
    }

    @Override
    public Object getItem(final int position) {
        // Returns null when there is no cursor or it was closed, so getItemUuid, getItemType and
        // getPlayActivationType return null instead of reading a dead cursor.
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            return null;
        } else {
            return super.getItem(position);
        }
    }

    @Override
    public long getItemId(final int position) {
        // Reports -1 under the same no-cursor or closed condition as getItem.
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            return -1;
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // The row layout's root is a TextView. A row with a location number shows number and title
        // through museum_exhibit_title_format_string as HTML, and a row without one shows the
        // title alone.
        if (cursor != null && !cursor.isClosed()) {
            TextView textView = (TextView) view;
            String title = cursor.getString(cursor.getColumnIndex("suggest_column_title"));
            String number = cursor.getString(cursor.getColumnIndex("suggest_column_location_number"));
            if (number != null) {
                textView.setText(Html.fromHtml(mContext.getString(R.string.museum_exhibit_title_format_string, number, title)));
            } else {
                textView.setText(title);
            }
        }
    }

    public String getItemUuid(final int position) {
        // super.getItem returns the cursor moved to the given row, so the column is read from that
        // row.
        Cursor cursor = (Cursor) getItem(position);
        String uuid = null;
        if (cursor != null) {
            uuid = cursor.getString(cursor.getColumnIndex("suggest_column_mtg_object_uuid"));
        }
        return uuid;
    }

    public String getItemType(final int position) {
        Cursor cursor = (Cursor) getItem(position);
        String type = null;
        if (cursor != null) {
            type = cursor.getString(cursor.getColumnIndex("suggest_column_mtg_object_type"));
        }
        return type;
    }

    public String getPlayActivationType(final int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor != null) {
            String number = cursor.getString(cursor.getColumnIndex("suggest_column_location_number"));
            String userQuery = cursor.getString(cursor.getColumnIndex("query"));

            // Reports "Numpad" when the row has a location number and its stored query matches
            // that number under the current mode. Otherwise it reports "Search", and it returns
            // null when there is no cursor.
            if (number != null && MuseumSearchHelper.match(userQuery, number, mSearchMode, IMuseumSearchable.SearchParameter.LOCATION_NUMBER)) {
                return "Numpad";
            }
            return "Search";
        }
        return null;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are row indices of each freshly built cursor, so the same id can name different
        // objects after an update.
        return false;
    }

    public void close() {
        // Unlike swapCursor, changeCursor also closes the old cursor. With mMuseumActivity
        // cleared, later query() calls only log.
        changeCursor(null);

        if (mMuseumActivity != null) {
            mMuseumActivity.cancelSearchSuggestRequest();
            mMuseumActivity = null;
        }
        mContext = null;
    }

    /**
     * Appends one row per list element, numbering _id from 0 in list order. A null location leaves
     * the number column null. A data root that is not a list only logs a warning and leaves the
     * cursor empty.
     */
    private void fillCursor(final MatrixCursor cursor, final IDataRoot dataRoot, final String query, final String contentLanguage) {
        int i = 0;
        // xxx use adapter method instead
        Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
        if (dataRoot.isList()) {
            List<JsonElement> arrayList = dataRoot.getDataAsList(JsonElement.class);
            for (Iterator<JsonElement> iterator = arrayList.iterator(); iterator.hasNext();) {
                JsonElement jsonElement = iterator.next();

                IMTGObject MTGObject = model.getMTGObject(jsonElement);

                IContent content = MTGObject.getContent(contentLanguage);

                String objectNumber = null;

                if (MTGObject.getLocation() != null) {
                    objectNumber = MTGObject.getLocation().getNumber();
                }

                String contentTitle = content.getTitle();
                String objectUuid = MTGObject.getUuid();

                // Values are added in RESULT_COLUMNS order.
                cursor.newRow().add(i++).add(contentTitle).add(objectNumber).add(MTGObject.getType()).add(objectUuid).add(query);
            }

        } else {
            Log.w(LOG_TAG, "DataRoot is not a list");
        }
    }

    @Override
    public long getToken() {
        // Each ICanisterListener method forwards to mCanisterListener, so token and attachment
        // bookkeeping come from SimpleCanisterListener while the inner class builds the cursor.
        return mCanisterListener.getToken();
    }

    @Override
    public void onAttachedToCanister(final ICanister canister) {
        mCanisterListener.onAttachedToCanister(canister);
    }

    @Override
    public void onCanisterLoading(final ICanister canister, final boolean inProgress, final Bundle fetchExtras) {
        mCanisterListener.onCanisterLoading(canister, inProgress, fetchExtras);
    }

    @Override
    public void onCanisterInvalidated(final ICanister canister, final Bundle fetchExtras) {
        mCanisterListener.onCanisterInvalidated(canister, fetchExtras);
    }

    @Override
    public void onCanisterUpdated(final ICanister canister, final long token, final Bundle fetchExtras) {
        mCanisterListener.onCanisterUpdated(canister, token, fetchExtras);

    }

    @Override
    public void onDetachFromCanister(final ICanister canister) {
        mCanisterListener.onDetachFromCanister(canister);
    }

    class CanisterListener extends SimpleCanisterListener {

        public CanisterListener() {
            super(false);
        }

        @Override
        public void onCanisterUpdated(final ICanister canister, final long token, final Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            MuseumCanisterFragment.MuseumSearchCanister searchCanister = (MuseumCanisterFragment.MuseumSearchCanister) canister;
            // A successful update with data builds a new cursor and swaps it in. An error or null
            // data clears the suggestions.
            if (!searchCanister.hasError() && searchCanister.getData() != null) {
                IDataRoot dataRoot = searchCanister.getData();
                String query = searchCanister.getQuery();
                String parentLanguage = searchCanister.getParentLanguage();
                MatrixCursor cursor = new MatrixCursor(RESULT_COLUMNS);
                fillCursor(cursor, dataRoot, query, parentLanguage);
                cursor.getCount();
                swapCursor(cursor);
            } else {
                Log.i(LOG_TAG, "Canister returned %s", searchCanister.hasError() ? " error" : " null data");
                swapCursor(null);
            }
        }
    }
}
