/*
 * Binds a list of bookmark JSON items from a list data-root canister to rows that show an image
 * and a title, and opens the details screen for a tapped bookmark. Rows are inflated from one
 * layout in onCreateViewHolder. onBindViewHolder lets the base adapter bind first, then passes the
 * item, read as a JsonElement, to BookmarkViewHolder. The holder reads the URI, parent URI, image
 * and title through the shared bookmark model. It keeps the URIs from the last bind, so
 * onItemClick can build the details intent without looking the item up again.
 */
package travel.opas.client.ui.bookmarks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import org.tellevik.core2.DataRootFilter;
import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.bookmark.ModelBookmark;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.ui.MTGObjectDetailsActivity;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.util.ModelUtils;

/**
 * Implementation of  {@link AListDataRootCanisterRecyclerAdapter}, which shows a list of bookmarks
 */
public class BookmarksListRecyclerAdapter extends AListDataRootCanisterRecyclerAdapter<ListDataRootCanister> {

    /**
     * Bookmark model taken from the shared Models registry; every holder reads its fields from the
     * raw JSON through it.
     */
    private ModelBookmark mModel = Models.mInstance.getModel(ModelBookmark.class);

    /**
     * Class constructor
     * @param context used for inflating views and launching activities
     * @param errorStrategyProvider error strategy
     * @param listener item click listener
     * @param extras custom data
     */
    public BookmarksListRecyclerAdapter(Context context, IErrorStrategy errorStrategyProvider, AListDataRootCanisterRecyclerAdapter.ItemClickListener listener, Bundle extras) {
        super(context, null, 0, errorStrategyProvider, listener, extras);
    }

    @Override
    protected DataRootFilter createFilter( IDataRoot data ) {
        return new ListFilter(data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(mContext).inflate(R.layout.list_item_bookmark, parent, false);
        return new BookmarkViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        // Only BookmarkViewHolder rows get bookmark data; any other holder keeps just what the
        // base class bound.
        if( viewHolder instanceof BookmarkViewHolder ) {
            ((BookmarkViewHolder)viewHolder).setData(getItemAs(JsonElement.class, position));
        }
    }

    /**
     * Holds the views of one row plus the URIs of the bookmark it currently shows, which a click
     * needs later.
     */
    public final class BookmarkViewHolder extends ListItemViewHolder {
        private Uri mUri;
        private String mParentUri;
        private NetworkImageView mIcon;
        private TextView mTitle;

        /**
         * Class constructor
         * @param itemView remembered for future use
         */
        public BookmarkViewHolder(View itemView) {
            super(itemView);
            mIcon = (NetworkImageView) itemView.findViewById(android.R.id.icon);
            mTitle = (TextView) itemView.findViewById(android.R.id.title);
        }

        /**
         * Sets the data to the view holder
         * @param bookmarkData object to process
         */
        public void setData(JsonElement bookmarkData){
            // Both URIs are overwritten on every bind, so a recycled holder opens the bookmark it
            // currently displays and not an earlier one.
            mUri = Uri.parse(mModel.getUri(bookmarkData));
            mParentUri = mModel.getParentUri(bookmarkData);
            mIcon.setImagePath(ModelUtils.getImagePath(mModel.getImageUri(bookmarkData)), 0);
            String title = mModel.getTitle(bookmarkData);
            // The title is trimmed of surrounding whitespace; a null title is passed on as null
            // rather than turned into text.
            mTitle.setText(title != null ? title.trim() : null);
        }

        @Override
        protected void onItemClick(int position) {
            super.onItemClick(position);
            Intent intent = MTGObjectDetailsActivity.getIntent(mContext, mUri);
            // The parent URI extra is added only when the bookmark has one; otherwise the details
            // screen gets just the object URI.
            if(mParentUri != null) {
                intent = MTGObjectDetailsActivity.addIntentExtraParentUri(intent, mParentUri);
            }
            mContext.startActivity(intent);
        }
    }

}
