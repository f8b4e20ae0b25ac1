/*
 * Binds history records from a ListDataRootCanister to grid cells showing an image, a title and
 * the visit time, and opens the record's details screen when a cell is clicked. The constructor
 * passes the context, error strategy, click listener and saved state to the base adapter and looks
 * up the shared ModelHistory. Each view holder uses that model to read fields from the raw
 * JsonElement items. createFilter returns a ListFilter for the data root that the base adapter
 * supplies.
 */
package travel.opas.client.ui.history;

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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.tellevik.core2.DataRootFilter;
import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.history.ModelHistory;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.ui.MTGObjectDetailsActivity;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.util.ModelUtils;

/**
 * Adapter that binds model {@link ModelHistory} into {@link View}.
 */
public class HistoryRecyclerAdapter extends AListDataRootCanisterRecyclerAdapter<ListDataRootCanister> {
    /**
     * Fixed day.month.year hour:minute pattern with a 24-hour clock and US locale, so every row
     * uses the same format whatever the device settings.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
    private ModelHistory mModel;

    public HistoryRecyclerAdapter(Context context, IErrorStrategy errorStrategy, ItemClickListener listener, Bundle savedInstance) {
        super(context, null, 0, errorStrategy, listener, savedInstance);
        mModel = Models.mInstance.getModel(ModelHistory.class);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Only HistoryViewHolder instances get record data; any other holder type is left to the
        // base binding.
        if (holder instanceof HistoryViewHolder) {
            HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;
            historyViewHolder.setData(getItemAs(JsonElement.class, position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new HistoryViewHolder(inflater.inflate(R.layout.list_item_history, parent, false));
    }

    @Override
    protected DataRootFilter createFilter(IDataRoot dataRoot) {
        return new ListFilter(dataRoot);
    }

    public final class HistoryViewHolder extends ListItemViewHolder {
        // text views and elements
        private NetworkImageView mIcon;
        private TextView mTitle, mTime;
        private Uri mUri;
        private String mParentUri;

        public HistoryViewHolder(View itemView) {
            super(itemView);

            mIcon = (NetworkImageView) itemView.findViewById(android.R.id.icon);
            mTitle = (TextView) itemView.findViewById(android.R.id.title);
            mTime = (TextView) itemView.findViewById(R.id.time);

            // All holders share the adapter's error strategy, which the fragment owns and
            // destroys.
            mIcon.setErrorStrategy(mErrorStrategy);

            // The holder is registered for both clicks and long clicks, so ListItemViewHolder can
            // route them.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setData(JsonElement history) {
            // The URIs are kept on the holder, so a click opens the record it was last bound to.
            mUri = Uri.parse(mModel.getUri(history));
            mParentUri = mModel.getParentUri(history);
            mIcon.setImagePath(ModelUtils.getImagePath(mModel.getImageUri(history)), 0L);
            String title = mModel.getTitle(history);
            // Only non-null titles are trimmed, which avoids a NullPointerException on records
            // without a title.
            if (title != null) {
                title = title.trim();
            } else {
                title = mModel.getTitle(history);
            }
            mTitle.setText(title);
            // getTime is used as milliseconds since the epoch, because that is what the Date(long)
            // constructor takes.
            mTime.setText(mDateFormat.format(new Date(mModel.getTime(history))));
        }

        @Override
        protected void onItemClick(int position) {
            Intent intent = MTGObjectDetailsActivity.getIntent(mContext, mUri);
            // The parent URI is added to the intent only when the record has one.
            if (mParentUri != null) {
                intent = MTGObjectDetailsActivity.addIntentExtraParentUri(intent, mParentUri);
            }
            mContext.startActivity(intent);
        }
    }
}
