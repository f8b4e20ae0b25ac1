/*
 * Carries one package's checksum, byte size, type key, url and update time as parsed by Gson, and
 * moves them through a Parcel. The size is written as a long between four strings, so
 * writeToParcel and the private Parcel constructor must keep the same typed sequence. Reading a
 * string where a long was written would misread every field that follows.
 */
package travel.opas.client.model.v1_2.download.deprecated.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * One download package of a content: its type key, url, size, md5 and update time.
 * Gson-mapped and Parcelable; the parcel holds the fields in declaration order.
 */
public class Download implements Parcelable {
    @SerializedName("md5")
    private String md5;
    @SerializedName("size")
    private long size;
    @SerializedName("type")
    private String type;
    @SerializedName("url")
    private String url;
    @SerializedName("updated_at")
    private String updatedAt;

    public Download() {
    }

    /**
     * Mirrors writeToParcel exactly: string, long, string, string, string.
     */
    private Download(Parcel in) {
        md5 = in.readString();
        size = in.readLong();
        type = in.readString();
        url = in.readString();
        updatedAt = in.readString();
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * No range check is made; zero and negative sizes are stored as given.
     */
    public void setSize(long size) {
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(md5);
        dest.writeLong(size);
        dest.writeString(type);
        dest.writeString(url);
        dest.writeString(updatedAt);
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

        Download other = (Download) otherObject;
        // All five fields take part, so two packages that differ only in updatedAt are unequal.
        return new EqualsBuilder()
                .append(md5, other.md5)
                .append(size, other.size)
                .append(type, other.type)
                .append(url, other.url)
                .append(updatedAt, other.updatedAt)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Starting from 17, each append multiplies the running total by 37 and adds the field's
        // hash, and a null string adds 0. The long size adds its two 32-bit halves XORed together,
        // so a size of 4294967297 (high half 1, low half 1) adds 0.
        return new HashCodeBuilder(17, 37)
                .append(md5)
                .append(size)
                .append(type)
                .append(url)
                .append(updatedAt)
                .hashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("md5", md5)
                .append("size", size)
                .append("type", type)
                .append("url", url)
                .append("updatedAt", updatedAt)
                .toString();
    }

    /**
     * Android needs this field to rebuild Download objects; newArray only allocates, leaving each
     * slot null.
     */
    public static final Parcelable.Creator<Download> CREATOR = new Parcelable.Creator<Download>() {
        public Download createFromParcel(Parcel in) {
            return new Download(in);
        }

        public Download[] newArray(int size) {
            return new Download[size];
        }
    };
}
