/*
 * Base map adapter that holds one selected position and an observable reporting changes to
 * registered MapAdapterDataObserver instances. A selection change notifies the old and the new
 * position, each as a one-item range change, so observers refresh just those items.
 */
package travel.opas.client.ui.base.adapter;

import travel.opas.client.ui.base.map.MapAdapterDataObservable;
import travel.opas.client.ui.base.map.MapAdapterDataObserver;

public abstract class AMapAdapter
        implements IMapAdapter

{

    private final MapAdapterDataObservable mDataSetObservable = new MapAdapterDataObservable();

    /**
     * -1 means that no item is selected.
     */
    protected int mSelectedItem = -1;

    //-----------------------------------------------------------------------------------
    @Override
    public void setSelectedItem(int position)
    {
        int prevSelected = mSelectedItem;
        mSelectedItem = position;

        // Negative positions are not notified, so setSelectedItem(-1) refreshes only the
        // previously selected item. Moving the selection from 3 to 5 notifies items 3 and 5.
        if (prevSelected >= 0)
        {
            notifyItemChanged(prevSelected);
        }
        if (position >= 0)
        {
            notifyItemChanged(position);
        }
    }

    @Override
    public int getSelectedItem()
    {
        return mSelectedItem;
    }

    protected void clearSelectionInternal()
    {
        // Observers are not notified of this change.
        mSelectedItem = -1;
    }

    @Override
    public void registerDataSetObserver(MapAdapterDataObserver observer)
    {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(MapAdapterDataObserver observer)
    {
        mDataSetObservable.unregisterObserver(observer);
    }

    //-----------------------------------------------------------------------------------
    public void notifyDataSetChanged()
    {
        mDataSetObservable.notifyChanged();
    }

    public void notifyItemChanged(int position)
    {
        mDataSetObservable.notifyItemRangeChanged(position, 1);
    }

    public void notifyItemRangeChanged(int positionStart, int itemCount)
    {
        mDataSetObservable.notifyItemRangeChanged(positionStart, itemCount);
    }
}
