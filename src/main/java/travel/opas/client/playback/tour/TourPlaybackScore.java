package travel.opas.client.playback.tour;

/**
 * Score is 20 per visited POI. The multiplier depends on the share of POIs visited.
 */
public class TourPlaybackScore {
    private int mTotalTACount;
    private int mVisitedTACount;
    private int mScore;

    public TourPlaybackScore(int totalTACount) {
        mTotalTACount = totalTACount;
    }

    public int getTotalTACount() {
        return mTotalTACount;
    }

    public int getVisitedTACount() {
        return mVisitedTACount;
    }

    public void incrementVisitedTACount() {
        mVisitedTACount++;

        mScore = mVisitedTACount * 20;
    }

    // score attuale: POI visitati * 20 score
    public int getScore() {
        return mScore;
    }

    // multiplier corrente: 3 se arrivato a tutti i POI, 2 se ha raggiunto almeno la metà dei POI ed 1 per meno della metà dei POI
    public int getMultiplier() {
        final int multiplier;
        // With 0 POIs and 0 visited, this already gives 3.
        if (mVisitedTACount == mTotalTACount) {
            multiplier = 3;
        } else if (mVisitedTACount * 2 >= mTotalTACount) {
            multiplier = 2;
        } else {
            multiplier = 1;
        }

        return multiplier;
    }

    // max score: POI totali nel tour * 20 score * il multiplier max (3)
    public int getMaxScore() {
        // For example, 5 POIs give a maximum of 300.
        return mTotalTACount * 20 * 3;
    }

    /**
     * The total count is kept; only progress is cleared.
     */
    public void reset() {
        mVisitedTACount = 0;
        mScore = 0;
    }
}
