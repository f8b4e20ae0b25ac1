/*
 * Exposes a map trigger zone's object UUID and its enabled and next flags.
 */
package travel.opas.client.ui.base.map;

public interface IMapTriggerZone {

    String getObjectUuid();

    void setEnable(boolean enable);

    void setNext(boolean next);
}
