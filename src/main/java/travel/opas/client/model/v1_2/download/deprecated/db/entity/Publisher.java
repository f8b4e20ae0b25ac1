/*
 * A Parcelable, Gson-mapped publisher with a uuid, title, language, summary, logo and cover. The
 * linked content provider is kept only as its uuid, wrapped in a private nested class. Parcel
 * writes and reads go through seven strings in a fixed order, so the provider is rebuilt from that
 * uuid alone.
 */
package travel.opas.client.model.v1_2.download.deprecated.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Publisher implements Parcelable {

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("content_provider")
    private ContentProvider cp;

    /**
     * The JSON "title" key fills the name field.
     */
    @SerializedName("title")
    private String name;

    @SerializedName("language")
    private String language;

    @SerializedName("summary")
    private String summary;

    @SerializedName("brand_logo")
    private String logo;

    @SerializedName("brand_cover")
    private String cover;

    public Publisher() {
        super();
    }

    /**
     * Reads the seven strings in the order writeToParcel writes them; the second one is the
     * provider uuid, turned back into a provider by setCpUuid.
     */
    private Publisher(final Parcel source) {

        setUuid(source.readString());
        setCpUuid(source.readString());
        setName(source.readString());
        setLanguage(source.readString());
        setSummary(source.readString());
        setLogo(source.readString());
        setCover(source.readString());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        dest.writeString(uuid);
        // Only the provider uuid is kept; a missing provider becomes a null string.
        dest.writeString(cp != null ? cp.cp_uuid : null);
        dest.writeString(name);
        dest.writeString(language);
        dest.writeString(summary);
        dest.writeString(logo);
        dest.writeString(cover);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * A null uuid leaves cp as it was, so a Parcel that held no provider yields a Publisher with
     * cp still null.
     */
    public void setCpUuid(final String cp_uuid) {

        if (cp_uuid != null) {
            cp = new ContentProvider();
            cp.cp_uuid = cp_uuid;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * This nested class, not the package-level ContentProvider, is the one that Publisher's cp
     * field and setCpUuid use; Gson maps only its "uuid" key.
     */
    private static class ContentProvider {

        @SerializedName("uuid")
        private String cp_uuid;
    }

    public static final Creator<Publisher> CREATOR = new Creator<Publisher>() {
        @Override
        public Publisher createFromParcel(Parcel in) {
            return new Publisher(in);
        }

        @Override
        public Publisher[] newArray(int size) {
            return new Publisher[size];
        }
    };
}
