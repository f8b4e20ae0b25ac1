package travel.opas.client.ui.base.recyclerview;

/**
 * An interface to notify an adapter that an item was moved or dismissed.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called with the adapter positions of the item's start and target.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called with the adapter position of the dismissed item.
     */
    void onItemDismiss(int position);
}
