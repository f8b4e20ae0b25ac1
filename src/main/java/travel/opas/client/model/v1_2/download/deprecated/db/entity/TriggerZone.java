/*
 * A Parcelable, Gson-mapped trigger zone, stored either as a polygon-corner string or as a circle
 * with latitude, longitude, altitude and radius, with a type string beside them. Nothing here
 * checks which form is filled: all six fields are written, read, compared and hashed together. The
 * Parcel layout is two strings followed by four floats, and readFromParcel must keep that order.
 */
package travel.opas.client.model.v1_2.download.deprecated.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class TriggerZone implements Parcelable {

    @SerializedName("type")
    private String type;

    /**
     * Kept as one raw string; no parsing of corners happens in this class.
     */
    @SerializedName("polygon_corners")
    private String polygonCorners;

    /**
     * Float fields default to 0 when the JSON key is absent, so an unset circle reads as all zeros
     * rather than null.
     */
    @SerializedName("circle_latitude")
    private float circleLatitude;

    @SerializedName("circle_longitude")
    private float circleLongitude;

    @SerializedName("circle_altitude")
    private float circleAltitude;

    @SerializedName("circle_radius")
    private float circleRadius;

    public TriggerZone() {
        super();
    }

    private TriggerZone(Parcel source) {
        // Shares readFromParcel so the field order for reading lives in one place.
        readFromParcel(source);
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPolygonCorners(String polygonCorners) {
        this.polygonCorners = polygonCorners;
    }

    public void setCircleLatitude(float circleLatitude) {
        this.circleLatitude = circleLatitude;
    }

    public void setCircleLongitude(float circleLongitude) {
        this.circleLongitude = circleLongitude;
    }

    public void setCircleAltitude(float circleAltitude) {
        this.circleAltitude = circleAltitude;
    }

    public void setCircleRadius(float circleRadius) {
        this.circleRadius = circleRadius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
       	// Strings come first, then the four floats; readFromParcel reads them back in exactly this
       	// order, and a mismatch would put float bytes into string slots.
       	dest.writeString(type);
        dest.writeString(polygonCorners);
        dest.writeFloat(circleLatitude);
        dest.writeFloat(circleLongitude);
        dest.writeFloat(circleAltitude);
        dest.writeFloat(circleRadius);
    }

    private void readFromParcel(Parcel in) {
        // Mirrors writeToParcel field by field; any field added to one method must be added at the
        // same position in the other.
        type = in.readString();
        polygonCorners = in.readString();
        circleLatitude = in.readFloat();
        circleLongitude = in.readFloat();
        circleAltitude = in.readFloat();
        circleRadius = in.readFloat();
    }

    @Override
    public boolean equals(final Object other) {

        if (other == null) {
            return false;
        }

        if (other == this) {
            return true;
        }

        if (other.getClass() != getClass()) {
            return false;
        }

        TriggerZone otherTriggerZone = (TriggerZone) other;

        // EqualsBuilder compares the floats by their bit patterns, so two NaN values are equal,
        // but 0.0 and -0.0 are not.
        return (
            (
                new EqualsBuilder().
                    append(type, otherTriggerZone.type).
                    append(polygonCorners, otherTriggerZone.polygonCorners).
                    append(circleLatitude, otherTriggerZone.circleLatitude).
                    append(circleLongitude, otherTriggerZone.circleLongitude).
                    append(circleAltitude, otherTriggerZone.circleAltitude).
                    append(circleRadius, otherTriggerZone.circleRadius)
            ).isEquals()
        );
    }

    @Override
    public int hashCode() {
        // Appends the same six fields in the same order that equals compares, so equal zones
        // always produce equal hashes.
        return new HashCodeBuilder(17, 37).
            append(type).
            append(polygonCorners).
            append(circleLatitude).
            append(circleLongitude).
            append(circleAltitude).
            append(circleRadius).
            hashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).
            append("type", type).
            append("polygonCorners", polygonCorners).
            append("circleLatitude", circleLatitude).
            append("circleLongitude", circleLongitude).
            append("circleAltitude", circleAltitude).
            append("circleRadius", circleRadius).
            toString();
    }

    /**
     * Lets Parcel.readList in MTGObject rebuild each zone through the private Parcel constructor.
     */
    public static final Creator<TriggerZone> CREATOR = new Creator<TriggerZone>() {
        @Override
        public TriggerZone createFromParcel(Parcel in) {
            return new TriggerZone(in);
        }

        @Override
        public TriggerZone[] newArray(int size) {
            return new TriggerZone[size];
        }
    };

}
