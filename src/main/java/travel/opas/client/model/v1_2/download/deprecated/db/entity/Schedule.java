/*
 * Weekly opening hours as seven day slots keyed "mon" to "sun". Gson fills the raw per-day string
 * arrays; the first getTime call turns them into a map of Interval values, and every later read
 * uses that map. setTime and the Parcel constructor fill the map directly, and writeToParcel,
 * equals, hashCode and toString all read through getTime. Interval is a Parcelable pair of strings
 * written as two strings.
 */
package travel.opas.client.model.v1_2.download.deprecated.db.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class Schedule implements Parcelable {

    /**
     * Raw JSON value for a day; only getTime reads these arrays, and only while mTimeTable is
     * still null.
     */
    @SerializedName("mon")
    private String[] mMonday;

    @SerializedName("tue")
    private String[] mTuesday;

    @SerializedName("wed")
    private String[] mWednesday;

    @SerializedName("thu")
    private String[] mThursday;

    @SerializedName("fri")
    private String[] mFriday;

    @SerializedName("sat")
    private String[] mSaturday;

    @SerializedName("sun")
    private String[] mSunday;

    /**
     * Not serialized by name; null until setTime, getTime or the Parcel constructor creates it,
     * and once created it is the only source of day values.
     */
    private HashMap<String, Interval> mTimeTable;

    public Schedule() {
        super();
    }

    /**
     * Reads seven Intervals in the fixed mon-to-sun order used by writeToParcel. A day written as
     * null is stored as a null value, so getTime returns null for it just as for a missing key.
     */
    private Schedule(Parcel source) {
        mTimeTable = new HashMap<>();
        mTimeTable.put("mon", (Interval) source.readParcelable(Interval.class.getClassLoader()));
        mTimeTable.put("tue", (Interval) source.readParcelable(Interval.class.getClassLoader()));
        mTimeTable.put("wed", (Interval) source.readParcelable(Interval.class.getClassLoader()));
        mTimeTable.put("thu", (Interval) source.readParcelable(Interval.class.getClassLoader()));
        mTimeTable.put("fri", (Interval) source.readParcelable(Interval.class.getClassLoader()));
        mTimeTable.put("sat", (Interval) source.readParcelable(Interval.class.getClassLoader()));
        mTimeTable.put("sun", (Interval) source.readParcelable(Interval.class.getClassLoader()));
    }

    /**
     * Creating the map here means a later getTime skips the conversion of the raw arrays, so any
     * JSON day values are no longer read once setTime has run.
     */
    public void setTime(String day, Interval range) {

        if (mTimeTable == null) {
            mTimeTable = new HashMap<>();
        }

        mTimeTable.put(day, range);
    }

    /**
     * On the first call, builds the map from the raw arrays; a day gets an entry only if its array
     * has exactly two non-null strings. For example, mon = ["09:00", "18:00"] becomes
     * Interval("09:00", "18:00"), while ["09:00"] or ["09:00", null] leaves "mon" out, so
     * getTime("mon") returns null. Any key other than the seven day codes also returns null.
     */
    public Interval getTime(String day) {
        if (mTimeTable == null) {
            mTimeTable = new HashMap<>();
            if (mMonday != null && mMonday.length == 2 && mMonday[0]!=null && mMonday[1]!=null) {
                mTimeTable.put("mon", new Interval(mMonday[0], mMonday[1]));
            }
            if (mTuesday != null && mTuesday.length == 2 && mTuesday[0]!=null && mTuesday[1]!=null) {
                mTimeTable.put("tue", new Interval(mTuesday[0], mTuesday[1]));
            }
            if (mWednesday != null && mWednesday.length == 2 && mWednesday[0]!=null && mWednesday[1]!=null) {
                mTimeTable.put("wed", new Interval(mWednesday[0], mWednesday[1]));
            }
            if (mThursday != null && mThursday.length == 2 && mThursday[0]!=null && mThursday[1]!=null) {
                mTimeTable.put("thu", new Interval(mThursday[0], mThursday[1]));
            }
            if (mFriday != null && mFriday.length == 2 && mFriday[0]!=null && mFriday[1]!=null) {
                mTimeTable.put("fri", new Interval(mFriday[0], mFriday[1]));
            }
            if (mSaturday != null && mSaturday.length == 2 && mSaturday[0]!=null && mSaturday[1]!=null) {
                mTimeTable.put("sat", new Interval(mSaturday[0], mSaturday[1]));
            }
            if (mSunday != null && mSunday.length == 2 && mSunday[0]!=null && mSunday[1]!=null) {
                mTimeTable.put("sun", new Interval(mSunday[0], mSunday[1]));
            }
        }

        return mTimeTable.get(day);
    }

    /**
     * Writes the seven days in the order the Parcel constructor reads them; calling getTime first
     * makes sure JSON-only values are converted before writing.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(getTime("mon"), 0);
        dest.writeParcelable(getTime("tue"), 0);
        dest.writeParcelable(getTime("wed"), 0);
        dest.writeParcelable(getTime("thu"), 0);
        dest.writeParcelable(getTime("fri"), 0);
        dest.writeParcelable(getTime("sat"), 0);
        dest.writeParcelable(getTime("sun"), 0);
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

        Schedule otherSchedule = (Schedule) other;

        // Goes through getTime on both sides, so comparing can itself build either object's map.
        // Interval extends android.util.Pair, whose equals compares first and second.
        return (
            (
                new EqualsBuilder().
                    append(getTime("mon"), otherSchedule.getTime("mon")).
                    append(getTime("tue"), otherSchedule.getTime("tue")).
                    append(getTime("wed"), otherSchedule.getTime("wed")).
                    append(getTime("thu"), otherSchedule.getTime("thu")).
                    append(getTime("fri"), otherSchedule.getTime("fri")).
                    append(getTime("sat"), otherSchedule.getTime("sat")).
                    append(getTime("sun"), otherSchedule.getTime("sun"))
            ).isEquals()
        );
    }

    @Override
    public int hashCode() {
        // Hashes the same seven values that equals compares, in the same order, which keeps equal
        // schedules at equal hashes.
        return new HashCodeBuilder(17, 37).
            append(getTime("mon")).
            append(getTime("tue")).
            append(getTime("wed")).
            append(getTime("thu")).
            append(getTime("fri")).
            append(getTime("sat")).
            append(getTime("sun")).
            hashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).
            append("mon", getTime("mon")).
            append("tue", getTime("tue")).
            append("wed", getTime("wed")).
            append("thu", getTime("thu")).
            append("fri", getTime("fri")).
            append("sat", getTime("sat")).
            append("sun", getTime("sun")).
            toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Schedule> CREATOR = new Parcelable.Creator<Schedule>() {

        public Schedule createFromParcel(Parcel in) {
            return new Schedule(in);
        }

        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

    /**
     * An opening-closing pair of strings; the text inside is stored as given and not parsed here.
     */
    public static class Interval extends Pair<String, String> implements Parcelable {

        public Interval(String first, String second) {
            super(first, second);
        }

        private Interval(Parcel parcel) {
            // Java evaluates the super arguments left to right, so the first string read becomes
            // first and the second becomes second, matching writeToParcel.
            super(parcel.readString(), parcel.readString());
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(first);
            dest.writeString(second);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // Prints, for example, "[09:00, 18:00]".
            return String.format("[%s, %s]", first, second);
        }

        public static final Creator<Interval> CREATOR = new Creator<Interval>() {
            @Override
            public Interval createFromParcel(Parcel in) {
                return new Interval(in);
            }

            @Override
            public Interval[] newArray(int size) {
                return new Interval[size];
            }
        };
    }
}
