/*
 * A Parcelable, Gson-mapped record for one downloaded content object: identity strings, languages,
 * location, trigger zones, map, provider, purchase, duration, distance, contents, visibility,
 * schedule, contacts and publisher. Gson fills the fields by their serialized names, and the
 * setters let callers build one by hand. writeToParcel and readFromParcel must handle the same
 * fields in the same order, because a Parcel carries no field names. Nested Parcelable values are
 * written with writeParcelable, so each nested class must supply its own CREATOR for the read side
 * to rebuild it.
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

public class MTGObject implements Parcelable {

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("parent_uuid")
    private String parentUuid;

    @SerializedName("type")
    private String type;

    @SerializedName("category")
    private String category;

    @SerializedName("status")
    private String status;

    @SerializedName("languages")
    private String[] languages;

    @SerializedName("location")
    private Location location;

    /**
     * Starts as an empty list, so an object built with the no-arg constructor, or one whose JSON
     * lacks "trigger_zones", has a list rather than null; setTriggerZones can still store null.
     */
    @SerializedName("trigger_zones")
    private List<TriggerZone> triggerZones = new ArrayList<>();

    @SerializedName("map")
    private Map map;

    @SerializedName("content_provider")
    private ContentProvider contentProvider;

    @SerializedName("purchase")
    private Purchase purchase;

    /**
     * Plain ints, so an absent JSON key leaves 0 and a null is never possible.
     */
    @SerializedName("duration")
    private int duration;

    @SerializedName("distance")
    private int distance;

    @SerializedName("content")
    private List<Content> contents;

    @SerializedName("placement")
    private String placement;

    @SerializedName("hidden")
    private boolean hidden;

    @SerializedName("schedule")
    private Schedule schedule;

    @SerializedName("contacts")
    private Contacts contacts;

    @SerializedName("publisher")
    private Publisher publisher;

    public MTGObject() {
        super();
    }

    private MTGObject(Parcel source) {
        // Private so that rebuilding from a Parcel goes through CREATOR, which calls this
        // constructor.
        readFromParcel(source);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setParentUuid(String parentUuid) {
        this.parentUuid = parentUuid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLanguages(String[] languages) {
        this.languages = languages;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setTriggerZones(List<TriggerZone> triggerZones) {
        this.triggerZones = triggerZones;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public ContentProvider getContentProvider() {
        return contentProvider;
    }

    public void setContentProvider(ContentProvider contentProvider) {
        this.contentProvider = contentProvider;
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public List<Content> getContents() {
        return contents;
    }

    public void setContents(List<Content> contents) {
        this.contents = contents;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public void setContacts(Contacts contacts) {
        this.contacts = contacts;
    }

    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in readFromParcel; adding, removing or moving a
        // field in one method without the other shifts every later read.
        dest.writeString(uuid);
        dest.writeString(parentUuid);
        dest.writeString(type);
        dest.writeString(category);
        dest.writeString(status);
        // A null array is written with a -1 length marker, which createStringArray turns back into
        // null.
        dest.writeStringArray(languages);
        dest.writeParcelable(location, flags);
        // writeList records -1 for a null list; on the read side readList then adds nothing, so a
        // null triggerZones or contents comes back as an empty list.
        dest.writeList(triggerZones);
        dest.writeParcelable(map, flags);
        dest.writeParcelable(contentProvider, flags);
        dest.writeParcelable(purchase, flags);
        dest.writeInt(duration);
        dest.writeInt(distance);
        dest.writeList(contents);
        dest.writeString(placement);
        // Parcel has no boolean writer used here, so hidden travels as a byte: 1 for true, 0 for
        // false.
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeParcelable(schedule, flags);
        dest.writeParcelable(contacts, flags);
        dest.writeParcelable(publisher, flags);
    }

    private void readFromParcel(Parcel in) {
        uuid = in.readString();
        parentUuid = in.readString();
        type = in.readString();
        category = in.readString();
        status = in.readString();
        languages = in.createStringArray();
        location = in.readParcelable(Location.class.getClassLoader());
        // readList appends into the list it is given, so a fresh empty list is created first;
        // reusing the old list would mix in stale entries.
        triggerZones = new ArrayList<>();
        in.readList(triggerZones, TriggerZone.class.getClassLoader());
        map = in.readParcelable(Map.class.getClassLoader());
        contentProvider = in.readParcelable(ContentProvider.class.getClassLoader());
        purchase = in.readParcelable(Purchase.class.getClassLoader());
        duration = in.readInt();
        distance = in.readInt();
        contents = new ArrayList<>();
        in.readList(contents, Content.class.getClassLoader());
        placement = in.readString();
        // Any non-zero byte reads as true, matching the 1/0 written by writeToParcel.
        hidden = in.readByte() != 0;
        schedule = in.readParcelable(Schedule.class.getClassLoader());
        contacts = in.readParcelable(Contacts.class.getClassLoader());
        publisher = in.readParcelable(Publisher.class.getClassLoader());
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

        MTGObject otherMTGObject = (MTGObject) other;

        // Compares every field except publisher, so two objects that differ only in publisher are
        // equal; languages is an array, which EqualsBuilder compares element by element.
        return (
            (
                new EqualsBuilder().
                    append(uuid, otherMTGObject.uuid).
                    append(parentUuid, otherMTGObject.parentUuid).
                    append(type, otherMTGObject.type).
                    append(category, otherMTGObject.category).
                    append(status, otherMTGObject.status).
                    append(languages, otherMTGObject.languages).
                    append(location, otherMTGObject.location).
                    append(triggerZones, otherMTGObject.triggerZones).
                    append(map, otherMTGObject.map).
                    append(contentProvider, otherMTGObject.contentProvider).
                    append(purchase, otherMTGObject.purchase).
                    append(duration, otherMTGObject.duration).
                    append(distance, otherMTGObject.distance).
                    append(contents, otherMTGObject.contents).
                    append(placement, otherMTGObject.placement).
                    append(hidden, otherMTGObject.hidden).
                    append(schedule, otherMTGObject.schedule).
                    append(contacts, otherMTGObject.contacts)
            ).isEquals()
        );
    }

    @Override
    public int hashCode() {
        // Uses only uuid, which equals also compares, so equal objects always share a hash. With
        // seeds 17 and 37 the result is 17 * 37 + uuid.hashCode(), that is 629 + uuid.hashCode(),
        // or 629 when uuid is null.
        return new HashCodeBuilder(17, 37).append(uuid).hashCode();
    }

    @Override
    public String toString() {
        // Lists only the scalar fields; nested objects and lists are left out, which keeps log
        // output short.
        return new ToStringBuilder(this).
            append("uuid", uuid).
            append("parentUuid", parentUuid).
            append("type", type).
            append("category", category).
            append("status", status).
            append("languages", languages).
            append("placement", placement).
            append("hidden", hidden).
            toString();
    }

    /**
     * Compares the argument against the stored type, so a null stored type gives false, while a
     * null argument throws NullPointerException.
     */
    public boolean hasType(String type) {
        return type.equals(this.type);
    }

    /**
     * Used by Parcel.readParcelable and by MTGObject's own parcel code to rebuild instances and
     * typed arrays.
     */
    public static final Creator<MTGObject> CREATOR = new Creator<MTGObject>() {
        @Override
        public MTGObject createFromParcel(Parcel in) {
            return new MTGObject(in);
        }

        @Override
        public MTGObject[] newArray(int size) {
            return new MTGObject[size];
        }
    };

}
