/*
 * Describes one media item by uuid, type, order, url, title and duration, as Gson reads it and as
 * a Parcel carries it. The two int fields sit third and sixth in the parcel, between strings, so
 * writeToParcel and the private Parcel constructor must keep that exact sequence. equals, hashCode
 * and toString each use all six fields, so equal objects always get equal hashes.
 */
package travel.opas.client.model.v1_2.download.deprecated.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * One image, audio or video of a content or compact object.
 * Gson-mapped and Parcelable; the parcel holds the fields in declaration order.
 */
public class Media implements Parcelable {
    @SerializedName("uuid")
    private String uuid;
    @SerializedName("type")
    private String type;
    /**
     * Gson leaves order and duration at 0 when their keys are absent; nothing here sorts by order
     * or checks the range of duration.
     */
    @SerializedName("order")
    private int order;
    @SerializedName("url")
    private String url;
    @SerializedName("title")
    private String title;
    @SerializedName("duration")
    private int duration;

    public Media() {
    }

    /**
     * Reads string, string, int, string, string, int, matching writeToParcel.
     */
    private Media(Parcel in) {
        uuid = in.readString();
        type = in.readString();
        order = in.readInt();
        url = in.readString();
        title = in.readString();
        duration = in.readInt();
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(type);
        dest.writeInt(order);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeInt(duration);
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

        Media other = (Media) otherObject;
        // Every field is compared, so two items with the same uuid but a different title or url
        // are unequal.
        return new EqualsBuilder()
                .append(uuid, other.uuid)
                .append(type, other.type)
                .append(order, other.order)
                .append(url, other.url)
                .append(title, other.title)
                .append(duration, other.duration)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // With all strings null, order 2 and duration 0, the total goes 17*37 = 629, then 629*37 =
        // 23273, then 23273*37 + 2 = 861103, and three more multiplications by 37 follow.
        return new HashCodeBuilder(17, 37)
                .append(uuid)
                .append(type)
                .append(order)
                .append(url)
                .append(title)
                .append(duration)
                .hashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("uuid", uuid)
                .append("type", type)
                .append("order", order)
                .append("url", url)
                .append("title", title)
                .append("duration", duration)
                .toString();
    }

    /**
     * Android uses this field to unparcel Media; newArray returns an array of nulls for the
     * framework to fill.
     */
    public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
