/*
 * Holds one region search result and carries it between components as a Parcelable. Four
 * constructors fill different subsets of fields: the three shorter ones fix mType at 1, 2 or 4,
 * and the long one takes it from the caller. Fields a constructor does not set keep their defaults
 * of null or 0. writeToParcel and the Parcel constructor must handle fields in exactly the same
 * order, or every field after a mismatch reads the wrong value.
 */
package org.tellevik.framework.data.region.search;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class RegionData implements Parcelable {

	/**
	 * Kind of result: the shorter constructors set 1, 2 or 4, while the full constructor accepts
	 * any value.
	 */
	private int mType = 0;
	private String mTitle;
	private String mUuid;
	private String mCode;
	private Location mCenter;
    private long mRadius;
	private Location mBoundNorthEast;
	private Location mBoundSouthWest;
	private String mParent1Title;
	private String mParent1Code;
	private String mParent1Uuid;
	private String mParent2Title;
	private String mParent2Code;
	private String mParent2Uuid;
	private int mChildrenCount;

	/**
	 * Android uses this public static CREATOR field to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<RegionData> CREATOR = new Parcelable.Creator<RegionData>() {
		public RegionData createFromParcel(Parcel in) {
			return new RegionData(in);
		}

		public RegionData[] newArray(int size) {
			return new RegionData[size];
		}

	};

	/**
	 * Reads in the write order: type, title, code, uuid, the six parent strings, south-west,
	 * north-east, center, radius, children count.
	 */
	public RegionData(Parcel in) {
		mType = in.readInt();
		mTitle = in.readString();
		mCode = in.readString();
		mUuid = in.readString();
		mParent1Title = in.readString();
		mParent1Code = in.readString();
		mParent1Uuid = in.readString();
		mParent2Title = in.readString();
		mParent2Code = in.readString();
		mParent2Uuid = in.readString();
		// Location's class loader is passed to unparcel the nested Location objects; a null
		// written by writeParcelable reads back as null.
		mBoundSouthWest = (Location) in.readParcelable(Location.class.getClassLoader());
		mBoundNorthEast = (Location) in.readParcelable(Location.class.getClassLoader());
		mCenter = (Location) in.readParcelable(Location.class.getClassLoader());
        mRadius = in.readLong();
        mChildrenCount = in.readInt();
	}

	/**
	 * Leaves mChildrenCount at 0 unless setChildrenCount is called later.
	 */
	public RegionData(int type, String title, String code, String uuid, Location boundSouthWest, Location boundNorthEast, Location center,
                      long radius, String parent1Title, String parent1Code, String parent1Uuid, String parent2Title, String parent2Code, String parent2Uuid) {
		mType = type;
		mTitle = title;
        mCode = code;
        mUuid = uuid;
		mBoundSouthWest = boundSouthWest;
		mBoundNorthEast = boundNorthEast;
		mCenter = center;
        mRadius = radius;
		mParent1Title = parent1Title;
		mParent1Code = parent1Code;
		mParent1Uuid = parent1Uuid;
		mParent2Title = parent2Title;
		mParent2Code = parent2Code;
		mParent2Uuid = parent2Uuid;
	}

	/**
	 * Type 1 sets only the first parent; code, radius, the second parent and the children count
	 * stay unset.
	 */
	public RegionData(String title, String uuid, String parent1Title, String parent1Code, String parent1Uuid, Location center,
			Location boundSouthWest, Location boundNorthEast) {
		mType = 1;
		mTitle = title;
		mUuid = uuid;
		mCenter = center;
		mParent1Title = parent1Title;
		mParent1Code = parent1Code;
		mParent1Uuid = parent1Uuid;
		mBoundNorthEast = boundNorthEast;
		mBoundSouthWest = boundSouthWest;
	}
	
	/**
	 * Type 2 is the only constructor that takes a children count; it sets no parent fields.
	 */
	public RegionData(String title, String uuid, String code, Location center, long radius, int childrenCount,
                      Location boundSouthWest, Location boundNorthEast) {
		mType = 2;
		mTitle = title;
        mUuid = uuid;
        mCode = code;
        mCenter = center;
        mRadius = radius;
        mChildrenCount = childrenCount;
        mBoundSouthWest = boundSouthWest;
        mBoundNorthEast = boundNorthEast;
	}

	/** Регион, для которого известны только координаты, других данных нет **/
	public RegionData(Location center, Location boundSouthWest, Location boundNorthEast) {
		mType = 4;
		mCenter = center;
		mBoundSouthWest = boundSouthWest;
		mBoundNorthEast = boundNorthEast;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mType);
		out.writeString(mTitle);
		out.writeString(mCode);
		out.writeString(mUuid);
		out.writeString(mParent1Title);
		out.writeString(mParent1Code);
		out.writeString(mParent1Uuid);
		out.writeString(mParent2Title);
		out.writeString(mParent2Code);
		out.writeString(mParent2Uuid);
		// The flags argument is passed unchanged to each nested Location.
		out.writeParcelable(mBoundSouthWest, flags);
		out.writeParcelable(mBoundNorthEast, flags);
		out.writeParcelable(mCenter, flags);
        out.writeLong(mRadius);
        out.writeInt(mChildrenCount);
	}

	public int getType() {
		return mType;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getUuid() {
		return mUuid;
	}

	public String getCode() {
		return mCode;
	}

	public Location getBoundSouthWest() { return mBoundSouthWest; }

	public Location getBoundNorthEast() { return mBoundNorthEast; }

	public Location getCenter() { return mCenter; }

	public long getRadius() { return mRadius; }
	
	public String getParent1Title() { return mParent1Title; }

	public String getParent1Code() { return mParent1Code; }

	public String getParent1Uuid() { return mParent1Uuid; }

	public String getParent2Title() { return mParent2Title; }

	public String getParent2Code() { return mParent2Code; }
	
	public String getParent2Uuid() { return mParent2Uuid; }
	
	/**
	 * The only way to change the children count after construction; no getter exposes it.
	 */
	public void setChildrenCount(int childrenCount) {
		mChildrenCount = childrenCount;
	}

}
