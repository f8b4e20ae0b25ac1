/*
 * Holds an item's text and media: title, summary, description, language, playback, download
 * packages, image, audio and video lists, related compact records and a quiz. It is read from JSON
 * and passed between Android components as a parcel. Download packages arrive from JSON as named
 * per-type entries in the nested Downloads class. On first request, Downloads flattens them into
 * one list and tags each entry with its type key. Parceling writes that flattened list, so a
 * Content rebuilt from a parcel wraps a ready list instead of per-type entries.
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

public class Content implements Parcelable {
    @SerializedName("title")
    private String title;
    @SerializedName("summary")
    private String summary;
    /**
     * Unlike the other text fields, this defaults to an empty string. It stays non-null until a
     * setter or a parcel read stores null.
     */
    @SerializedName("description")
    private String description = "";
    @SerializedName("language")
    private String language;
    @SerializedName("playback")
    private Playback playback;
    @SerializedName("download")
    private Downloads downloads;
    @SerializedName("images")
    private List<Media> images = new ArrayList<>();
    @SerializedName("audio")
    private List<Media> audio = new ArrayList<>();
    @SerializedName("video")
    private List<Media> video = new ArrayList<>();
    @SerializedName("children")
    private List<CompactMTGObject> children = new ArrayList<>();
    @SerializedName("collections")
    private List<CompactMTGObject> collections = new ArrayList<>();
    @SerializedName("references")
    private List<CompactMTGObject> references = new ArrayList<>();
    @SerializedName("quiz")
    private Quiz quiz;

    /**
     * Starts with an empty Downloads, whose list is built, empty, on the first getDownloads call.
     */
    public Content() {
        downloads = new Downloads();
    }

    private Content(Parcel in) {
        readFromParcel(in);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPlayback(Playback playback) {
        this.playback = playback;
    }

    public List<Download> getDownloads() {
        // Returns a new empty list when downloads is null. Otherwise it returns the list held by
        // Downloads itself, so changes a caller makes to it stay in this Content.
        return downloads != null ? downloads.getList() : new ArrayList<>(0);
    }

    public void setDownloads(List<Download> downloads) {
        // Wraps the given list directly and drops any per-type entries the previous Downloads
        // held. Passing null gives an empty list later, because getList then finds no per-type
        // entries.
        this.downloads = new Downloads(downloads);
    }

    public void setImages(List<Media> images) {
        this.images = images;
    }

    public void setAudio(List<Media> audio) {
        this.audio = audio;
    }

    public void setVideo(List<Media> video) {
        this.video = video;
    }

    public void setChildren(List<CompactMTGObject> children) {
        this.children = children;
    }

    public List<CompactMTGObject> getCollections() {
        return collections;
    }

    public void setCollections(List<CompactMTGObject> collections) {
        this.collections = collections;
    }

    public void setReferences(List<CompactMTGObject> references) {
        this.references = references;
    }

    public void setQuiz(Quiz quiz) {
        this.quiz = quiz;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(description);
        dest.writeString(language);
        dest.writeParcelable(playback, flags);
        // Uses getDownloads rather than the field, so per-type entries from JSON are flattened and
        // tagged before they are written.
        dest.writeList(getDownloads());
        dest.writeList(images);
        dest.writeList(audio);
        dest.writeList(video);
        dest.writeList(children);
        dest.writeList(collections);
        dest.writeList(references);
        dest.writeParcelable(quiz, flags);
    }

    private void readFromParcel(Parcel in) {
        title = in.readString();
        summary = in.readString();
        description = in.readString();
        language = in.readString();
        playback = in.readParcelable(Playback.class.getClassLoader());
        // The parcel holds only the flattened list, so it is read into a plain list and wrapped.
        // The per-type fields of the new Downloads stay null.
        List<Download> list = new ArrayList<>();
        in.readList(list, Download.class.getClassLoader());
        downloads = new Downloads(list);
        // Each list is created before readList is called, because readList adds into the list it
        // is given.
        images = new ArrayList<>();
        in.readList(images, Media.class.getClassLoader());
        audio = new ArrayList<>();
        in.readList(audio, Media.class.getClassLoader());
        video = new ArrayList<>();
        in.readList(video, Media.class.getClassLoader());
        children = new ArrayList<>();
        in.readList(children, CompactMTGObject.class.getClassLoader());
        collections = new ArrayList<>();
        in.readList(collections, CompactMTGObject.class.getClassLoader());
        references = new ArrayList<>();
        in.readList(references, CompactMTGObject.class.getClassLoader());
        quiz = in.readParcelable(Quiz.class.getClassLoader());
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

        Content other = (Content) otherObject;
        // getDownloads may build and cache the list on either object, so the first equals call can
        // change download state on both sides.
        return new EqualsBuilder()
                .append(title, other.title)
                .append(summary, other.summary)
                .append(description, other.description)
                .append(language, other.language)
                .append(playback, other.playback)
                .append(getDownloads(), other.getDownloads())
                .append(images, other.images)
                .append(audio, other.audio)
                .append(video, other.video)
                .append(children, other.children)
                .append(collections, other.collections)
                .append(references, other.references)
                .append(quiz, other.quiz)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // The hash uses only title, description and language, all of which equals compares, so
        // equal contents hash alike.
        return new HashCodeBuilder(17, 37).append(title).append(description).append(language).hashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("title", title)
                .append("description", description)
                .append("language", language)
                .toString();
    }

    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    /**
     * JSON download entries keyed by package name land in the four per-type fields. The parcel and
     * setter paths supply mDownloads directly instead.
     */
    public static class Downloads {
        @SerializedName("video")
        private Download mVideoDownload;

        @SerializedName("android-jpg:high-m4a-mp4")
        private Download mHighDownload;

        @SerializedName("android-jpg:low-m4a-mp4")
        private Download mLowDownload;

        @SerializedName("map-mbtiles")
        private Download mMapDownload;

        /**
         * Cached flattened list. Null means the list has not yet been built from the per-type
         * fields.
         */
        private List<Download> mDownloads;

        public Downloads() {

        }

        public Downloads(List<Download> list) {
            mDownloads = list;
        }

        // Builds the list lazily from the per-type downloads, tagging each with its type key.
        public List<Download> getList() {
            // The build runs once; after the list exists, later changes to the per-type fields are
            // not reflected. Entries are always added in the order high, low, map, video, whatever
            // their JSON order. For example, JSON with only the low and map-mbtiles keys gives the
            // two-element list [low, map], each tagged with its key.
            if (mDownloads == null) {
                mDownloads = new ArrayList<>(4);
                if (mHighDownload != null) {
                    // setType changes the Download object itself, so the tag is visible to any
                    // other holder of that object.
                    mHighDownload.setType("android-jpg:high-m4a-mp4");
                    mDownloads.add(mHighDownload);
                }
                if (mLowDownload != null) {
                    mLowDownload.setType("android-jpg:low-m4a-mp4");
                    mDownloads.add(mLowDownload);
                }
                if (mMapDownload != null) {
                    mMapDownload.setType("map-mbtiles");
                    mDownloads.add(mMapDownload);
                }
                if (mVideoDownload != null) {
                    mVideoDownload.setType("video");
                    mDownloads.add(mVideoDownload);
                }

            }
            return mDownloads;
        }
    }


}
