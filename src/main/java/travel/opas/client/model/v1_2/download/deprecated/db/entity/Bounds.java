/*
 * Holds a latitude/longitude box as four floats and carries it between Android components as a
 * parcel. Equality, hashing and the text form all cover the same four fields.
 */
package travel.opas.client.model.v1_2.download.deprecated.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class Bounds implements Parcelable {
    private float minLatitude;
    private float minLongitude;
    private float maxLatitude;
    private float maxLongitude;

    public Bounds() {

    };

    /**
     * Only CREATOR calls this. Fields are read back in the exact order writeToParcel wrote them,
     * so the two methods must change together.
     */
    private Bounds(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is min latitude, min longitude, max latitude, max longitude. A parcel has no
        // field names, so readFromParcel depends on this order.
        dest.writeFloat(minLatitude);
        dest.writeFloat(minLongitude);
        dest.writeFloat(maxLatitude);
        dest.writeFloat(maxLongitude);
    }

    private void readFromParcel(Parcel in) {
        minLatitude = in.readFloat();
        minLongitude = in.readFloat();
        maxLatitude = in.readFloat();
        maxLongitude = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) return false;
        if (otherObject == this) return true;
        // This checks for the exact class rather than using instanceof, so a subclass instance
        // never equals a plain Bounds.
        if (otherObject.getClass() != getClass()) return false;

        Bounds other = (Bounds) otherObject;
        // EqualsBuilder compares floats by their bit patterns, so NaN matches NaN while 0.0 and
        // -0.0 differ.
        return new EqualsBuilder()
                .append(minLatitude, other.minLatitude)
                .append(minLongitude, other.minLongitude)
                .append(maxLatitude, other.maxLatitude)
                .append(maxLongitude, other.maxLongitude)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // The hash covers the same four fields that equals compares, so equal bounds always hash
        // alike. HashCodeBuilder requires both seeds to be odd.
        return new HashCodeBuilder(17, 37).
                append(minLatitude).
                append(minLongitude).
                append(maxLatitude).
                append(maxLongitude).
                hashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("minLatitude", minLatitude)
                .append("minLongitude", minLongitude)
                .append("maxLatitude", maxLatitude)
                .append("maxLongitude", maxLongitude)
                .toString();
    }

    /**
     * Android finds this field by the name CREATOR when it rebuilds a Bounds, or an array of them,
     * from a parcel.
     */
    public static final Parcelable.Creator<Bounds> CREATOR = new Parcelable.Creator<Bounds>() {
        public Bounds createFromParcel(Parcel in) {
            return new Bounds(in);
        }

        public Bounds[] newArray(int size) {
            return new Bounds[size];
        }
    };
}
