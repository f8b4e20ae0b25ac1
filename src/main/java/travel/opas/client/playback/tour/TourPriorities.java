/*
 * Classifies a tour object as a tourist attraction, a story with trigger zones, or a story without
 * them, and maps the class to a priority number. The playback pool uses these numbers to rank
 * playbacks.
 */
package travel.opas.client.playback.tour;

import org.tellevik.core2.v1_2.IMTGObject;

public class TourPriorities {
    public enum ObjectType {TOURIST_ATTRACTION, GEO_NAVIGATION_STORY, NON_GEO_NAVIGATION_STORY}

    public static int getPriority(IMTGObject mtgObject) {
        return getPriority(identifyObjectType(mtgObject));
    }

    public static ObjectType identifyObjectType(IMTGObject mtgObject) {
        // A null object, or one that is not story navigation, is treated as a tourist attraction.
        if (mtgObject != null && mtgObject.isStoryNavigation()) {
            if (mtgObject.getTriggerZones() != null && !mtgObject.getTriggerZones().isEmpty()) {
                return ObjectType.GEO_NAVIGATION_STORY;
            } else {
                return ObjectType.NON_GEO_NAVIGATION_STORY;
            }
        } else {
            return ObjectType.TOURIST_ATTRACTION;
        }
    }

    public static int getPriority(ObjectType objectType) {
        // Both kinds of story rank 2, above tourist attractions at 1, so a story playback stays
        // above an attraction.
        switch (objectType) {
            case TOURIST_ATTRACTION:
                return 1;

            case GEO_NAVIGATION_STORY:
            case NON_GEO_NAVIGATION_STORY:
                return 2;

            default:
                throw new RuntimeException("Unknown object type " + objectType);
        }
    }
}
