/*
 * Reads a price and a currency from a JSON object. The currency comes first from an ISO 4217 code
 * under iso4217, which is turned into a Currency once and cached in mCurrency. When that code is
 * missing or unknown, the raw string under currency is used instead.
 */
package org.tellevik.core2.v1_2.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.Currency;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IPurchase;

import travel.opas.client.util.Log;

public class JsonPurchase extends JsonRoot implements IPurchase {

    private static final String LOG_TAG = JsonPurchase.class.getSimpleName();

    /**
     * Holds the cached Currency; it stays null while iso4217 is missing or invalid, so the lookup
     * is repeated on every call in that case.
     */
    private Currency mCurrency;

    public JsonPurchase(JsonElement data, IModel model) {
        super(data, model);
    }

    @Override
    public float getPrice() {
        // 0 is returned when price is missing or null.
        float price = 0;
        final JsonElement pElement = getData(JsonElement.class).getAsJsonObject().get("price");
        if (pElement != null && pElement != JsonNull.INSTANCE) {
            price = pElement.getAsFloat();
        }
        return price;
    }

    @Override
    public String getCurrency() {
        final Currency currencyObject = getCurrencyObject();
        if (currencyObject != null) {
            // getSymbol depends on the default locale, so "EUR" can come back as "€" in one locale
            // and as "EUR" in another.
            return currencyObject.getSymbol();
        }

        String currency = null;
        final JsonElement cElement = getData(JsonElement.class).getAsJsonObject().get("currency");
        if (cElement != null && cElement != JsonNull.INSTANCE) {
            currency = cElement.getAsString();
        }
        return currency;
    }

    private Currency getCurrencyObject() {
        if (mCurrency == null) {
            final JsonElement cElement = getData(JsonElement.class).getAsJsonObject().get("iso4217");
            if (cElement != null && cElement != JsonNull.INSTANCE) {
                try {
                    mCurrency = Currency.getInstance(cElement.getAsString());
                } catch (IllegalArgumentException e) {
                    Log.w(LOG_TAG, "Could not get iso4217 currency instance for " + cElement.getAsString());
                }
            }
        }
        return mCurrency;
    }
}
