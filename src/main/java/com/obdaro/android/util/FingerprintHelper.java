/*
 * Detects which fingerprint backend the device offers, runs one scan through it, and reports a
 * single Boolean to a FingerprintHelperCallback. The constructor sets type and status once.
 * authenticate then branches on type: it starts a keystore-backed scan through
 * FingerprintManagerCompat, opens a Samsung Pass identify dialog, or reports false at once. Google
 * results reach AuthenticationCallback, which on success confirms the cipher by encrypting
 * SECRET_BYTES; Samsung results reach samsungListener. setCallback must be called before
 * authenticate, because a null callback drops every result.
 */
package com.obdaro.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import com.obdaro.android.util.key.KeyTools;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import javax.crypto.Cipher;

public class FingerprintHelper {

    /**
     * After construction, type is TYPE_NONE, TYPE_GOOGLE or TYPE_SAMSUNG. TYPE_UNKNOWN is only the
     * field's starting value.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_NONE = 1;
    public static final int TYPE_GOOGLE = 2;
    public static final int TYPE_SAMSUNG = 3;

    /**
     * status stays STATUS_UNKNOWN when no backend is found, including when the Samsung probe
     * throws.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_READY = 1;
    public static final int STATUS_NOT_ENROLLED = 2;
    public static final int STATUS_NO_PERMISSION = 3;

    /**
     * fingerprintManager is created for every instance. samsungFingerprintManager exists only when
     * the Samsung feature check passes.
     */
    private FingerprintManagerCompat fingerprintManager;
    private SpassFingerprint samsungFingerprintManager;

    /**
     * Data encrypted to check that the cipher was authenticated.
     */
    static final byte[] SECRET_BYTES = {1, 2, 3, 4, 5, 6, 7, 8};
    private int type = TYPE_UNKNOWN;
    private int status = STATUS_UNKNOWN;
    private Context mContext;
    /**
     * One callback object is shared by all Google scans. It reads the callback field at result
     * time, so a callback swapped in mid-scan receives the result.
     */
    private AuthenticationCallback authenticationCallback = new AuthenticationCallback();
    private FingerprintHelperCallback callback = null;
    private CancellationSignal cancellationSignal = null;
    /**
     * Only onFinished carries a result. The ready and started notices are ignored.
     */
    private SpassFingerprint.IdentifyListener samsungListener = new SpassFingerprint.IdentifyListener() {
        @Override
        public void onFinished(int result) {
            // 0 means the finger was identified
            if (result == 0) {
                if (callback != null) {
                    callback.onFingerprintScanResult(true);
                }
            } else {
                if (callback != null) {
                    callback.onFingerprintScanResult(false);
                }
            }
        }

        @Override
        public void onReady() {

        }

        @Override
        public void onStarted() {

        }
    };

    /**
     * The Google checks are ordered. Missing enrolled fingers is checked before missing
     * permission, so a device lacking both reports STATUS_NOT_ENROLLED.
     */
    public FingerprintHelper(final Context context) {
        mContext = context;
        fingerprintManager = FingerprintManagerCompat.from(context);
        if (!fingerprintManager.isHardwareDetected()) {
            type = TYPE_NONE;
        } else {
            // Fingerprint Sensor is present
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                type = TYPE_GOOGLE;
                status = STATUS_NOT_ENROLLED;
            } else if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                type = TYPE_GOOGLE;
                status = STATUS_NO_PERMISSION;
            } else {
                type = TYPE_GOOGLE;
                status = STATUS_READY;
            }
        }
        // Every branch above sets type to TYPE_NONE or TYPE_GOOGLE. This probe therefore runs only
        // when the compat manager found no hardware.
        if (type == TYPE_NONE || type == TYPE_UNKNOWN) {
            Spass spass = new Spass();
            // If initialize or isFeatureEnabled throws either caught exception, the exception is
            // swallowed, type stays TYPE_NONE and status stays STATUS_UNKNOWN, so authenticate
            // reports false.
            try {
                spass.initialize(context);

                // feature 0 is the fingerprint device
                if (spass.isFeatureEnabled(0)) {
                    type = TYPE_SAMSUNG;
                    samsungFingerprintManager = new SpassFingerprint(context);
                    if (!samsungFingerprintManager.hasRegisteredFinger()) {
                        status = STATUS_NOT_ENROLLED;
                    } else {
                        status = STATUS_READY;
                    }
                } else {
                    // An initialized Samsung SDK without the feature still sets TYPE_SAMSUNG, with
                    // STATUS_NO_PERMISSION. authenticate then takes the Samsung branch for it.
                    type = TYPE_SAMSUNG;
                    status = STATUS_NO_PERMISSION;
                }
            } catch (SsdkUnsupportedException e) {

            } catch (UnsupportedOperationException e) {

            }
        }
    }

    /**
     * Reflects the state found at construction. It is not refreshed if a finger is enrolled or
     * permission is granted later.
     */
    public int getStatus() {
        return status;
    }

    public boolean isGoogle() {
        return type == TYPE_GOOGLE;
    }

    public void setCallback(final FingerprintHelperCallback newCallback) {
        callback = newCallback;
    }

    /**
     * Branches on type only, not on status. The Google path is entered whatever the Google status
     * is.
     */
    public void authenticate() {
        if (type == TYPE_GOOGLE) {
            Cipher cipher = getUserAuthCipher();
            // A missing keystore cipher ends the attempt with false before any scan starts.
            if (cipher == null) {
                if (callback != null) {
                    callback.onFingerprintScanResult(false);
                }
                return;
            }
            FingerprintManagerCompat.CryptoObject crypto = new FingerprintManagerCompat.CryptoObject(
                    cipher);
            // A fresh CancellationSignal is stored for each Google scan. The flags are 0, and the
            // null handler leaves the callback thread to the framework.
            cancellationSignal = new CancellationSignal();
            fingerprintManager.authenticate(crypto, 0, /* flags */ cancellationSignal,
                    authenticationCallback, /* callback */ null /* handler */);
        } else if (type == TYPE_SAMSUNG) {
            try {
                // An IllegalStateException while starting the dialog becomes a false result. Every
                // other outcome arrives later through samsungListener.
                samsungFingerprintManager.startIdentifyWithDialog(mContext, samsungListener, false);
            } catch (IllegalStateException e) {
                if (callback != null) {
                    callback.onFingerprintScanResult(false);
                }
            }
        } else if (callback != null) {
            callback.onFingerprintScanResult(false);
        }
    }

    private boolean validate(final Cipher cipher) {
        return tryEncrypt(cipher);
    }

    /**
     * Returns null when KeyTools throws KeyToolsException. authenticate turns that null into a
     * false result.
     */
    public Cipher getUserAuthCipher() {
        Cipher keystoreCipher = null;
        try {
            KeyTools keyTools = KeyTools.newInstance();
            keystoreCipher = keyTools.getUserAuthCipher();
        } catch (KeyTools.KeyToolsException e) {
        }
        return keystoreCipher;
    }

    /**
     * doFinal on the authenticated cipher is the real check. Any exception, not only an
     * authentication failure, yields false, and the encrypted output is discarded.
     */
    private boolean tryEncrypt(final Cipher cipher) {
        boolean isSuccess;
        try {
            // Calling doFinal() is sufficient for our solution. It will always fail if the
            // transaction is unauthenticated.
            cipher.doFinal(SECRET_BYTES);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    public interface FingerprintHelperCallback {
        void onFingerprintScanResult(final Boolean result);
    }

    /**
     * Maps the framework outcomes to one Boolean. Even a reported success gives false unless the
     * returned cipher can encrypt SECRET_BYTES.
     */
    private class AuthenticationCallback extends FingerprintManagerCompat.AuthenticationCallback {

        @Override
        public void onAuthenticationSucceeded(final FingerprintManagerCompat.AuthenticationResult result) {
            if (callback != null) {
                callback.onFingerprintScanResult(
                        validate(result.getCryptoObject().getCipher())
                );
            }
        }

        @Override
        public void onAuthenticationError(final int errMsgId, final CharSequence errString) {
            if (callback != null) {
                callback.onFingerprintScanResult(false);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            if (callback != null) {
                callback.onFingerprintScanResult(false);
            }
        }
    }

}
