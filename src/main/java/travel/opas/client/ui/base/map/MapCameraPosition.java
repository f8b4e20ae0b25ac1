/*
 * Holds an immutable snapshot of a map camera: its zoom level, its centre, and its north-east and
 * south-west bounds. It implements Parcelable so it can be saved and restored through a Parcel,
 * for example across an Android lifecycle change. writeToParcel and the private Parcel constructor
 * must keep the same field order.
 */
package travel.opas.client.ui.base.map;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class MapCameraPosition implements Parcelable {

    private final Location mCenter;

    private final int mZoomLevel;

    private final Location mBoundNorthEast;

    private final Location mBoundSouthWest;

    public MapCameraPosition(int zoomLevel, Location center, Location boundNorthEast, Location boundSouthWest) {
        mZoomLevel = zoomLevel;
        mCenter = center;
        mBoundNorthEast = boundNorthEast;
        mBoundSouthWest = boundSouthWest;
    }

    /**
     * Reads in the order writeToParcel writes: zoom, centre, north-east bound, then south-west
     * bound; changing one order without the other would restore the fields into the wrong slots.
     */
    private MapCameraPosition(Parcel in) {
        this(in.readInt(), (Location) in.readParcelable(Location.class.getClassLoader()),
                (Location) in.readParcelable(Location.class.getClassLoader()), (Location) in.readParcelable(Location.class.getClassLoader()));
    }

    public Location getCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public Location getBoundNorthEast() {
        return mBoundNorthEast;
    }

    public Location getBoundSouthWest() {
        return mBoundSouthWest;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mZoomLevel);
        dest.writeParcelable(mCenter, 0);
        dest.writeParcelable(mBoundNorthEast, 0);
        dest.writeParcelable(mBoundSouthWest, 0);
    }

    @Override
    public String toString() {
        // Includes only the zoom and centre, not the bounds.
        return String.format("camera position [%d, %s]", mZoomLevel, mCenter.toString());
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<MapCameraPosition> CREATOR = new Parcelable.Creator<MapCameraPosition>() {

        public MapCameraPosition createFromParcel(Parcel in) {
            return new MapCameraPosition(in);
        }

        public MapCameraPosition[] newArray(int size) {
            return new MapCameraPosition[size];
        }
    };
}
