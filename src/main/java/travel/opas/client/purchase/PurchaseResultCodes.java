package travel.opas.client.purchase;

import travel.opas.client.util.Log;

/**
 * Map results codes from the Google Play Billing service to the internal result code.
 */
public class PurchaseResultCodes {
    private static final String LOG_TAG = PurchaseResultCodes.class.getSimpleName();

    /**
     * Map result codes from the Google Play Billing service to the internal values.
     * @param resultCode Result code returned from the Google Play Billing API v3.
     * @return Internal result code. Code 6 ('Unknown error') is returned if result code is unknown.
     */
    public static int mapGoogleBillingResultCodeToInternalCode(int resultCode) {
        int result;
        // Billing codes are renumbered rather than passed through: 3 becomes 2, 4 becomes 3, 7
        // becomes 4 and 8 becomes 5. Only 0 and 1 keep their value.
        switch (resultCode) {

            case 0:
                result = 0;
                break;
            case 1:
                result = 1;
                break;
            case 3:
                result = 2;
                break;
            case 4:
                result = 3;
                break;
            case 7:
                result = 4;
                break;
            case 8:
                result = 5;
                break;
            // Codes 5 and 6 share internal code 6 with unknown codes, but only the default branch
            // logs a warning.
            case 5:
            case 6:
                result = 6;
                break;
            default:
                result = 6;
                Log.w(LOG_TAG, "Unknown Billing service result code " + resultCode);
                break;
        }

        return result;
    }
}
