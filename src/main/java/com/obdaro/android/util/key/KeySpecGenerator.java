package com.obdaro.android.util.key;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Builds AndroidKeyStore key generation parameters for the given key alias.
 */
interface KeySpecGenerator {

    /**
     * Generates KeyGenParameterSpec for AndroidKeyStore for given keyAlias.
     *
     * @param keyAlias the alias for which to generate the key
     * @return the generated KeyGenParameterSpec
     */
    KeyGenParameterSpec generate(String keyAlias);

}
