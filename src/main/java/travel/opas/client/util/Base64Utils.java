package travel.opas.client.util;

import android.content.Context;
import android.util.Base64;

/**
 * Helper class for encoding/decoding strings with Base64 scheme
 */
public class Base64Utils {

    /**
     * Retrieves string from resource and decodes base64
     */
    public static String decodeString(Context context, int resourceId) {
        // getBytes and new String both use the platform default charset.
        return new String(Base64.decode(context.getString(resourceId).getBytes(), Base64.NO_PADDING | Base64.NO_WRAP));
    }
}
