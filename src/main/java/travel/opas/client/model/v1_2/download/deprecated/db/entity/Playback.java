/*
 * Pairs a type string with an array of child uuids in play order, read by Gson and carried in a
 * Parcel. The array is written with writeStringArray and read back with createStringArray, which
 * returns null when null was written, so a missing order comes back from the parcel as null.
 */
package travel.opas.client.model.v1_2.download.deprecated.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Playback of a content: its type and the order of the children uuids.
 * Gson-mapped and Parcelable; the parcel holds the fields in declaration order.
 */
public class Playback implements Parcelable {
    @SerializedName("type")
    private String type;
    @SerializedName("order")
    private String[] order;

    public Playback() {
    }

    private Playback(Parcel in) {
        type = in.readString();
        order = in.createStringArray();
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes to that array show up here.
     */
    public void setOrder(String[] order) {
        this.order = order;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeStringArray(order);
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

        Playback other = (Playback) otherObject;
        // EqualsBuilder compares arrays element by element. Two Playbacks holding separate arrays
        // with the same uuids in the same order are equal; the same uuids in another order are
        // not.
        return new EqualsBuilder()
                .append(type, other.type)
                .append(order, other.order)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Arrays are hashed element by element too, which keeps hashCode consistent with equals.
        return new HashCodeBuilder(17, 37)
                .append(type)
                .append(order)
                .hashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("type", type)
                .append("order", order)
                .toString();
    }

    public static final Parcelable.Creator<Playback> CREATOR = new Parcelable.Creator<Playback>() {
        public Playback createFromParcel(Parcel in) {
            return new Playback(in);
        }

        public Playback[] newArray(int size) {
            return new Playback[size];
        }
    };
}
