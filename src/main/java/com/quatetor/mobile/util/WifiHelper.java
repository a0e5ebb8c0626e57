package com.quatetor.mobile.util;

import android.os.Build;

public class WifiHelper {

    /**
     * WifiManager.reconnect() only acts below Android 10; from there on the system joins by itself.
     */
    public static boolean shouldReconnect() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }
}
