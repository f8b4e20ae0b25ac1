/*
 * Presents a filtered view of a list-shaped IDataRoot. performFiltering asks the model's filter
 * about each source index and collects the ones that match, publishResults stores that index list,
 * and getListSize and getListElement then read through it. An empty constraint gives results with
 * no values, which clears the map and shows the whole list again. All other reads go straight to
 * the wrapped root.
 */
package org.tellevik.core2;

import android.text.TextUtils;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class DataRootFilter extends Filter implements IDataRoot {
    private final IDataRoot mData;
    private ArrayList<Integer> mMap;

    public DataRootFilter(IDataRoot data) {
        // A null root is accepted, and getListSize then reports 0 while unfiltered.
        if (data != null && !data.isList())
            throw new RuntimeException("Data instance is not a list");
        mData = data;
    }

    @Override
    public IModel getModel() {
        return mData.getModel();
    }

    @Override
    public <T> T getData(Class<T> type) throws IllegalArgumentException {
        return mData.getData(type);
    }

    @Override
    public boolean isList() {
        return mData.isList();
    }

    @Override
    public <T> Iterator<T> getIterator(Class<T> type) throws IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> List<T> getDataAsList(Class<T> type) throws IllegalArgumentException {
        return mData.getDataAsList(type);
    }

    @Override
    public <T> T getListElement(Class<T> type, int position) throws IllegalArgumentException {
        return mData.getListElement(type, getMappedIndex(position));
    }

    @Override
    public int getListSize() {
        if (mMap != null) {
            return mMap.size();
        } else if (mData != null) {
            return mData.getListSize();
        } else {
            return 0;
        }
    }

    @Override
    public void removeListItem(int position) throws IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IMetadata getMetadata() {
        return mData.getMetadata();
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();

        if (!TextUtils.isEmpty(constraint) && mData != null) {
            IModel model = getModel();
            final int count = mData.getListSize();
            ArrayList<Integer> newValues = new ArrayList<Integer>(count);

            for (int i = 0; i < count; i++) {
                if (model.filter(mData, constraint, i)) {
                    newValues.add(i);
                }
            }

            results.count = newValues.size();
            results.values = newValues;
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Android's Filter runs performFiltering on a worker thread and this method on the UI
        // thread, so mMap is only replaced here. Example: with five items where 1 and 3 match, the
        // map is [1, 3], the size is 2, and position 1 reads source item 3.
        mMap = (ArrayList<Integer>)results.values;
    }

    /**
     * Without a map, positions pass through unchanged.
     */
    private int getMappedIndex(int index) {
        if (mMap != null) {
            return mMap.get(index);
        }
        return index;
    }

    public boolean isFiltered() {
        return mMap != null;
    }
}
