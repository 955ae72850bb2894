// Stand-in for Samsung Pass (com.samsung.android.sdk.pass.Spass), the fingerprint SDK of Samsung
// devices. The SDK is not served, and it needs a Samsung device's fingerprint service, which this
// machine does not have: initialize reports the device unsupported the way a Samsung SDK does, so
// FingerprintHelper goes on to the platform fingerprint path.
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("no Samsung Pass service on this " + Build.MANUFACTURER + " " + Build.MODEL);
    }

    /** Only reachable after a successful initialize, which this stand-in never has. */
    public boolean isFeatureEnabled(int type) {
        throw new IllegalStateException("Spass is not initialized");
    }
}
