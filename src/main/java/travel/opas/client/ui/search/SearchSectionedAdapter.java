/*
 * Merges two canister-backed section adapters, regions with id 0 and guides with id 1, into one
 * sectioned RecyclerView list. The regions section is appended at construction. Either section is
 * also appended when its SectionCanisterListener sees a valid attached canister or a loading
 * change. While a section has no items, its header position turns into a loading row, an error row
 * (tapping it re-requests that section) or an empty placeholder. registerCanisterListeners
 * connects both the listeners and the sections to the owning activity's canisters, and
 * unregisterCanisterListeners removes them again.
 */
package travel.opas.client.ui.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.IRequestable;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.ui.base.adapter.AdapterSectionRecyclerViewAdapter;
import travel.opas.client.ui.base.adapter.BaseSectionedRecyclerViewAdapter;
import travel.opas.client.ui.base.adapter.CanisterAdapterSection;
import travel.opas.client.ui.base.adapter.RecyclerViewAdapterSection;

public class SearchSectionedAdapter extends AdapterSectionRecyclerViewAdapter {

    /**
     * Both sections are built once in the constructor and appended to the list only when needed.
     */
    private CanisterAdapterSection<ListDataRootCanister> mRegionsSection;
    private CanisterAdapterSection<ListDataRootCanister> mGuidesSection;
    private Context mContext;

    // state
    private ICanisterListener mRegionsCanisterListener = new SectionCanisterListener(0);
    /**
     * The id passed in selects which section this listener appends and refreshes, and it matches
     * the section ids 0 and 1.
     */
    private ICanisterListener mGuidesCanisterListener = new SectionCanisterListener(1);

    /**
     * Used by the error row to fetch its section again.
     */
    private IRequestable mRegionsRequestable;
    private IRequestable mGuidesRequestable;

    // helpers
    private Handler mUiHandler = new Handler();

    public SearchSectionedAdapter(Context context,
                                  IPager regionsPager,
                                  IPager guidesPager,
                                  IRequestable regionsRequestable,
                                  IRequestable guidesRequestable,
                                  IErrorStrategy errorStrategy,
                                  AListDataRootCanisterRecyclerAdapter.ItemClickListener recyclerViewClickListener) {
        super(false);
        mContext = context;
        mRegionsRequestable = regionsRequestable;
        mGuidesRequestable = guidesRequestable;

        // The first argument is the section id, which is compared throughout this class: 0 is
        // regions and 1 is guides.
        mRegionsSection = new CanisterAdapterSection<ListDataRootCanister>(0, 8, new SearchRegionListCanisterAdapter(context, regionsPager, recyclerViewClickListener));
        mGuidesSection = new CanisterAdapterSection<ListDataRootCanister>(1, 18, new SearchListCanisterAdapter(context, guidesPager, errorStrategy, recyclerViewClickListener));
        // Only regions is appended here. Guides is appended later, by its listener.
        appendSection(mRegionsSection);
    }

    @Override
    public int getItemViewType(int position) {
        int type = super.getItemViewType(position);
        // The base returns 2 for section header positions, and only there does the section's state
        // change the type. Loading is checked before error, so an empty section that is loading
        // and has an error shows loading. A section with items keeps type 2.
        if (type == 2) {
            CanisterAdapterSection section = (CanisterAdapterSection) getItemAtPosition(position);

            if (section.isLoading() && section.getSize() == 0) {
                // loading
                type = 5;
            } else if (section.hasError() && section.getSize() == 0) {
                // error
                type = 6;
            } else if (section.getSize() == 0) {
                // empty section
                type = 7;
            }
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 5:
                holder = new SectionHeaderLoadingViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_loading, parent, false));
                break;
            case 6:
                holder = new SectionHeaderErrorViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_refresh, parent, false));
                break;
            case 7:
                // A bare View with no layout, so an empty section takes up a position that shows
                // nothing.
                holder = new FixedItemViewHolder(new View(mContext));
                break;
            default:
                holder = super.onCreateViewHolder(parent, viewType);
        }
        return holder;
    }

    /**
     * Base class for the state rows. It makes the whole row clickable and passes the adapter
     * position to onItemClick, which, like onBind, does nothing unless a subclass overrides it.
     */
    public class FixedItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public FixedItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            onItemClick(getAdapterPosition());
        }

        protected void onItemClick(int position) {

        }

        public void onBind() {

        }
    }

    public class SectionHeaderLoadingViewHolder extends FixedItemViewHolder {

        public SectionHeaderLoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class SectionHeaderErrorViewHolder extends FixedItemViewHolder {

        public SectionHeaderErrorViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void onItemClick(int position) {
            // An error row sits at a header position, so the item there is the section itself. Its
            // id picks which requestable to re-run, with null extras, and any other id does
            // nothing.
            BaseSectionedRecyclerViewAdapter.Section section = (BaseSectionedRecyclerViewAdapter.Section) getItemAtPosition(position);
            switch (section.getId()) {
                case 0:
                    mRegionsRequestable.request(null);
                    break;
                case 1:
                    mGuidesRequestable.request(null);
                    break;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // The type is worked out again from the section's current state rather than read from the
        // holder.
        int type = getItemViewType(position);
        switch (type) {
            case 2: // section header
            case 5: // loading
            case 6: // error
            case 7: // no view, line item with GONE visibility
                // All header-position types take the header path. Any other position goes to the
                // section that owns it, with the list-wide position.
                onBindSectionHeaderViewHolder(holder, (CanisterAdapterSection) getItemAtPosition(position));
                break;
            default:
                getSectionForItemPosition(position).onBindViewHolder(holder, position);
                break;
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new SectionHeaderViewHolder(inflater.inflate(R.layout.list_section_header_search, parent, false));
    }

    /**
     * A real header gets its title and divider. State rows only get onBind.
     */
    protected void onBindSectionHeaderViewHolder(@NonNull final RecyclerView.ViewHolder holder, RecyclerViewAdapterSection section) {
        if (holder instanceof SectionHeaderViewHolder) {
            ((SectionHeaderViewHolder) holder).onBind((CanisterAdapterSection) section);
        } else if (holder instanceof FixedItemViewHolder) {
            ((FixedItemViewHolder) holder).onBind();
        }
    }

    /**
     * Hides the divider on whichever header is visually first. Regions is always first. Guides
     * counts as first when regions has no items, because the regions header then shows as a state
     * row instead of a titled header.
     */
    private boolean isTopSectionHeader(CanisterAdapterSection section) {
        boolean ret;
        switch (section.getId()) {
            case 0:
                // first section - regions
                ret = true;
                break;
            case 1:
                // second section - guides
                ret = mRegionsSection.getSize() == 0;
                break;
            default:
                ret = false;
        }
        return ret;
    }

    /**
     * Header row with a title chosen by section id. An id other than 0 or 1 leaves the previous
     * title in place.
     */
    private class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitle;
        private View mDivider;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);

            mTitle = (TextView) itemView.findViewById(android.R.id.title);
            mDivider = itemView.findViewById(R.id.divider);

        }

        public void onBind(CanisterAdapterSection section) {
            switch (section.getId()) {
                case 0:
                    mTitle.setText(R.string.search_section_title_regions);
                    break;
                case 1:
                    mTitle.setText(R.string.search_section_title_guides);
                    break;
            }

            if (isTopSectionHeader(section)) {
                mDivider.setVisibility(View.GONE);
            } else {
                mDivider.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Connects one canister's callbacks to the section with the matching id.
     */
    private class SectionCanisterListener extends SimpleCanisterListener {

        private final int mSectionId;

        public SectionCanisterListener(int sectionId) {
            super(false);
            mSectionId = sectionId;
        }

        @Override
        public void onAttachedToCanister(ICanister canister) {
            super.onAttachedToCanister(canister);

            // Appends only for a canister that is not invalidated and a section not yet in the
            // list, so a section is never added twice.
            if (!canister.isInvalidated() && getSection(mSectionId) == null) {

                switch (mSectionId) {
                    case 0:
                        appendSection(mRegionsSection);
                        break;
                    case 1:
                        appendSection(mGuidesSection);
                        break;
                }
                onDataSetChanged();
            }
        }

        @Override
        public void onCanisterLoading(final ICanister canister, final boolean loading, Bundle fetchExtras) {
            super.onCanisterLoading(canister, loading, fetchExtras);

            // The update is posted to mUiHandler. That handler is built on the constructing
            // thread's Looper, so section changes and notifications run there whatever thread the
            // callback arrives on.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Covers a loading callback that arrives before onAttachedToCanister has
                    // appended the section.
                    if (getSection(mSectionId) == null) {
                        switch (mSectionId) {
                            case 0:
                                appendSection(mRegionsSection);
                                break;
                            case 1:
                                appendSection(mGuidesSection);
                                break;
                        }
                        // As in onAttachedToCanister, onDataSetChanged shows the new section.
                        onDataSetChanged();
                    }

                    // refresh only this section's header
                    notifyItemChanged(getSection(mSectionId).getSectionPosition());
                }
            });
        }
    }

    /**
     * Each canister gets two listeners: the SectionCanisterListener, which manages section
     * presence, and the CanisterAdapterSection itself.
     */
    public void registerCanisterListeners(ISearchActivity ownerActivity) {
        ownerActivity.addRegionsCanisterListener(mRegionsCanisterListener);
        ownerActivity.addGuidesCanisterListener(mGuidesCanisterListener);
        ownerActivity.addRegionsCanisterListener(mRegionsSection);
        ownerActivity.addGuidesCanisterListener(mGuidesSection);
    }

    /**
     * Removes the same four listeners that registerCanisterListeners added.
     */
    public void unregisterCanisterListeners(ISearchActivity ownerActivity) {
        ownerActivity.removeRegionsCanisterListener(mRegionsCanisterListener);
        ownerActivity.removeGuidesCanisterListener(mGuidesCanisterListener);
        ownerActivity.removeRegionsCanisterListener(mRegionsSection);
        ownerActivity.removeGuidesCanisterListener(mGuidesSection);
    }

    /**
     * Classifies a position by the id of the section that owns it.
     */
    public boolean isGuideItem(int position) {
        CanisterAdapterSection section = (CanisterAdapterSection) getSectionForItemPosition(position);
        return section.getId() == 1;
    }

    public boolean isRegionItem(int position) {
        CanisterAdapterSection section = (CanisterAdapterSection) getSectionForItemPosition(position);
        return section.getId() == 0;
    }

    /**
     * Reads Model1_2 from the shared Models instance, not from either canister's data root.
     */
    public Model1_2 getModel() {
        return Models.mInstance.getModel(Model1_2.class);
    }

    /**
     * Returns false for headers, the state rows, and types 0, 1 and 3. For any other type, the
     * item must be a JsonElement to count as regular.
     */
    public boolean isRegularItem(int position) {
        int type = getItemViewType(position);
        switch (type) {
            case 0:
            case 1:
            case 2: // section header
            case 3:
            case 5: // loading
            case 6: // error
            case 7: // no view, line item with GONE visibility
                return false;
            default:
                return getItemAtPosition(position) instanceof JsonElement;
        }
    }
}
