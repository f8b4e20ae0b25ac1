/*
 * Adapter change callbacks whose methods are empty, so subclasses override only what they need.
 */
package travel.opas.client.ui.base.map;

public abstract class MapAdapterDataObserver {

    public void onChanged() {
    }

    public void onItemRangeChanged(int positionStart, int itemCount) {
    }
}
