/*
 * Keeps two strings, a route and its bounds, which Gson fills and a Parcel carries. Both stay as
 * raw text, and nothing here splits the comma-separated values.
 */
package travel.opas.client.model.v1_2.download.deprecated.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Map of an object: its route and its bounds as comma-separated values.
 * Gson-mapped and Parcelable; the parcel holds the fields in declaration order.
 */
public class Map implements Parcelable {
    @SerializedName("route")
    private String route;
    @SerializedName("bounds")
    private String bounds;

    public Map() {
    }

    /**
     * Reads route then bounds, the order writeToParcel uses.
     */
    private Map(Parcel in) {
        route = in.readString();
        bounds = in.readString();
    }

    /**
     * Stored as given; no format check is made on the route text.
     */
    public void setRoute(String route) {
        this.route = route;
    }

    public void setBounds(String bounds) {
        this.bounds = bounds;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(route);
        dest.writeString(bounds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) return false;
        if (otherObject == this) return true;
        if (otherObject.getClass() != getClass()) return false;

        Map other = (Map) otherObject;
        // Both strings must match, with null equal only to null.
        return new EqualsBuilder()
                .append(route, other.route)
                .append(bounds, other.bounds)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // With both fields null the result is 17 * 37 * 37 = 23273, since each null append only
        // multiplies the total by 37.
        return new HashCodeBuilder(17, 37)
                .append(route)
                .append(bounds)
                .hashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("route", route)
                .append("bounds", bounds)
                .toString();
    }

    /**
     * Lets Android recreate a Map from a Parcel; Map here means this class, not java.util.Map.
     */
    public static final Parcelable.Creator<Map> CREATOR = new Parcelable.Creator<Map>() {
        public Map createFromParcel(Parcel in) {
            return new Map(in);
        }

        public Map[] newArray(int size) {
            return new Map[size];
        }
    };
}
