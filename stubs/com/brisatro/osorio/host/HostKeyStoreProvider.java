/*
 * Registers an in-memory provider named AndroidKeyStore. Its AES KeyGenerator and EC
 * KeyPairGenerator each need a KeyGenParameterSpec, and they store every key they make in one
 * shared static map under the spec's alias. The KeyStore reads and deletes keys from that same
 * map. enrollBiometric replaces every key made with enrollment invalidation by an InvalidatedKey.
 * The AES/GCM cipher is registered only for that key class, and its init throws
 * KeyPermanentlyInvalidatedException.
 */
package com.brisatro.osorio.host;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Host stand-in, not the app's code: the device's AndroidKeyStore (secure hardware), which
 * Robolectric lacks. An in-memory KeyStore, an AES KeyGenerator and an EC KeyPairGenerator that
 * keep the key they make under its KeyGenParameterSpec's alias. The cipher and signature stay the
 * ones the JVM gives, but for a key that a new biometric enrollment invalidated: its cipher init
 * throws KeyPermanentlyInvalidatedException, as a device's does.
 */
public final class HostKeyStoreProvider extends Provider {

    private static final String NAME = "AndroidKeyStore";
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    /** Aliases of the keys made with setInvalidatedByBiometricEnrollment(true). */
    private static final Set<String> ENROLLMENT_BOUND = ConcurrentHashMap.newKeySet();

    public HostKeyStoreProvider() {
        super(NAME, "1.0", "In-memory AndroidKeyStore stand-in");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("Cipher.AES/GCM/NoPadding", InvalidatedCipher.class.getName());
        put("Cipher.AES/GCM/NoPadding SupportedKeyClasses", InvalidatedKey.class.getName());
    }

    /** A new biometric is enrolled: each key bound to the enrolled set becomes permanently invalid. */
    public static void enrollBiometric() {
        for (String alias : ENROLLMENT_BOUND) {
            KEYS.computeIfPresent(alias, (name, key) -> new InvalidatedKey());
        }
    }

    static void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new HostKeyStoreProvider());
        }
    }

    /** The spec that each generator of this store is given: a KeyGenParameterSpec. */
    private static KeyGenParameterSpec keystoreSpec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
        }
        return (KeyGenParameterSpec) params;
    }

    /** The key store: load(null), getKey and deleteEntry over the keys made here. */
    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * Returns null even for an alias made by the EC generator, unlike AndroidKeyStore, which
         * holds a certificate chain for each key pair it generates.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Always null here, whereas AndroidKeyStore gives the creation date of an existing entry.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Key import is refused here, while AndroidKeyStore accepts key entries set through
         * setKeyEntry or setEntry.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates here");
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the store lives in memory");
        }
    }

    /** AES keys of the spec's size, each kept under the spec's alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = keystoreSpec(params);
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("not initialised");
            }
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            // The key material is exportable here: getEncoded returns these bytes, whereas a key
            // generated by AndroidKeyStore gives null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            if (spec.isInvalidatedByBiometricEnrollment()) {
                ENROLLMENT_BOUND.add(spec.getKeystoreAlias());
            }
            return key;
        }
    }

    /** EC key pairs on the spec's curve; the private key is kept under the spec's alias. */
    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = keystoreSpec(params);
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), pair.getPrivate());
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** What the store hands out for a key that a biometric enrollment invalidated. */
    public static final class InvalidatedKey implements SecretKey {
        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    /** The cipher for an invalidated key: it can't be initialised. */
    public static final class InvalidatedCipher extends CipherSpi {
        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }
        @Override protected void engineSetMode(String mode) {}
        @Override protected void engineSetPadding(String padding) {}
        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int inputLen) { return 0; }
        @Override protected byte[] engineGetIV() { return null; }
        @Override protected AlgorithmParameters engineGetParameters() { return null; }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return null; }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) { return 0; }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len) { return null; }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset) { return 0; }
    }
}
