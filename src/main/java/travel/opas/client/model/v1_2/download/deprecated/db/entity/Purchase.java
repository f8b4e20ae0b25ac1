/*
 * Holds a currency string and a float price as Gson maps them and as a Parcel carries them, string
 * first, then float. equals and hashCode cover both fields through commons-lang builders, so two
 * purchases are equal only when currency and price both match.
 */
package travel.opas.client.model.v1_2.download.deprecated.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Price of a paid object.
 * Gson-mapped and Parcelable; the parcel holds the fields in declaration order.
 */
public class Purchase implements Parcelable {
    @SerializedName("currency")
    private String currency;
    @SerializedName("price")
    private float price;

    public Purchase() {
    }

    private Purchase(Parcel in) {
        currency = in.readString();
        // Must follow the string read above; reading the float first would put the wrong data in
        // both fields.
        price = in.readFloat();
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Stored as given; no rounding or sign check is applied.
     */
    public void setPrice(float price) {
        this.price = price;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currency);
        dest.writeFloat(price);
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

        Purchase other = (Purchase) otherObject;
        // The price is compared through Float.floatToIntBits, so 0.0f and -0.0f count as different
        // prices.
        return new EqualsBuilder()
                .append(currency, other.currency)
                .append(price, other.price)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // With currency null and price 0f the result is 17*37 = 629, then 629*37 + 0 = 23273.
        return new HashCodeBuilder(17, 37)
                .append(currency)
                .append(price)
                .hashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("currency", currency)
                .append("price", price)
                .toString();
    }

    public static final Parcelable.Creator<Purchase> CREATOR = new Parcelable.Creator<Purchase>() {
        public Purchase createFromParcel(Parcel in) {
            return new Purchase(in);
        }

        public Purchase[] newArray(int size) {
            return new Purchase[size];
        }
    };
}
