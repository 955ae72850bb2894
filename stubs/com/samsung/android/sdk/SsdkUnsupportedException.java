// Stand-in for the Samsung SDK's SsdkUnsupportedException (com.samsung.android.sdk), which a Samsung
// SDK throws from initialize on a device that can't run it. The SDK is not served anywhere; this
// machine is no Samsung device, so Spass.initialize throws this (see Spass).
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
