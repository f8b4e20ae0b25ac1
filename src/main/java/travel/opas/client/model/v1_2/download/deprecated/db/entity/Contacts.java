/*
 * Stores contact details as eleven optional strings: phone, website, postal address parts and four
 * social profile fields. They are mapped from JSON names by SerializedName and moved between
 * Android components as a parcel. The parcel constructor reads the strings back through the
 * setters in the same order that writeToParcel writes them. Equality and hashing cover all eleven
 * fields.
 */
package travel.opas.client.model.v1_2.download.deprecated.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class Contacts implements Parcelable {
    @SerializedName("phone_number")
    private String mPhoneNumber;
    @SerializedName("website")
    private String mWebsite;
    @SerializedName("country")
    private String mCountry;
    @SerializedName("city")
    private String mCity;
    @SerializedName("address")
    private String mAddress;
    @SerializedName("postcode")
    private String mPostcode;
    @SerializedName("state")
    private String mState;
    @SerializedName("facebook")
    private String mFacebook;
    @SerializedName("googleplus")
    private String mGooglePlus;
    @SerializedName("instagram")
    private String mInstagram;
    @SerializedName("twitter")
    private String mTwitter;

    public Contacts() {

    }

    /**
     * Strings are read by position, so the setter calls here must follow writeToParcel's order, or
     * values land in the wrong fields. A null string written to the parcel comes back as null.
     */
    private Contacts(Parcel in) {
        setPhoneNumber(in.readString());
        setWebSite(in.readString());
        setCountry(in.readString());
        setCity(in.readString());
        setAddress(in.readString());
        setPostCode(in.readString());
        setState(in.readString());
        // In both methods the social fields come after state, in the order Facebook, Google Plus,
        // Instagram, Twitter. This differs from the order in which the setters are declared.
        setFacebook(in.readString());
        setGooglePlus(in.readString());
        setInstagram(in.readString());
        setTwitter(in.readString());
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public void setWebSite(String website) {
        mWebsite = website;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setPostCode(String postcode) {
        mPostcode = postcode;
    }

    public void setState(String state) {
        mState = state;
    }

    public void setTwitter(String twitter) {
        mTwitter = twitter;
    }

    public void setFacebook(String facebook) {
        mFacebook = facebook;
    }

    public void setGooglePlus(String googlePlus) {
        mGooglePlus = googlePlus;
    }

    public void setInstagram(String instagram) {
        mInstagram = instagram;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the eleven strings in a fixed order that the private constructor reads back one
        // by one.
        dest.writeString(mPhoneNumber);
        dest.writeString(mWebsite);
        dest.writeString(mCountry);
        dest.writeString(mCity);
        dest.writeString(mAddress);
        dest.writeString(mPostcode);
        dest.writeString(mState);
        dest.writeString(mFacebook);
        dest.writeString(mGooglePlus);
        dest.writeString(mInstagram);
        dest.writeString(mTwitter);
    }

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) return false;
        if (otherObject == this) return true;
        // This checks for the exact class, so a subclass instance never equals a plain Contacts.
        if (otherObject.getClass() != getClass()) return false;

        Contacts other = (Contacts) otherObject;
        // EqualsBuilder treats two nulls as equal, so records that are missing the same fields
        // still match.
        return new EqualsBuilder()
                .append(mPhoneNumber, other.mPhoneNumber)
                .append(mWebsite, other.mWebsite)
                .append(mCountry, other.mCountry)
                .append(mCity, other.mCity)
                .append(mAddress, other.mAddress)
                .append(mPostcode, other.mPostcode)
                .append(mState, other.mState)
                .append(mFacebook, other.mFacebook)
                .append(mGooglePlus, other.mGooglePlus)
                .append(mInstagram, other.mInstagram)
                .append(mTwitter, other.mTwitter)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal records hash alike.
        // HashCodeBuilder accepts null fields.
        return new HashCodeBuilder(17, 37)
                .append(mPhoneNumber)
                .append(mWebsite)
                .append(mCountry)
                .append(mCity)
                .append(mAddress)
                .append(mPostcode)
                .append(mState)
                .append(mFacebook)
                .append(mGooglePlus)
                .append(mInstagram)
                .append(mTwitter)
                .hashCode();
    }

    @Override
    public String toString() {
        // These labels are only text for logging and are not tied to the JSON names in
        // SerializedName.
        return new ToStringBuilder(this)
                .append("phone_number", mPhoneNumber)
                .append("web_stite", mWebsite)
                .append("country_code", mCountry)
                .append("city", mCity)
                .append("address", mAddress)
                .append("post_code", mPostcode)
                .append("state", mState)
                .append("facebook", mFacebook)
                .append("googleplus", mGooglePlus)
                .append("instagram", mInstagram)
                .append("twitter", mTwitter)
                .toString();
    }

    /**
     * Android finds this field by the name CREATOR to rebuild instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<Contacts> CREATOR = new Parcelable.Creator<Contacts>() {
        public Contacts createFromParcel(Parcel in) {
            return new Contacts(in);
        }

        public Contacts[] newArray(int size) {
            return new Contacts[size];
        }
    };
}
