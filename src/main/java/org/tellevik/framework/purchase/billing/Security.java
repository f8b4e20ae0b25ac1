package org.tellevik.framework.purchase.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import travel.opas.client.util.Log;

/**
 * Checks a store purchase: its data must carry an RSA (SHA1withRSA) signature made with the private
 * key that belongs to the app's Base64 encoded X.509 public key.
 */
public class Security {
    private static final String LOG_TAG = Security.class.getSimpleName();

    /**
     * @return true only when the signature of signedData verifies against base64PublicKey; false
     * when any argument is empty or malformed.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(LOG_TAG, "Purchase verification failed: missing data");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Purchase verification failed", e);
            return false;
        }
    }
}
