/*
 * Holds the parameters that LocationProvider.start reads and carries them across a Parcel. The
 * defaults ask for one update with a 5000 ms timeout, a 1000 ms interval, no minimum distance and
 * priority 1, with no reuse of cached fixes.
 */
package org.tellevik.framework.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parameters of a location request
 */
public final class LocationProviderRequest implements Parcelable {

	private long mTimeOut;
	private int mNumUpdates;
	private long mUpdateTime;
	private float mUpdateDistance;
	private int mPriority;
    private long mLastLocationExpirePeriod;
	
	public static final Parcelable.Creator<LocationProviderRequest> CREATOR =
            new Parcelable.Creator<LocationProviderRequest>() {
                public LocationProviderRequest createFromParcel(Parcel in) {
                    return new LocationProviderRequest(in);
                }

                public LocationProviderRequest[] newArray(int size) {
                    return new LocationProviderRequest[size];
                }
            };
	
	public LocationProviderRequest() {
		this.mTimeOut = 5000;
		this.mNumUpdates = 1;
		this.mUpdateTime = 1000;
		this.mUpdateDistance = 0;
		this.mPriority = 1;
        mLastLocationExpirePeriod = 0;
	}

	/**
	 * The defaults are overwritten at once by the reads, which must follow the exact order used in
	 * writeToParcel; changing the order in only one place shifts every later field.
	 */
	private LocationProviderRequest(Parcel parcel) {
        this.mTimeOut = 5000;
		this.mNumUpdates = 1;
		this.mUpdateTime = 1000;
		this.mUpdateDistance = 0;
		this.mPriority = 1;
        mLastLocationExpirePeriod = 0;
		mNumUpdates = parcel.readInt();
		mTimeOut = parcel.readLong();
		mUpdateTime = parcel.readLong();
		mUpdateDistance = parcel.readFloat();
		mPriority = parcel.readInt();
        mLastLocationExpirePeriod = parcel.readLong();
	}
	
	/**
	 * Leaves the cached-fix period at 0; setLastLocationExpirePeriod enables it.
	 */
	public LocationProviderRequest(int numUpdates, long timeOut, long updateTime, float updateDistance, int priority) {
		this.mNumUpdates = numUpdates;
		this.mTimeOut = timeOut;
		this.mUpdateTime = updateTime;
		this.mUpdateDistance = updateDistance;
		this.mPriority = priority;
        mLastLocationExpirePeriod = 0;
	}
	
	public long getTimeOut() {
		return mTimeOut;
	}

	public int getNumUpdates() {
		return mNumUpdates;
	}

	public long getUpdateTime() {
		return mUpdateTime;
	}

	public float getUpdateDistance() {
		return mUpdateDistance;
	}
	
	public int getPriority() {
		return mPriority;
	}

    /**
     * A value in ms above 0 lets start deliver a cached fix younger than this period instead of
     * waiting for a new one.
     */
    public void setLastLocationExpirePeriod(long millis) {
        mLastLocationExpirePeriod = millis;
    }

    public long getLastLocationExpirePeriod() {
        return mLastLocationExpirePeriod;
    }

    @Override
	public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the order the Parcel constructor reads.
        dest.writeInt(mNumUpdates);
        dest.writeLong(mTimeOut);
        dest.writeLong(mUpdateTime);
        dest.writeFloat(mUpdateDistance);
        dest.writeInt(mPriority);
        dest.writeLong(mLastLocationExpirePeriod);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
}
