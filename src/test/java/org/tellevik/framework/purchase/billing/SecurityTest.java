/*
 * Signs a sample purchase with a freshly generated RSA key pair. It then checks that
 * verifyPurchase accepts the untouched data with its key and rejects each altered case.
 */
package org.tellevik.framework.purchase.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecurityTest {

    /**
     * Makes a signature in the form the test hands to the verifier: SHA1withRSA over the UTF-8
     * bytes of the data, Base64-encoded without line breaks.
     */
    private static String sign(KeyPair keys, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /**
     * A purchase counts only when its data carries a signature made for the given public key: a
     * changed purchase, another key, or a missing or malformed signature fail.
     */
    @Test
    public void onlyAPurchaseSignedForTheKeyIsVerified() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The public key is passed as Base64 of its X.509 encoding, which is what getEncoded
        // returns for an RSA public key.
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"guide.lighthouse_ride\",\"purchaseState\":0}";
        String signature = sign(keys, data);

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Changing one field of the data breaks the match, even though the signature itself is
        // untouched.
        assertFalse(Security.verifyPurchase(key, data.replace("lighthouse_ride", "glass_gallery"), signature));
        String otherKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        assertFalse(Security.verifyPurchase(otherKey, data, signature));
        assertFalse(Security.verifyPurchase(key, data, ""));
        // Text that is not a valid signature must give false; an exception here would fail the
        // test.
        assertFalse(Security.verifyPurchase(key, data, "not a signature"));
    }
}
