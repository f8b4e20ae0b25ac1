/*
 * Operations an outdoor quest screen exposes to its parts for driving playback and the surrounding
 * UI. These cover map clicks and up navigation, opening object details, the TA action bar and its
 * title, showing the objective, and selecting a TA by id. Drawer behaviours and their listeners
 * are looked up and registered under a string tag. A NowPlayingListener receives each
 * PlaybackDescriptor passed to onNowPlayingChange, and listeners are added and removed through a
 * matching register and unregister pair.
 */
package travel.opas.client.ui.quest.outdoor;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.ui.quest.outdoor.behavior.ABehaviour;
import travel.opas.client.ui.quest.outdoor.behavior.DrawerBehaviour;

public interface IOutdoorQuestPlaybackController {

    void onMapClicked(final boolean longClick);

    void onNavigationUp();

    void onOpenObjectDetails(IMTGObject object);

    IOutdoorQuestBinder getPlaybackBinder();

    void setTAActionBarShown(final boolean show);

    void setTAActionBarBackgroundShown(final boolean show);

    void onShowObjective();

    void onTaSelected(String id, boolean moveMapToSelected);

    void setTATitle(String title);

    void setTATitleShown(boolean visible);

    void registerBehaviourListener(String tag, ABehaviour.IDrawerBehaviourCallback listener);

    void unregisterBehaviourListener(String tag, ABehaviour.IDrawerBehaviourCallback listener);

    ABehaviour getBehaviour(String tag);

    void registerDrawerStateChangeListener(String tag, DrawerBehaviour.IDrawerStateChangeListener listener);

    void unregisterDrawerStateChangeListener(String tag, DrawerBehaviour.IDrawerStateChangeListener listener);

    void registerNowPlayingListener(NowPlayingListener nowPlayingListener);

    void unregisterNowPlayingListener(NowPlayingListener nowPlayingListener);

    public static interface NowPlayingListener {
        void onNowPlayingChange(PlaybackDescriptor playbackDescriptor);
    }
}
