/*
 * Declares what a playback made of several child objects exposes on top of IPlaybackBinder: its
 * children, the binder of the child currently playing, loading and preparing with progress
 * listeners, per-child media history queries, and listener registration for group events.
 * Callbacks in three of the four nested listener interfaces pass the group binder back, so one
 * listener object can serve several groups; IPlaybackPrepareListener's callbacks carry no binder.
 */
package travel.opas.client.playback;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.playback.single.ISinglePlaybackBinder;

/**
 * Group playback binder whose children are addressed by their object uuid. The same key is used
 * by getChildObject, isChildPlaying and the hasVisited/hasVideoPlayed family.
 */
public interface IPlaybackGroupBinder extends IPlaybackBinder
{
    ISinglePlaybackBinder getCurrentSinglePlaybackBinder();

    /**
     * Values reported with a child uuid through onPlaybackGroupObjectChanged.
     */
    enum ChildObjectState
    {
        ACTIVE,
        PLAYING,
        COMPLETE
    }

    interface IGroupPlaybackChildrenLoadListener
    {
        /**
         * Progress arrives as an int; the declaration sets no range for it.
         */
        void onPlaybackChildrenLoadingProgress(IPlaybackGroupBinder binder, int progress);

        void onPlaybackChildrenLoadingError(IPlaybackGroupBinder binder, PlaybackError error);

        void onPlaybackChildrenLoadingComplete(IPlaybackGroupBinder binder);
    }

    interface IPlaybackGroupListener
    {
        void onPlaybackGroupObjectChanged(IPlaybackGroupBinder binder, String childUuid,
                ChildObjectState state);

        /**
         * Pairs with onNewSinglePlaybackError: for a given descriptor a listener gets either the
         * new single binder or the error.
         */
        void onNewSinglePlayback(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor,
                ISinglePlaybackBinder singleBinder);

        void onNewSinglePlaybackError(IPlaybackGroupBinder binder, PlaybackDescriptor descriptor,
                PlaybackError e);

        void onPlaybackGroupReset(IPlaybackGroupBinder binder);
    }

    IMTGObject getChildObject(String childUuid);

    IDataRoot getChildren();

    /**
     * The listener given here is the one unregisterChildrenLoadListener removes; isChildrenLoading
     * and isChildrenLoaded report the state of this load.
     */
    void loadChildrenObject(IGroupPlaybackChildrenLoadListener listener, boolean numberChildObjectsBasedOnOrder);

    boolean isStarted();

    boolean isPreparing();

    boolean isChildrenLoading();

    boolean isChildrenLoaded();

    boolean isChildPlaying(String childUuid);

    void registerGroupPlaybackListener(IPlaybackGroupListener listener);

    void unregisterGroupPlaybackListener(IPlaybackGroupListener listener);

    /**
     * Receives the events of preparePlayback and is removed with
     * unregisterPlaybackPrepareListener.
     */
    interface IPlaybackPrepareListener
    {
        void onPlaybackPrepareStarted();

        void onPlaybackPrepareProgress(int progress);

        void onPlaybackPrepareError(PlaybackError error);

        void onPlaybackPrepareComplete();

        void onPlaybackPrepareCanceled();
    }

    interface IPlaybackChildrenMediaListener
    {
        /**
         * Each media callback names the child by the same uuid that the matching hasVideoPlayed,
         * hasAudioPlayed or hasQuizAnswered query takes.
         */
        void onPlaybackChildVideoPlayed(IPlaybackGroupBinder binder, String childUuid);

        void onPlaybackChildAudioPlayed(IPlaybackGroupBinder binder, String childUuid);

        void onPlaybackChildQuizAnswered(IPlaybackGroupBinder binder, String childUuid);
    }

    void registerPlaybackChildrenMediaListener(IPlaybackChildrenMediaListener listener);

    void unregisterPlaybackChildrenMediaListener(IPlaybackChildrenMediaListener listener);

    boolean hasVideoPlayed(String childUuid);

    boolean hasAudioPlayed(String childUuid);

    /**
     * Unlike the other history queries, this one takes an extra flag, correctOnly.
     */
    boolean hasQuizAnswered(String childUuid, boolean correctOnly);

    boolean hasVisited(String childUuid);

    void preparePlayback(IPlaybackPrepareListener listener);

    void unregisterPlaybackPrepareListener(IPlaybackPrepareListener listener);

    void cancelPreparing();

    boolean contains(PlaybackDescriptor descriptor);

    void unregisterChildrenLoadListener(IGroupPlaybackChildrenLoadListener listener);
}
