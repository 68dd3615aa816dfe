/*
 * Caches the device's platform API level once, when the class loads.
 */
package com.qualetro.device;

import android.os.Build;

/**
 * Get SDK version
 */
class SdkVersion {
    public static final int sdkInt;

    static {
        sdkInt = Build.VERSION.SDK_INT;
    }
}
