/*
 * Holds three strings that Gson fills by JSON key and that move between Android components in a
 * Parcel. CREATOR calls the private Parcel constructor, which must read the strings in the same
 * order writeToParcel writes them. equals, hashCode and toString all cover the same three fields,
 * so two instances with equal strings compare and hash alike.
 */
package travel.opas.client.model.v1_2.download.deprecated.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Content provider of an object: its uuid, name and copyright.
 * Gson-mapped and Parcelable; the parcel holds the fields in declaration order.
 */
public class ContentProvider implements Parcelable {
    @SerializedName("copyright")
    private String copyright;
    @SerializedName("name")
    private String name;
    @SerializedName("uuid")
    private String uuid;

    public ContentProvider() {
    }

    private ContentProvider(Parcel in) {
        copyright = in.readString();
        name = in.readString();
        uuid = in.readString();
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(copyright);
        dest.writeString(name);
        dest.writeString(uuid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object otherObject) {
        // The getClass test, rather than instanceof, keeps a subclass instance from ever equaling
        // a ContentProvider, so equality stays symmetric; a null field compares equal only to
        // null.
        if (otherObject == null) return false;
        if (otherObject == this) return true;
        if (otherObject.getClass() != getClass()) return false;

        ContentProvider other = (ContentProvider) otherObject;
        return new EqualsBuilder()
                .append(copyright, other.copyright)
                .append(name, other.name)
                .append(uuid, other.uuid)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(copyright)
                .append(name)
                .append(uuid)
                .hashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("copyright", copyright)
                .append("name", name)
                .append("uuid", uuid)
                .toString();
    }

    /**
     * Android finds this static field by name when it rebuilds ContentProvider instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<ContentProvider> CREATOR = new Parcelable.Creator<ContentProvider>() {
        public ContentProvider createFromParcel(Parcel in) {
            return new ContentProvider(in);
        }

        public ContentProvider[] newArray(int size) {
            return new ContentProvider[size];
        }
    };
}
