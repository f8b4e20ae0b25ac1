package org.tellevik.framework.data.adapter;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;

/*
Adapter uses IDataRoot as canister data, so it's easy to receive main data object (list or object) and to iterate it
 */
public abstract class ADataRootCanisterAdapter<D extends DataRootCanister> extends ACanisterAdapter<D> {

    @Override
    public Object getItem(int position) {
        // Throws instead of returning null if no canister is attached yet, because getDataRoot
        // does.
        return getItemAs(Object.class, position);
    }

    public <T> T getItemAs(Class<T> clazz, int position) {
        IDataRoot data = getDataRoot();
        if (data != null)
            return data.getListElement(clazz, position);
        return null;
    }

    /*
    Returns canister main data as IDataRoot
     */
    public IDataRoot getDataRoot() {
        Canister canisterData = getAdapterData();
        // Fails loudly, so any item or count lookup before attachment throws rather than returning
        // empty.
        if (canisterData == null)
            throw new RuntimeException("Data is not provided");

        return (IDataRoot) canisterData.getData();
    }

    /*
    Returns canister main data model or null
     */
    public IModel getDataModel() {
        IDataRoot canisterData = getDataRoot();
        // Only a canister with null data yields null here; with no canister attached this throws.
        return (canisterData != null) ? canisterData.getModel() : null;
    }

}
