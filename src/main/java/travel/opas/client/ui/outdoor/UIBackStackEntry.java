/*
 * Records one entry of the outdoor UI back stack as a non-zero screen id plus a map from drawer
 * tag to drawer state and animate flag. writeToParcel and the private Parcel constructor must use
 * the same field order.
 */
package travel.opas.client.ui.outdoor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import travel.opas.client.ui.outdoor.behaviour.DrawerBehaviour;

/**
 * Entry of the UI navigation back stack: a screen and the states of its drawers.
 */
public final class UIBackStackEntry implements Parcelable {

    public static final Creator<UIBackStackEntry> CREATOR = new Creator<UIBackStackEntry>() {

        @Override
        public UIBackStackEntry createFromParcel(Parcel in) {
            return new UIBackStackEntry(in);
        }

        @Override
        public UIBackStackEntry[] newArray(int size) {
            return new UIBackStackEntry[size];
        }
    };

    /**
     * Never 0 when built through the public constructor, which throws for 0; the Parcel
     * constructor does not check it.
     */
    private final int mScreenName;

    private HashMap<String, DrawerState> mDrawersStates;

    public UIBackStackEntry(int screenName) {
        mDrawersStates = new HashMap<>();

        mScreenName = screenName;

        // The check runs after assignment, but the exception aborts construction, so no entry with
        // screen 0 escapes this constructor.
        if (screenName == 0) throw new RuntimeException();
    }

    private UIBackStackEntry(Parcel parcel) {
        mDrawersStates = new HashMap<>();
        // Read order: screen id, drawer count, then for each drawer its tag, its serialized state
        // and its animate int.
        mScreenName = parcel.readInt();

        final int size = parcel.readInt();
        for (int i = 0; i < size; i++) {
            String key = parcel.readString();
            DrawerBehaviour.State state = (DrawerBehaviour.State) parcel.readSerializable();
            // Any positive int is read as true; writeToParcel only writes 1 or 0.
            int inAnimate = parcel.readInt();
            // A repeated tag would overwrite the earlier entry, as in addDrawerState.
            addDrawerState(key, state, inAnimate > 0);
        }
    }

    public int getScreenName() {
        return mScreenName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mScreenName);

        parcel.writeInt(mDrawersStates.size());
        // HashMap order is unspecified, which is harmless because the reader rebuilds a map keyed
        // by tag.
        for (String key : mDrawersStates.keySet()) {
            DrawerState drawerState = mDrawersStates.get(key);
            parcel.writeString(key);
            parcel.writeSerializable(drawerState.mState);
            parcel.writeInt(drawerState.mAnimate ? 1 : 0);
        }
    }

    /**
     * Replaces any state already stored for the same tag and returns this, so calls can be
     * chained.
     */
    public UIBackStackEntry addDrawerState(String drawerTag, DrawerBehaviour.State state, boolean animate) {

        mDrawersStates.put(drawerTag, new DrawerState(state, animate));

        return this;
    }

    /**
     * Returns the live map, so changes made by a caller also change what this entry writes to a
     * parcel.
     */
    public HashMap<String, DrawerState> getStates() {
        return mDrawersStates;
    }

    /**
     * Pairs a drawer state with whether its change should be animated; neither value can be
     * changed after construction.
     */
    public static final class DrawerState {

        private boolean mAnimate;
        private DrawerBehaviour.State mState;

        DrawerState(DrawerBehaviour.State state, boolean animate) {
            mAnimate = animate;
            mState = state;
        }

        public boolean isAnimate() {
            return mAnimate;
        }

        public DrawerBehaviour.State getState() {
            return mState;
        }
    }
}
