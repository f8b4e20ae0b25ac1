/*
 * Wraps a product-details JSON string, exposes a few of its fields, and passes between components
 * as a Parcelable by writing the JSON text back out. Each getter returns null or zero when no JSON
 * object is held, which happens when parcel reading fails to parse.
 */
package org.tellevik.framework.purchase.billing;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlaySkuDetails implements android.os.Parcelable {

    private JSONObject mJsonObject;

    public GooglePlaySkuDetails(String json) throws JSONException {
        mJsonObject = new JSONObject(json);
    }

    private GooglePlaySkuDetails(Parcel in) {
        try {
            // A parse failure is only printed, leaving mJsonObject null, so the getters and
            // toString yield null or 0 instead of throwing.
            mJsonObject = new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getProductId() {
        return mJsonObject != null ? mJsonObject.optString("productId", null) : null;
    }

    public String getPrice() {
        return mJsonObject != null ? mJsonObject.optString("price", null) : null;
    }

    public double getPriceAsDouble() {
        // Micros are millionths of the currency unit: 1990000 micros becomes 1.99, and a missing
        // field gives 0.0.
        double mGoogleUnit = 1000000.00;
        long micros = mJsonObject != null ? mJsonObject.optLong("price_amount_micros", 0) : 0;
        return micros / mGoogleUnit;
    }

    public String getPriceCurrencyCode() {
        return mJsonObject != null ? mJsonObject.optString("price_currency_code", null) : null;
    }

    @Override
    public String toString() {
        return mJsonObject != null ? mJsonObject.toString() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the full JSON text so the parcel constructor can rebuild an equal object; with no
        // JSON held, toString gives null and null is written.
        out.writeString(toString());
    }

    public static final Parcelable.Creator<GooglePlaySkuDetails> CREATOR = new Parcelable.Creator<GooglePlaySkuDetails>() {
        public GooglePlaySkuDetails createFromParcel(Parcel in) {
            return new GooglePlaySkuDetails(in);
        }

        public GooglePlaySkuDetails[] newArray(int size) {
            return new GooglePlaySkuDetails[size];
        }
    };
}
