/*
 * Treats several trigger zones that belong to one object as a single zone. The constructor checks
 * that the group is non-empty and that all zones share one object UUID. Enable and next changes
 * are then passed on to each member.
 */
package travel.opas.client.ui.base.map;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class MapTriggerZoneGroup implements IMapTriggerZone {

    private LinkedList<IMapTriggerZone> mZones = new LinkedList<>();

    /**
     * Throws for a null or empty collection, or when any zone's object UUID differs from the first
     * zone's; the zones are copied only after every check passes.
     */
    public MapTriggerZoneGroup(Collection<? extends IMapTriggerZone> zones) {
        if (zones == null || zones.isEmpty()) {
            throw new RuntimeException("Empty list of zones is not allowed");
        }

        String uuid = null;
        for (IMapTriggerZone zone : zones) {
            if (uuid == null) {
                uuid = zone.getObjectUuid();
            } else if (!uuid.equals(zone.getObjectUuid())) {
                throw new RuntimeException("List contains zones with different object UUIDs");
            }
        }

        mZones.addAll(zones);
    }

    @Override
    public String getObjectUuid() {
        // The constructor made every member share this UUID, so the first zone stands for all of
        // them.
        return mZones.getFirst().getObjectUuid();
    }

    @Override
    public void setEnable(boolean enable) {
        for (IMapTriggerZone zone : mZones) {
            zone.setEnable(enable);
        }
    }

    @Override
    public void setNext(boolean next) {
        for (IMapTriggerZone zone : mZones) {
            zone.setNext(next);
        }
    }

    /**
     * Returns the internal list itself, so changes made through it change the group.
     */
    public List<IMapTriggerZone> getZones() {
        return mZones;
    }
}
