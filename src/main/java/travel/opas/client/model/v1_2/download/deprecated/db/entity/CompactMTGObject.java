/*
 * Holds a summary record: identity, type, status, location, trigger zones, duration, distance,
 * provider, purchase, text, images, route and map. It is filled through setters or from JSON keyed
 * by the SerializedName names, and passed between Android components as a parcel. Setting the
 * route also parses it into geographic points kept beside the raw string. Writing and reading a
 * parcel walk the fields in one fixed order that both methods must share. Equality compares the
 * stored fields, while hashing and the text form use only a few of them.
 */
package travel.opas.client.model.v1_2.download.deprecated.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import travel.opas.client.util.RouteUtils;

public class CompactMTGObject implements Parcelable {
    @SerializedName("uuid")
    private String uuid;
    @SerializedName("type")
    private String type;
    @SerializedName("status")
    private String status;
    @SerializedName("location")
    private Location location;
    @SerializedName("trigger_zones")
    private List<TriggerZone> triggerZones = new ArrayList<>();
    @SerializedName("duration")
    private int duration;
    @SerializedName("distance")
    private int distance;
    @SerializedName("content_provider")
    private ContentProvider contentProvider;
    @SerializedName("purchase")
    private Purchase purchase;
    @SerializedName("title")
    private String title;
    @SerializedName("summary")
    private String summary;
    @SerializedName("language")
    private String language;
    @SerializedName("placement")
    private String placement;
    @SerializedName("hidden")
    private boolean hidden;
    @SerializedName("images")
    private List<Media> images = new ArrayList<>();
    @SerializedName("children_count")
    private int childrenCount;
    @SerializedName("category")
    private String category;
    @SerializedName("route")
    private String route;
    /**
     * This list is derived from route by setRoute. It is not written to the parcel and not
     * compared in equals, and it is rebuilt whenever a parcel is read.
     */
    private List<android.location.Location> routeGeoPoints;

    @SerializedName("map")
    private Map map;

    @SerializedName("publisher")
    private Publisher publisher;

    public CompactMTGObject() {}

    /**
     * This constructor is private, so instances are built from a parcel only through CREATOR.
     */
    private CompactMTGObject(Parcel in) {
        readFromParcel(in);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setTriggerZones(List<TriggerZone> triggerZones) {
        this.triggerZones = triggerZones;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setContentProvider(ContentProvider contentProvider) {
        this.contentProvider = contentProvider;
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setImages(List<Media> images) {
        this.images = images;
    }

    public void setChildrenCount(int childrenCount) {
        this.childrenCount = childrenCount;
    }

    public void setRoute(String route) {
        this.route = route;
        // Keeps routeGeoPoints in step with route. Assigning route any other way leaves the points
        // from the last setRoute call, or null if setRoute was never called.
        this.routeGeoPoints = RouteUtils.parseRoute(route);
    }


    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel exactly. Every value is read back by position,
        // so adding or moving a field here without the same change there shifts every later value.
        dest.writeString(uuid);
        dest.writeString(type);
        dest.writeString(status);
        dest.writeParcelable(location, flags);
        dest.writeList(triggerZones);
        dest.writeInt(duration);
        dest.writeInt(distance);
        dest.writeParcelable(contentProvider, flags);
        dest.writeParcelable(purchase, flags);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(language);
        dest.writeString(placement);
        // hidden is sent as one byte, 1 for true and 0 for false. readFromParcel treats any
        // non-zero byte as true.
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeList(images);
        dest.writeInt(childrenCount);
        dest.writeString(category);
        dest.writeString(route);
        dest.writeParcelable(map, flags);
    }

    private void readFromParcel(Parcel in) {
        uuid = in.readString();
        type = in.readString();
        status = in.readString();
        // Each nested parcelable is rebuilt with its own class's loader, which readParcelable
        // needs to find the matching CREATOR.
        location = in.readParcelable(Location.class.getClassLoader());
        // A fresh list is created first because readList adds the parceled elements to the list it
        // is given rather than returning a new one.
        triggerZones = new ArrayList<TriggerZone>();
        in.readList(triggerZones, TriggerZone.class.getClassLoader());
        duration = in.readInt();
        distance = in.readInt();
        contentProvider = in.readParcelable(ContentProvider.class.getClassLoader());
        purchase = in.readParcelable(Purchase.class.getClassLoader());
        title = in.readString();
        summary = in.readString();
        language = in.readString();
        placement = in.readString();
        hidden = in.readByte() != 0;
        images = new ArrayList<Media>();
        in.readList(images, Media.class.getClassLoader());
        childrenCount = in.readInt();
        category = in.readString();
        // This goes through setRoute instead of assigning route, so the geographic points are
        // parsed again from the string. A null route is passed to RouteUtils.parseRoute as it is.
        setRoute(in.readString());
        map = in.readParcelable(Map.class.getClassLoader());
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

        CompactMTGObject other = (CompactMTGObject) otherObject;
        // Lists are compared element by element through their equals. routeGeoPoints is not
        // compared; it is parsed from route, which is compared.
        return new EqualsBuilder()
                .append(uuid, other.uuid)
                .append(type, other.type)
                .append(status, other.status)
                .append(location, other.location)
                .append(triggerZones, other.triggerZones)
                .append(duration, other.duration)
                .append(distance, other.distance)
                .append(contentProvider, other.contentProvider)
                .append(purchase, other.purchase)
                .append(title, other.title)
                .append(summary, other.summary)
                .append(language, other.language)
                .append(placement, other.placement)
                .append(hidden, other.hidden)
                .append(images, other.images)
                .append(childrenCount, other.childrenCount)
                .append(category, other.category)
                .append(route, other.route)
                .append(map, other.map)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Only uuid and language feed the hash. Both are also compared in equals, so equal records
        // still hash alike; records that share uuid and language but differ elsewhere just
        // collide.
        return new HashCodeBuilder(17, 37)
                .append(uuid)
                .append(language)
                .hashCode();
    }

    @Override
    public String toString() {
        // Prints only uuid, type, title and language, not the full record.
        return new ToStringBuilder(this)
                .append("uuid", uuid)
                .append("type", type)
                .append("title", title)
                .append("language", language)
                .toString();
    }

    /**
     * Android finds this field by the name CREATOR to rebuild instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<CompactMTGObject> CREATOR = new Parcelable.Creator<CompactMTGObject>() {
        public CompactMTGObject createFromParcel(Parcel in) {
            return new CompactMTGObject(in);
        }

        public CompactMTGObject[] newArray(int size) {
            return new CompactMTGObject[size];
        }
    };
}
