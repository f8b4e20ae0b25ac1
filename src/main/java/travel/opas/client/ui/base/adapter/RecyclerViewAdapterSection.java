/*
 * Makes one wrapped RecyclerView adapter act as a section of a sectioned adapter. It turns global
 * list positions into the wrapped adapter's positions by subtracting the section's first position.
 * It also packs view types so that several sections can share one view type space: the section's
 * base type sits in the low byte and the wrapped adapter's own type in the next byte. Creation
 * requests are checked against the low byte and unpacked before they reach the wrapped adapter,
 * while lifecycle and observer calls pass straight through.
 */
package travel.opas.client.ui.base.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewAdapterSection extends BaseSectionedRecyclerViewAdapter.Section {
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mWrappedAdapter;
    private int mSectionId;
    private int mBaseViewType;

    public RecyclerViewAdapterSection(int sectionId, int baseTypeViewId, RecyclerView.Adapter<RecyclerView.ViewHolder> wrappedAdapter) {
        mSectionId = sectionId;
        mBaseViewType = baseTypeViewId;
        mWrappedAdapter = wrappedAdapter;
    }

    @Override
    public int getId() {
        return mSectionId;
    }

    @Override
    public int getSize() {
        return mWrappedAdapter.getItemCount();
    }

    public boolean hasViewForType(int type) {
        // Matches on the low byte only, so two sections with the same base type would both claim a
        // view.
        return (type & 0x00FF) == mBaseViewType;
    }

    public int getItemViewType(int posInGlobalList) {
        int posInSection = getWrappedAdapterPosition(posInGlobalList);
        // wrapped adapter type in the second byte, section base type in the low byte
        int type = ((mWrappedAdapter.getItemViewType(posInSection) << 8) + 0xFF & 0xFF00) | (mBaseViewType & 0x00FF);
        return type;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (!hasViewForType(viewType)) {
            throw new RuntimeException("Requested a view holder for not my view");
        }
        // For 259, 259 & 0xFF00 = 0x100, and shifting right by 8 gives back wrapped type 1.
        int viewTypeForAdapter = (viewType & 0xFF00) >> 8;
        return mWrappedAdapter.onCreateViewHolder(parent, viewTypeForAdapter);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int posInGlobalList) {
        int posInSection = getWrappedAdapterPosition(posInGlobalList);
        mWrappedAdapter.onBindViewHolder(holder, posInSection);
    }

    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        mWrappedAdapter.onViewRecycled(holder);
    }

    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return mWrappedAdapter.onFailedToRecycleView(holder);
    }

    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mWrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        mWrappedAdapter.onViewAttachedToWindow(holder);
    }

    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        mWrappedAdapter.onViewDetachedFromWindow(holder);
    }

    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        mWrappedAdapter.registerAdapterDataObserver(observer);
    }

    public int getWrappedAdapterPosition(int posInGlobalList) {
        // Global position 12 in a section whose first position is 10 becomes wrapped position 2.
        int posInSection = posInGlobalList - getFirstPosition();
        return posInSection;
    }
}
