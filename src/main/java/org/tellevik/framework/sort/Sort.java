/*
 * Builds a sort parameter string, "property" or "property:direction", from two optional enums and
 * caches it until a setter changes either part. It is parcelled as two presence flags followed by
 * the strings of the parts that are set. Reading back maps each string to its enum constant, and
 * an unknown string resets both parts to null.
 */
package org.tellevik.framework.sort;

import android.os.Parcel;
import android.os.Parcelable;

public class Sort implements Parcelable{

    public Sort() {
    }

    public Sort setProperty(Property property) {
        this.mProperty = property;
        // Clearing the cache makes the next getValue rebuild the string with the new property.
        mStringValue = null;
        return this;
    }

    public Sort setDirection(Direction direction) {
        this.mDirection = direction;
        mStringValue = null;
        return this;
    }

    public String getValue() {
        // POPULARITY with DESC gives "popularity:desc", and with no direction "popularity". With
        // no property the result is null whatever the direction, and nothing is cached.
        if (mStringValue == null && mProperty != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(mProperty.getValue());
            if (mDirection != null) {
                sb.append(':');
                sb.append(mDirection.getValue());
            }
            mStringValue = sb.toString();
        }
        return mStringValue;
    }

    public enum Property {
        TITLE("title"),
        POPULARITY("popularity"),
        RATING("rating");

        private final String mValue;

        Property(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Matches the exact, case-sensitive value. A null or unmatched value throws
         * IllegalArgumentException, which the parcel constructor catches.
         */
        static Property fromValue(String value) {
            if (value != null) {
                for (Property prop : Property.values()) {
                    if (prop.mValue.equals(value)) {
                        return prop;
                    }
                }
            }
            throw new IllegalArgumentException("Invalid property: " + value);
        }
    }

    public enum Direction {
        ASC("asc"),
        DESC("desc");

        private final String mValue;

        Direction(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        static Direction fromValue(String value) {
            if (value != null) {
                for (Direction dir : Direction.values()) {
                    if (dir.mValue.equals(value)) {
                        return dir;
                    }
                }
            }
            throw new IllegalArgumentException("Invalid property: " + value);
        }
    }

    private Property mProperty;
    private Direction mDirection;
    private String mStringValue;


    /**
     * Reads mirror writeToParcel's order: both flags first, then the property string, then the
     * direction string. If only DESC is set, the parcel holds 0, 1, "desc". Changing the order on
     * one side alone misaligns the reads.
     */
    private Sort(Parcel in) {
        try {
            int prop = in.readInt();
            int dir = in.readInt();

            if (prop == 1) {
                mProperty = Property.fromValue(in.readString());
            }
            if (dir == 1) {
                mDirection = Direction.fromValue(in.readString());
            }
        } catch (IllegalArgumentException e) {
            // Both fields reset even when only one string was unknown, so a partly valid parcel
            // yields a Sort whose getValue returns null.
            mProperty = null;
            mDirection = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int prop = mProperty != null ? 1 : 0;
        int dir = mDirection != null ? 1 : 0;
        dest.writeInt(prop);
        dest.writeInt(dir);
        if (prop == 1) {
            dest.writeString(mProperty.getValue());
        }
        if (dir == 1) {
            dest.writeString(mDirection.getValue());
        }
    }

    public static final Parcelable.Creator<Sort> CREATOR = new Parcelable.Creator<Sort>() {
        public Sort createFromParcel(Parcel in) {
            return new Sort(in);
        }

        public Sort[] newArray(int size) {
            return new Sort[size];
        }
    };
}
