/*
 * Holds three float coordinates and five strings for one object's position and area, filled by
 * Gson from the JSON keys and passed between components in a Parcel. In the parcel, floats and
 * strings follow the sequence float, string, float, float, then four strings, so the write side
 * and the read side must change together. equals and hashCode use commons-lang builders that
 * compare and hash floats by their bit patterns, which keeps their results consistent for NaN and
 * signed zero.
 */
package travel.opas.client.model.v1_2.download.deprecated.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Location of an object: coordinates, exhibit number, IP and its city and country.
 * Gson-mapped and Parcelable; the parcel holds the fields in declaration order.
 */
public class Location implements Parcelable {
    /**
     * Gson leaves a primitive at 0 when its key is absent, so a missing coordinate cannot be told
     * apart from a real zero.
     */
    @SerializedName("altitude")
    private float altitude;
    @SerializedName("ip")
    private String ip;
    @SerializedName("latitude")
    private float latitude;
    @SerializedName("longitude")
    private float longitude;
    @SerializedName("number")
    private String number;
    @SerializedName("city_uuid")
    private String cityUuid;
    @SerializedName("country_code")
    private String countryCode;
    @SerializedName("country_uuid")
    private String countryUuid;

    public Location() {
    }

    /**
     * Reads in the exact write order; any change to the field order must be made here and in
     * writeToParcel together.
     */
    private Location(Parcel in) {
        altitude = in.readFloat();
        ip = in.readString();
        latitude = in.readFloat();
        longitude = in.readFloat();
        number = in.readString();
        cityUuid = in.readString();
        countryCode = in.readString();
        countryUuid = in.readString();
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setCityUuid(String cityUuid) {
        this.cityUuid = cityUuid;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryUuid(String countryUuid) {
        this.countryUuid = countryUuid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(altitude);
        dest.writeString(ip);
        dest.writeFloat(latitude);
        dest.writeFloat(longitude);
        dest.writeString(number);
        dest.writeString(cityUuid);
        dest.writeString(countryCode);
        dest.writeString(countryUuid);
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

        Location other = (Location) otherObject;
        // EqualsBuilder compares each float through Float.floatToIntBits, so NaN equals NaN while
        // 0.0f and -0.0f are unequal, unlike with the == operator.
        return new EqualsBuilder()
                .append(altitude, other.altitude)
                .append(ip, other.ip)
                .append(latitude, other.latitude)
                .append(longitude, other.longitude)
                .append(number, other.number)
                .append(cityUuid, other.cityUuid)
                .append(countryCode, other.countryCode)
                .append(countryUuid, other.countryUuid)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Floats are hashed by the same bit patterns that equals uses, so objects that compare
        // equal share a hash. An all-default Location hashes to 17 multiplied by 37 eight times,
        // with int overflow.
        return new HashCodeBuilder(17, 37)
                .append(altitude)
                .append(ip)
                .append(latitude)
                .append(longitude)
                .append(number)
                .append(cityUuid)
                .append(countryCode)
                .append(countryUuid)
                .hashCode();
    }

    @Override
    public String toString() {
        // Output uses the default ToStringBuilder style: the class name, an identity hash, then
        // field=value pairs in brackets, with null strings shown as <null>.
        return new ToStringBuilder(this)
                .append("altitude", altitude)
                .append("ip", ip)
                .append("latitude", latitude)
                .append("longitude", longitude)
                .append("number", number)
                .append("cityUuid", cityUuid)
                .append("countryCode", countryCode)
                .append("countryUuid", countryUuid)
                .toString();
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
