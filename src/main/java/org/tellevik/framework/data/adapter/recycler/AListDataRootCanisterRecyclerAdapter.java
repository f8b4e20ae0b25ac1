/*
 * Lays out a paged list as adapter rows: an optional header view at row 0, the data root's items,
 * an optional custom row placed where a subclass says, and a footer row showing either a load
 * error or a loading indicator. Canister updates rebuild the filter a subclass supplies, reapply
 * any pending text constraint, and decide from the pager and the canister's error whether a footer
 * is needed. Binding the loading footer asks the pager for the next page, and clicking the error
 * footer asks again. Selected adapter positions are saved through toBundle and restored from the
 * constructor's extras.
 */
package org.tellevik.framework.data.adapter.recycler;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.tellevik.core2.DataRootFilter;
import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;

/**
 * Абстрактный адаптер для всех типов списков
 * Предоставляет возможность фильтрации через свой класс {@link org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter.ListFilter}, переопределить, если нужно
 * <p/>
 */
public abstract class AListDataRootCanisterRecyclerAdapter<D extends DataRootCanister> extends ADataRootCanisterRecyclerAdapter<D, RecyclerView.ViewHolder> {

    /**
     * Bundle key under which toBundle saves the selected positions and the constructor reads them
     * back.
     */
    private static final String EXTRA_SELECTION = AListDataRootCanisterRecyclerAdapter.class.getSimpleName() + "#EXTRA_SELECTION";

    /**
     * Set together in onCanisterUpdated and cleared on invalidation; either flag adds one footer
     * row, and when both are set the error row is the one shown.
     */
    private boolean mDataErrorRequired;
    private boolean mDataLoadingRequired;
    protected ItemClickListener mItemClickListener;

    /**
     * Handed to the pager each time a canister is attached.
     */
    private final int mPageMode;

    protected final Context mContext;
    protected final IErrorStrategy mErrorStrategy;
    protected final LayoutInflater mLayoutInflater;
    private IPager mPager;

    private View mHeaderView;

    /**
     * Last constraint passed to filter, kept so that filters created later, on attach or update,
     * get it applied too.
     */
    private CharSequence mPostponedFilter;
    private DataRootFilter mFilter;
    /**
     * Holds adapter positions, so with a header present the first data item is position 1.
     */
    private Set<Integer> mSelections = new HashSet<>();

    /**
     * Имплементировать на уровне адаптера обработку нажатий на элементы списка, если это необходимо
     */
    public interface ItemClickListener {
        /**
         * @param position - позиция нажатого элемента
         * @return true, если нажатие было обработано
         */
        boolean onItemClick(int position);

        boolean onItemLongClick(int position);
    }

    public AListDataRootCanisterRecyclerAdapter(final @NonNull Context context, IPager pager, int pageMode, IErrorStrategy errorStrategy, @Nullable ItemClickListener itemClickListener, @Nullable Bundle extras) {
        mContext = context;
        mPager = pager;
        mPageMode = pageMode;
        mItemClickListener = itemClickListener;
        mLayoutInflater = LayoutInflater.from(mContext);
        mErrorStrategy = errorStrategy;

        if (extras != null) {
            // Restores the selection written by toBundle.
            ArrayList<Integer> selections = extras.getIntegerArrayList(EXTRA_SELECTION);
            if (selections != null) {
                mSelections.addAll(selections);
            }
        }
    }

    @Override
    public int getItemCount() {
        IDataRoot dataRoot = getDataRoot();
        // The custom row counts only when the list is non-empty and its position is non-negative.
        // With a header, 5 items, a footer flag set and a custom row at 2, the count is 1 + 5 + 1
        // + 1 = 8. With no data root, only the header row can remain.
        int customViewPosition = dataRoot != null && dataRoot.getListSize() > 0 ? getCustomViewPosition() : -1;
        return (mHeaderView != null ? 1 : 0) + ((dataRoot != null) ? dataRoot.getListSize() + ((mDataErrorRequired || mDataLoadingRequired) ? 1 : 0) : 0) + (customViewPosition < 0 ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {

        // Expects a data root, since getListSize is called on it directly.
        IDataRoot dataRoot = getDataRoot();
        int customViewPosition = getCustomViewPosition();

        int customViewAdded = customViewPosition >= 0 ? 1 : 0;

        int listSize = dataRoot.getListSize();
        // With a header and 5 items, contentSize is 6. A custom row asked for at 9 is clamped to
        // 6, and adding that row makes contentSize 7, so rows 0 to 6 are the header, items or the
        // custom row, and row 7 is the footer.
        int contentSize = mHeaderView != null ? listSize + 1 : listSize;

        // the custom view can't be placed beyond the end of the list content
        customViewPosition = customViewPosition > contentSize ? contentSize : customViewPosition;
        contentSize += customViewAdded;

        if (mHeaderView != null && position == 0) {
            return TYPE_HEADER;
        } else if (position < contentSize) {
            return customViewPosition >= 0 && position == customViewPosition ? TYPE_CUSTOM : TYPE_LIST_ITEM;
        } else if (position == contentSize) {
            if (mDataErrorRequired) {
                return TYPE_ERROR;
            } else if (mDataLoadingRequired) {
                return TYPE_LOADING;
            } else {
                throw new RuntimeException("Out of bounds exception " + position + " list size " + dataRoot.getListSize() + " loading required " + (mDataLoadingRequired ? "true" : "false"));
            }
        } else {
            throw new RuntimeException("Out of bounds exception " + position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the footer, header and custom types are built here; TYPE_LIST_ITEM reaches the null
        // return.
        switch (viewType) {
            case TYPE_LOADING :
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_loading, parent, false);
                return new LoadingViewHolder(view);
            case TYPE_HEADER :
                return new FixedViewHolder(mHeaderView);
            case TYPE_ERROR :
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_refresh, parent, false);
                return new ErrorViewHolder(view);
            case TYPE_CUSTOM :
                return onCreateCustomViewHolder(parent);
        }
        return null;
    }

    /**
     * Hook for the custom row, returning null unless overridden.
     */
    protected RecyclerView.ViewHolder onCreateCustomViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public void onAttachedToCanister(ICanister canister) {
        // The superclass stores the canister and notifies before the filter exists, so that first
        // pass counts unfiltered data.
        super.onAttachedToCanister(canister);

        // Built from the raw data. The default createFilter gives null, and getDataRoot then falls
        // back to the unfiltered root.
        mFilter = createFilter(((DataRootCanister) canister).getData());
        if (mPostponedFilter != null && mFilter != null) {
            mFilter.filter(mPostponedFilter);
        }

        if (mPager != null) {
            mPager.setPageMode(mPageMode);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_LOADING) {
            // Showing the loading footer starts the next page fetch. The fetch is skipped while
            // the canister is already loading, so rebinding during a fetch does not ask again.
            if (!getAdapterData().isLoading()) {
                mPager.requestNextPage();
            }
        }
        // Every row type gets its selected state from the position set, including header and
        // footer rows.
        holder.itemView.setSelected(isSelected(position));
    }

    @Override
    public void onCanisterInvalidated(ICanister canister, @Nullable Bundle fetchExtras) {
        // Cleared before the superclass notifies, so the rebind shows no footer row.
        mDataErrorRequired = false;
        mDataLoadingRequired = false;
        super.onCanisterInvalidated(canister, fetchExtras);
    }

    @Override
    public void onCanisterUpdated(ICanister canister, long token, @Nullable Bundle fetchExtras) {
        DataRootCanister dataRootCanister = ((DataRootCanister) canister);

        // Read before the filter is replaced, so an active filter carries over to new data even
        // when no text constraint was stored.
        boolean isFiltered = mFilter != null && mFilter.isFiltered();
        mFilter = createFilter(dataRootCanister.getData());

        if ((isFiltered || mPostponedFilter != null) && mFilter != null) {
            mFilter.filter(mPostponedFilter);
        }

        // Must follow the filter rebuild, because getDataRoot returns the filter when one exists.
        IDataRoot dataRoot = getDataRoot();
        if (dataRoot != null && dataRoot.getListSize() > 0) {
            // An empty list gets no footer at all. Otherwise the loading flag follows the pager's
            // next page, and an error always adds the error row.
            if (canister.hasError()) {
                mDataLoadingRequired = mPager != null && mPager.hasNextPage();
                mDataErrorRequired = true;
            } else {
                mDataErrorRequired = false;
                mDataLoadingRequired = mPager != null && mPager.hasNextPage();
            }
        } else {
            mDataErrorRequired = false;
            mDataLoadingRequired = false;
        }
        // The superclass records the token and notifies last, so the rebind sees the new filter
        // and flags.
        super.onCanisterUpdated(canister, token, fetchExtras);
    }

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder.
     */
    private static final int TYPE_LIST_ITEM = 0;
    private static final int TYPE_LOADING = 1;
    private static final int TYPE_ERROR = 2;
    private static final int TYPE_HEADER = 3;
    private static final int TYPE_CUSTOM = 4;

    @Override
    public IDataRoot getDataRoot() {
        // The filter is itself a data root, so once one exists the counts, view types and
        // getItemAs all read the filtered view.
        return mFilter != null ? mFilter : super.getDataRoot();
    }

    @Override
    public <T> T getItemAs(Class<T> c, int position) {

        int customViewPosition = getCustomViewPosition();
        // The variable is reused as an offset that is 1 only for rows after the custom row. With a
        // header and a custom row at 2, row 4 maps to item 4 − 1 − 1 = 2 and row 1 maps to item 0.
        customViewPosition = customViewPosition < 0 || position <= customViewPosition ? 0 : 1;

        return super.getItemAs(c, position - (mHeaderView != null ? 1 : 0) - customViewPosition);
    }

    /**
     * -1 means no custom row.
     */
    protected int getCustomViewPosition() {
        return -1;
    }

    public class LoadingViewHolder extends ListItemViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class ErrorViewHolder extends ListItemViewHolder {

        public ErrorViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Clicking the error footer asks the pager for the next page again.
         */
        @Override
        protected void onItemClick(int position) {
            super.onItemClick(position);
            if (mPager != null) {
                mPager.requestNextPage();
            }
        }

    }

    public class ListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ListItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        protected void onItemClick(int position) {
        }

        @Override
        public void onClick(View v) {

            // Negative when the holder has no adapter position, such as while it is being removed;
            // such clicks are dropped.
            int position = getAdapterPosition();

            if (position < 0) {
                return;
            }

            // The listener gets the first chance, and the holder's own onItemClick runs only when
            // there is no listener or it returns false.
            if (mItemClickListener == null || !mItemClickListener.onItemClick(position)) {
                onItemClick(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Reports the long click as unhandled when no listener is set.
            return mItemClickListener != null && mItemClickListener.onItemLongClick(getAdapterPosition());
        }
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        // An empty selection writes nothing, which the constructor reads back as no selection.
        if (!mSelections.isEmpty()) {
            ArrayList<Integer> list = new ArrayList<>();
            list.addAll(mSelections);
            b.putIntegerArrayList(EXTRA_SELECTION, list);
        }
        return b;
    }

    public void setPositionSelected(int position, boolean selected) {
        if (selected) {
            mSelections.add(position);
        } else {
            mSelections.remove(position);
        }
        // Only the row at that adapter position is rebound.
        notifyItemChanged(position);
    }

    public boolean isPositionSelected(int position) {
        return mSelections.contains(position);
    }

    public void clearSelection() {
        mSelections.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelections.size();
    }

    public Set<Integer> getSelectedPositions() {
        // Returns the adapter's own set, so changes made through it alter the selection without
        // notifying the adapter.
        return mSelections;
    }

    public boolean isSelected(int position) {
        return mSelections.contains(position);
    }

    public void removeHeaderView() {
        boolean hasHeader = mHeaderView != null;
        mHeaderView = null;
        // Notifies only when a header existed, so a second call does not remove row 0 again.
        if (hasHeader) {
            notifyItemRemoved(0);
        }
    }

    public class FixedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public FixedViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Header clicks go straight to the listener with no fallback, and its return value is
            // not used.
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return mItemClickListener != null && mItemClickListener.onItemLongClick(getAdapterPosition());
        }
    }

    public class ListFilter extends DataRootFilter {

        public ListFilter(IDataRoot dataRoot) {
            super(dataRoot);
        }

        @Override
        public IDataRoot copy() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            super.publishResults(constraint, results);
            // The base class publishes first, then the whole adapter rebinds against the filtered
            // data.
            AListDataRootCanisterRecyclerAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * The default supplies no filter, so filter() only records the constraint.
     */
    protected DataRootFilter createFilter(IDataRoot dataRoot) {
        return null;
    }

    public void filter(CharSequence constraint) {
        // Kept even when no filter exists yet, so one created by a later attach or update applies
        // it.
        mPostponedFilter = constraint;
        if (mFilter != null) {
            mFilter.filter(constraint);
        }
    }
}
