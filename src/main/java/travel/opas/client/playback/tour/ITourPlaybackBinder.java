/*
 * Tour-specific binder contract built on the group playback binder. It adds sequential-play
 * control, visited-attraction and score counters, a per-child state lookup, and listeners for
 * child state changes and tour completion.
 */
package travel.opas.client.playback.tour;

import travel.opas.client.playback.IPlaybackGroupBinder;

public interface ITourPlaybackBinder extends IPlaybackGroupBinder {

    boolean isPlayInSequence();
    void setPlayInSequence(boolean playInSequence);
    boolean canPlayInSequence();
    int getTotalPlayedInSequence();

    int getTotalTACount();
    int getVisitedTACount();
    int getScore();
    int getMaxScore();
    int getScoreMultiplier();

    ChildObjectState getChildObjectState(String childObjUuid);
    boolean isPrepared();
    String getCategory();

    /**
     * Receives the reporting binder together with the child's UUID and its new state.
     */
    public static interface IChildChangeListener {
        void onChildNewState(ITourPlaybackBinder tourPlaybackBinder, String childUuid, ChildObjectState childObjectState);
    }

    void registerChildChangeListener(IChildChangeListener listener);
    void unregisterChildChangeListener(IChildChangeListener listener);

    public static interface ITourCompleteListener {
        void onTourComplete();
    }
    void registerTourCompleteListener(ITourCompleteListener listener);
    void unregisterTourCompleteListener(ITourCompleteListener listener);
}
