/*
 * Declares the controller that outdoor playback views call into. It covers TA title, status and
 * action-bar toggles, TA selection and map clicks, object details and bookmarks, and listeners for
 * behaviours and drawers keyed by a behaviour tag.
 */
package travel.opas.client.ui.outdoor;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.ui.base.behavior.ABehaviour;
import travel.opas.client.ui.outdoor.behaviour.DrawerBehaviour;

public interface IBaseOutdoorPlaybackController {
    /**
     * Screens of the playback UI. The TA view has collapsed and full states, and the progress view
     * has half-expanded and expanded states.
     */
    enum PlaybackScreen {
        SCREEN_PLAYBACK_TA_COLLAPSED,
        SCREEN_PLAYBACK_TA_FULL,
        SCREEN_PLAYBACK_MAP,
        SCREEN_PLAYBACK_PROGRESS_HALF_EXPANDED,
        SCREEN_PLAYBACK_PROGRESS_EXPANDED,
        SCREEN_PLAYBACK_DETAILS,
        SCREEN_PLAYBACK_RESULT,
    }

    void setTATitle(String text);

    void setTATitleShown(boolean show);

    void setStatus(String status);

    void setTAActionBarShown(boolean actionBarShown);

    void setTAActionBarBackgroundShown(boolean backgroundShown);

    /**
     * The second argument states whether the map should also move to the selected TA.
     */
    void onTaSelected(String taUuid, boolean moveMapToSelected);

    IPlaybackGroupBinder getPlaybackGroupBinder();

    /**
     * A single callback serves both click kinds, told apart by the flag.
     */
    void onMapClicked(boolean longClick);

    ABehaviour getBehaviour(String behaviorTag);

    void invalidateDetailsOptionsMenu();

    void onOpenObjectDetails(IMTGObject object);

    void onNavigationUp();

    boolean isTABookmarked(String uuid);

    void onDetailsTABookmarked(IMTGObject taData);

    /**
     * Registration is keyed by behaviour tag, and each register call has a matching unregister
     * call taking the same tag and listener.
     */
    void registerBehaviourListener(String behaviourTag, ABehaviour.IDrawerBehaviourCallback listener);

    void unregisterBehaviourListener(String behaviourTag, ABehaviour.IDrawerBehaviourCallback listener);

    void registerDrawerStateChangeListener(String behaviourTag, DrawerBehaviour.IDrawerStateChangeListener listener);

    void unregisterDrawerStateChangeListener(String behaviourTag, DrawerBehaviour.IDrawerStateChangeListener listener);
}
