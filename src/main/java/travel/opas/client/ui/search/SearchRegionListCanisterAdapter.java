/*
 * Shows region search results as single-line rows. For each position, the row's JSON item becomes
 * an IMTGObject through Model1_2, and RegionViewHolder shows its best content title with a city or
 * country icon. A holder is inflated here only when the base adapter returns none.
 */
package travel.opas.client.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.Log;

public class SearchRegionListCanisterAdapter extends AListDataRootCanisterRecyclerAdapter<ListDataRootCanister> {

    private static final String LOG_TAG = SearchRegionListCanisterAdapter.class.getSimpleName();

    public class RegionViewHolder extends ListItemViewHolder {

        private TextView mTitle;

        public RegionViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(android.R.id.title);
        }

        /**
         * The title stays empty, and an error is logged, when the object has no content.
         */
        public void setData(IMTGObject mtgObject) {
            String title = "";
            // Uses the adapter's mContext rather than the row view's context.
            IContent content = IMTGObjectUtils.findBestContent(mtgObject, mContext, true);

            if (content != null) {
                title = content.getTitle();
            } else {
                Log.e(LOG_TAG, "The incoming item doesn't have any content object");
            }

            mTitle.setText(title);
            // City is checked before country. For any other object, the title's compound drawables
            // are not touched.
            if(mtgObject.isCity()) {
                mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_region_city_gray, 0, 0, 0);
            }else if(mtgObject.isCountry()) {
                mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_region_country_gray, 0, 0, 0);
            }
        }
    }

    public SearchRegionListCanisterAdapter(Context context, IPager pager, ItemClickListener clickListener) {
        // Unlike the guide adapter, this one passes no error strategy to the base.
        super(context, pager, 1, null, clickListener, null);
    }


    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        if (holder instanceof RegionViewHolder) {
            IMTGObject mtgObject = Models.ensureModel(getDataRoot().getModel(), Model1_2.class).getMTGObject(getItemAs(JsonElement.class, position));
            ((RegionViewHolder) holder).setData(mtgObject);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // When the base returns null, this adapter inflates the region row layout without
        // attaching it.
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        if (holder == null) {
            holder = new RegionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_result_region, parent, false));
        }
        return holder;
    }
}
