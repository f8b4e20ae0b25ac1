/*
 * Map trigger zone that keeps an enabled flag and a "next" flag and asks its subclass to redraw
 * only when either one actually changes. The subclass receives two derived values: open, which is
 * true when the zone is next or enabled, and next itself. The colour data gives a regular and a
 * next-state fill and stroke colour for the subclass to use when drawing.
 */
package travel.opas.client.ui.base.map;

public abstract class AMapTriggerZone implements IMapTriggerZone {
    private final String mUuid;
    protected final MapTriggerZoneColorData mColorData;
    private boolean mIsEnabled;
    /**
     * Starts false; the constructor does not call refresh, so a new zone is not drawn until one of
     * the flags changes.
     */
    private boolean mIsNext;

    public AMapTriggerZone(String uid, boolean state, MapTriggerZoneColorData colorData) {
        mUuid = uid;
        mColorData = colorData;
        mIsEnabled = state;
    }

    /*
     * This trigger zone uuid.
     */
    @Override
    public String getObjectUuid() {
        return mUuid;
    }

    @Override
    public void setEnable(boolean state) {
        // Setting the same value again does nothing, so repeated calls do not cause redraws.
        if(mIsEnabled != state) {
            mIsEnabled = state;
            refreshInternal();
        }
    }

    @Override
    public void setNext(boolean next) {
        if(mIsNext != next) {
            mIsNext = next;
            refreshInternal();
        }
    }

    private void refreshInternal(){
        // A zone marked next is drawn as open even if it is disabled: enabled=false and next=true
        // gives refresh(true, true).
        refresh(mIsNext || mIsEnabled, mIsNext);
    }

    protected abstract void refresh(boolean isOpen, boolean isNext);

    public static class MapTriggerZoneColorData {
        public final int mRegularFillColor;
        public final int mRegularStrokeColor;
        public final int mNextStateFillColor;
        public final int mNextStateStrokeColor;

        public MapTriggerZoneColorData(int regularFillColor, int regularStrokeColor, int nextStateFillColor, int nextStateStrokeColor) {
            super();
            mRegularFillColor = regularFillColor;
            mRegularStrokeColor = regularStrokeColor;
            mNextStateFillColor = nextStateFillColor;
            mNextStateStrokeColor = nextStateStrokeColor;
        }
    }
}
