/*
 * Receives the map camera position each time it changes.
 */
package travel.opas.client.ui.base.map;

public interface IMapCameraListener {

    void onNewCameraPosition(MapCameraPosition position);
}
