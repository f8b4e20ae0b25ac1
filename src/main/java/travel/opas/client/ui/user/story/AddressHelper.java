package travel.opas.client.ui.user.story;

import android.location.Address;
import android.text.TextUtils;

import travel.opas.client.util.AddressUtils;

/**
 * Address texts of the story's place: one line for the story and the picked place, two lines (the
 * place itself, then where it lies) for the search results.
 */
public class AddressHelper {

    public static class DoubleLineAddress {
        private final String mLine1;
        private final String mLine2;

        DoubleLineAddress(String line1, String line2) {
            mLine1 = line1;
            mLine2 = line2;
        }

        public String getLine1() {
            return mLine1;
        }

        public String getLine2() {
            return mLine2;
        }
    }

    /**
     * The address lines joined, else its named parts; null when the address has no text, e.g. a
     * bare location.
     */
    public static String toSingleLineAddress(Address address) {
        String line = AddressUtils.toString(address);
        return TextUtils.isEmpty(line) ? null : line;
    }

    /**
     * The first address line (else the feature, street or locality) and, below it, the rest.
     */
    public static DoubleLineAddress toDoubleLineAddress(Address address) {
        if (address.getMaxAddressLineIndex() >= 0) {
            StringBuilder rest = new StringBuilder();
            for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
                if (rest.length() > 0) {
                    rest.append(", ");
                }
                rest.append(address.getAddressLine(i));
            }
            return new DoubleLineAddress(address.getAddressLine(0), rest.length() > 0 ? rest.toString() : null);
        }
        String line1 = address.getFeatureName() != null ? address.getFeatureName()
                : address.getThoroughfare() != null ? address.getThoroughfare() : address.getLocality();
        String line2 = toSingleLineAddress(address);
        if (line1 == null) {
            return new DoubleLineAddress(line2, null);
        }
        if (line2 != null && line2.startsWith(line1 + ", ")) {
            line2 = line2.substring(line1.length() + 2);
        } else if (line1.equals(line2)) {
            line2 = null;
        }
        return new DoubleLineAddress(line1, line2);
    }
}
