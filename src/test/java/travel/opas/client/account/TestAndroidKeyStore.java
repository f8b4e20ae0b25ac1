/*
 * Registers a Java security provider named AndroidKeyStore with a KeyStore and an AES KeyGenerator
 * that share one static map of keys by alias. AesGenerator makes random AES keys sized from its
 * parameter spec and stores each under the spec's alias, so a later KeyStore lookup of that alias
 * finds it. Keys live only in memory and are shared by all tests in the JVM; nothing is written to
 * or read from a stream.
 */
package travel.opas.client.account;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's "AndroidKeyStore", which Robolectric lacks: the AWS SDK keeps the user pool's tokens encrypted with an
 * AES key it generates there. Keys are kept in memory for the test's JVM.
 */
public final class TestAndroidKeyStore extends Provider {
    /**
     * Concurrent because keys may be generated and read from background threads; entries outlive
     * each test unless deleted.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private TestAndroidKeyStore() {
        // Registered under this exact name, since the key store and key generator are requested by
        // it.
        super("AndroidKeyStore", "1.0", "test key store");
        // The security framework builds these classes by reflection from their names, so they stay
        // public with public no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static void install() {
        // Adds the provider only when none with that name exists, so repeated calls across tests
        // register it once.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new TestAndroidKeyStore());
        }
    }

    public static class AesGenerator extends KeyGeneratorSpi {
        // A KeyGenParameterSpec, read by reflection so the provider works from whichever class loader installed it
        private AlgorithmParameterSpec mSpec;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only this form of init sets mSpec, which engineGenerateKey needs; the other init
            // forms leave it unset.
            mSpec = params;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // Key length in bytes from the spec's size in bits: a 256-bit spec gives 32 bytes.
                byte[] bytes = new byte[(Integer) mSpec.getClass().getMethod("getKeySize").invoke(mSpec) / 8];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                // Storing under the spec's alias lets Store.engineGetKey return this key when
                // asked for that alias.
                KEYS.put((String) mSpec.getClass().getMethod("getKeystoreAlias").invoke(mSpec), key);
                return key;
            } catch (ReflectiveOperationException e) {
                // A spec without getKeySize or getKeystoreAlias ends here as an
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Key-only store over KEYS: certificates are not kept, so certificate queries answer null or
     * false and raw-byte or certificate writes throw; load and store do nothing, so keys survive a
     * load.
     */
    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
