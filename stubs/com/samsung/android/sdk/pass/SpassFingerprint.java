// Stand-in for Samsung Pass's SpassFingerprint (com.samsung.android.sdk.pass), a Samsung device's
// fingerprint reader. The SDK is not served and this machine has no such reader; Spass.initialize
// already reports the device unsupported, and each call here fails the way the SDK fails without
// the reader (UnsupportedOperationException / IllegalStateException, both caught by
// FingerprintHelper).
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();
    }

    private final Context context;

    public SpassFingerprint(Context context) {
        this.context = context;
    }

    public boolean hasRegisteredFinger() {
        throw new UnsupportedOperationException("no Samsung fingerprint reader in " + context.getPackageName());
    }

    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
        throw new IllegalStateException("no Samsung fingerprint reader to identify with");
    }
}
