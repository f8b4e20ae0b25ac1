/*
 * RecyclerView adapter whose items are supplied by RecyclerViewAdapterSection objects, each acting
 * as a small adapter of its own. The base class lays out the headers, the section header rows and
 * the item positions. This class routes view type lookup, holder creation and the recycle and
 * attach callbacks to the section that claims a view type, found by walking the section chain from
 * the first section. Each appended section gets an observer that turns its local change events
 * into adapter-wide ones. Range changes are shifted by the section's first position, while
 * inserts, removals and moves rebuild the whole layout through onDataSetChanged.
 */
package travel.opas.client.ui.base.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;
import java.util.List;

public abstract class AdapterSectionRecyclerViewAdapter
        extends BaseSectionedRecyclerViewAdapter<RecyclerView.ViewHolder>
{

    /**
     * Holds one observer per appended section, in append order.
     */
    private List<RecyclerView.AdapterDataObserver> mSectionObservers = new LinkedList<>();

    public AdapterSectionRecyclerViewAdapter(boolean isReverse)
    {
        super(isReverse);
    }

    public void appendSection(RecyclerViewAdapterSection section)
    {
        super.appendSection(section);

        // The observer stores the section id rather than the section, and looks the section up
        // again on every event.
        SectionAdapterDataObserver observer = new SectionAdapterDataObserver(section.getId());
        section.registerAdapterDataObserver(observer);
        mSectionObservers.add(observer);
    }

    @Override
    public int getItemViewType(int position)
    {
        int type = super.getItemViewType(position);

        // 4 is a regular section item, its concrete type is defined by the section
        if (type == 4)
        {
            RecyclerViewAdapterSection section = getSectionForItemPosition(position);
            if (section != null)
            {
                // The adapter-wide position is passed to the section unchanged, not converted to a
                // section-local index.
                type = section.getItemViewType(position);
            }
            else
            {
                // Reached when the position lies inside no section's item range.
                throw new RuntimeException("Section not found for position " + position);
            }
        }

        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder vh = null;

        // Types 0, 1 and 3 (header, second header, footer) have no case here and fall into the
        // section search. The holder stays null unless some section claims that type.
        switch (viewType)
        {
        // section header
        case 2:
            vh = onCreateSectionHeaderViewHolder(parent);
            break;

        default:
            // The first section whose hasViewForType returns true creates the holder, so a type
            // claimed by two sections always goes to the earlier one.
            for (RecyclerViewAdapterSection section = getFirstSection(); section != null; section = (RecyclerViewAdapterSection) section.getNextSection())
            {
                if (section.hasViewForType(viewType))
                {
                    vh = section.onCreateViewHolder(parent, viewType);
                    break;
                }
            }
        }

        return vh;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        // A holder whose type no section claims is ignored.
        for (RecyclerViewAdapterSection section = getFirstSection(); section != null; section = (RecyclerViewAdapterSection) section.getNextSection())
        {
            if (section.hasViewForType(holder.getItemViewType()))
            {
                section.onViewRecycled(holder);
                break;
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        for (RecyclerViewAdapterSection section = getFirstSection(); section != null; section = (RecyclerViewAdapterSection) section.getNextSection())
        {
            // Every section is told, not only one that claims a view type.
            section.onDetachedFromRecyclerView(recyclerView);
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder)
    {
        // Stays false when no section claims the holder's type.
        boolean res = false;

        for (RecyclerViewAdapterSection section = getFirstSection(); section != null; section = (RecyclerViewAdapterSection) section.getNextSection())
        {
            if (section.hasViewForType(holder.getItemViewType()))
            {
                res = section.onFailedToRecycleView(holder);
                break;
            }
        }

        return res;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
    {
        for (RecyclerViewAdapterSection section = getFirstSection(); section != null; section = (RecyclerViewAdapterSection) section.getNextSection())
        {
            if (section.hasViewForType(holder.getItemViewType()))
            {
                section.onViewAttachedToWindow(holder);
                break;
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
    {
        for (RecyclerViewAdapterSection section = getFirstSection(); section != null; section = (RecyclerViewAdapterSection) section.getNextSection())
        {
            if (section.hasViewForType(holder.getItemViewType()))
            {
                section.onViewDetachedFromWindow(holder);
                break;
            }
        }
    }

    protected abstract RecyclerView.ViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent);

    @Override
    public RecyclerViewAdapterSection getFirstSection()
    {
        return (RecyclerViewAdapterSection) super.getFirstSection();
    }

    @Override
    public RecyclerViewAdapterSection getSectionForItemPosition(int position)
    {
        return (RecyclerViewAdapterSection) super.getSectionForItemPosition(position);
    }

    /**
     * Relays change events from one section to the whole adapter, translating positions through
     * that section's current first position.
     */
    private class SectionAdapterDataObserver
            extends RecyclerView.AdapterDataObserver
    {
        private final int mSectionId;

        public SectionAdapterDataObserver(int sectionId)
        {
            mSectionId = sectionId;
        }

        @Override
        public void onChanged()
        {
            onDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount)
        {
            Section section = getSection(mSectionId);
            // For example, a section whose first item is at adapter position 5 reports a change at
            // local index 2 with a count of 3. That becomes a change at adapter positions 7 to 9.
            notifyItemRangeChanged(section.mFirstPosition + positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload)
        {
            Section section = getSection(mSectionId);
            notifyItemRangeChanged(section.mFirstPosition + positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            // An insert moves every later section header and item, so the stored positions are
            // recomputed and everything is rebound.
            onDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            onDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
        {
            onDataSetChanged();
        }

    }

}
