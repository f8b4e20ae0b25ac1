/*
 * Reads a data root out of the adapter's canister, treating a missing or invalidated canister as
 * having no data. It builds the model lookup and the list-item lookup on top of that, and each
 * returns null when no root is available.
 */
package org.tellevik.framework.data.adapter.recycler;

import androidx.recyclerview.widget.RecyclerView;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;

/**
 * Абстрактный адаптер для коробки, содержащей объект DataRoot
 */
public abstract class ADataRootCanisterRecyclerAdapter<D extends DataRootCanister, VH extends RecyclerView.ViewHolder> extends ACanisterRecyclerAdapter<D, VH> {

    public IDataRoot getDataRoot() {
        DataRootCanister canister = getAdapterData();
        // Null before a canister is attached and while it is invalidated.
        return canister != null && !canister.isInvalidated() ? canister.getData() : null;
    }

    public IModel getDataModel() {
        IDataRoot dataRoot = getDataRoot();
        return dataRoot != null ? dataRoot.getModel() : null;
    }

    public <T> T getItemAs(Class<T> c, int position) {
        IDataRoot root = getDataRoot();
        return root != null ? root.getListElement(c, position) : null;
    }
}
