package travel.opas.client.ui.base.adapter;

import org.tellevik.core2.IModel;
import org.tellevik.core2.v1_2.ILocation;

import travel.opas.client.ui.base.map.MapAdapterDataObserver;
import travel.opas.client.ui.base.map.PinOptions;

/**
 * Interface for providing map data.
 */
public interface IMapAdapter {
    void setSelectedItem(int position);

    /**
     * Selects by uuid instead of position.
     */
    int setSelectedItem(String uuid);

    int getCount();

    /**
     * A negative value means nothing is selected; MTGObjectMapAdapter returns no location then.
     */
    int getSelectedItem();

    String getSelectedUUID();

    /**
     * Get location of the selected item.
     *
     * @return the location of the selected item or {@code null} if the item is not selected or doesn't define geo location.
     */
    ILocation getSelectedItemLocation();

    PinOptions getMarkerOptions(int position);

    IModel getModel();

    <T> T getItem(Class<T> clazz, int position);

    /**
     * Observers are told when the data set changes, e.g. after MTGObjectMapAdapter.add.
     */
    void registerDataSetObserver(MapAdapterDataObserver observer);

    void unregisterDataSetObserver(MapAdapterDataObserver observer);
}
