package com.obdaro.android.util.key;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Holds the AndroidKeyStore key that a fingerprint login unlocks. The key is made the first time
 * it is asked for and loaded from the key store afterwards. Every failure is a KeyToolsException.
 */
@TargetApi(Build.VERSION_CODES.M)
public class KeyTools {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String USER_AUTH_KEY_ALIAS = "user_auth_key";
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    /**
     * An AES key for encryption and decryption that can only be used once the user has
     * authenticated.
     */
    private static final KeySpecGenerator USER_AUTH_KEY_SPEC = new KeySpecGenerator() {
        @Override
        public KeyGenParameterSpec generate(String keyAlias) {
            return new KeyGenParameterSpec.Builder(keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .build();
        }
    };

    private final KeyStore keyStore;

    private KeyTools(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public static KeyTools newInstance() throws KeyToolsException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            return new KeyTools(keyStore);
        } catch (Exception e) {
            throw new KeyToolsException("Unable to load the key store", e);
        }
    }

    /**
     * A cipher set up to encrypt with the user authentication key; it works only after the user
     * has authenticated with it.
     */
    public Cipher getUserAuthCipher() throws KeyToolsException {
        Key key = getKey(USER_AUTH_KEY_ALIAS, USER_AUTH_KEY_SPEC);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        } catch (Exception e) {
            throw new KeyToolsException("Unable to initialise the cipher", e);
        }
    }

    private Key getKey(String keyAlias, KeySpecGenerator specGenerator) throws KeyToolsException {
        try {
            if (!keyStore.containsAlias(keyAlias)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
                keyGenerator.init(specGenerator.generate(keyAlias));
                keyGenerator.generateKey();
            }
            return keyStore.getKey(keyAlias, null);
        } catch (Exception e) {
            throw new KeyToolsException("Unable to make or load the key " + keyAlias, e);
        }
    }

    public static class KeyToolsException extends Exception {

        public KeyToolsException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
