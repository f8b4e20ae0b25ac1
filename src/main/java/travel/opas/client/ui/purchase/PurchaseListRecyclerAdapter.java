/*
 * Adapter that renders purchases from a list canister, each row showing an icon and a title and
 * opening the item's details on tap. The base adapter gets the first chance to create and bind
 * holders. Only when it returns no holder does this class inflate a purchase row, and each bound
 * row reads its fields from the purchase model.
 */
package travel.opas.client.ui.purchase;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.purchase.ModelPurchase;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.ui.MTGObjectDetailsActivity;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.util.ModelUtils;

public class PurchaseListRecyclerAdapter extends AListDataRootCanisterRecyclerAdapter<ListDataRootCanister> {

    /**
     * Purchase model fetched once from the shared Models instance; it extracts the URI, image and
     * title from each raw JSON item.
     */
    private ModelPurchase mModel = Models.mInstance.getModel(ModelPurchase.class);

    public PurchaseListRecyclerAdapter(Context context, IErrorStrategy imageLoadErrorStrategy) {
        super(context, null, 0, imageLoadErrorStrategy, null, null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A non-null holder from the base class means that view type is handled there, so it is
        // returned unchanged.
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        if (viewHolder != null) {
            return viewHolder;
        }
        View view = mLayoutInflater.inflate(R.layout.list_item_purchase, parent, false);
        return new PurchaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base bind always runs; purchase data is applied only to holders this class created.
        super.onBindViewHolder(holder, position);
        if (holder instanceof PurchaseViewHolder) {
            ((PurchaseViewHolder) holder).setData(getItemAs(JsonElement.class, position));
        }
    }

    private class PurchaseViewHolder extends ListItemViewHolder {

        private NetworkImageView mIcon;
        private TextView mTitle;
        private Uri mUri;

        public PurchaseViewHolder(View itemView) {
            super(itemView);
            mIcon = (NetworkImageView) itemView.findViewById(android.R.id.icon);
            mTitle = (TextView) itemView.findViewById(android.R.id.title);
        }

        public void setData(JsonElement item) {
            // The URI is kept on the holder so onItemClick can open the details screen without
            // rereading the item.
            mUri = Uri.parse(mModel.getUri(item));
            mIcon.setImagePath(ModelUtils.getImagePath(mModel.getImageUri(item)), 0);
            mTitle.setText(mModel.getTitle(item));
        }

        @Override
        protected void onItemClick(int position) {
            super.onItemClick(position);
            mContext.startActivity(MTGObjectDetailsActivity.getIntent(mContext, mUri));
        }

    }

}
