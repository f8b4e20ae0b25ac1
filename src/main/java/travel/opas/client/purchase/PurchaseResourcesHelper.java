/*
 * Builds localized buy-button labels from a purchase's currency and price, joining a string
 * resource, a currency symbol and the price with single spaces. Each of the three label methods
 * differs only in its resource; all rely on getCurrencySymbol.
 */
package travel.opas.client.purchase;

import android.content.Context;

import org.tellevik.core2.v1_2.IPurchase;

import travel.opas.client.R;

public class PurchaseResourcesHelper {

    public static String getPurchaseDefaultButtonText(Context context, IPurchase purchase) {
        // Joined as resource text, symbol, then price; for a purchase in "usd" the symbol part is
        // "$".
        return context.getResources().getString(R.string.purchase_buy) + " " + getCurrencySymbol(purchase.getCurrency()) + " " + purchase.getPrice();
    }

    public static String getPurchaseTourDefaultButtonText(Context context, IPurchase purchase) {
        return context.getResources().getString(R.string.purchase_buy_tour) + " " + getCurrencySymbol(purchase.getCurrency()) + " " + purchase.getPrice();
    }
    public static String getPurchaseMuseumDefaultButtonText(Context context, IPurchase purchase) {
        return context.getResources().getString(R.string.purchase_buy_museum) + " " + getCurrencySymbol(purchase.getCurrency()) + " " + purchase.getPrice();
    }

    /**
     * Case-insensitive match on four codes; any other code comes back unchanged, so "SEK" stays
     * "SEK". The currency must not be null, since equalsIgnoreCase is called on it.
     */
    public static String getCurrencySymbol(String currency) {
        if (currency.equalsIgnoreCase("USD")) return "$";
        if (currency.equalsIgnoreCase("GBP")) return "£";
        if (currency.equalsIgnoreCase("EUR")) return "€";
        if (currency.equalsIgnoreCase("RUB")) return "₽";
        return currency;
    }
}
