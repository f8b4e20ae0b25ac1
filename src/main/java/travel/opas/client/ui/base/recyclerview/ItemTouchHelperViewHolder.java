package travel.opas.client.ui.base.recyclerview;

/**
 * An interface to allow view holder to react when it is being dragged.
 */

public interface ItemTouchHelperViewHolder {

    /**
     * Called when the holder starts being dragged; onItemClear ends that state.
     */
    void onItemSelected();

    void onItemClear();
}
