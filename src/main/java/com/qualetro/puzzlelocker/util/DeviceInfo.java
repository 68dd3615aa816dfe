/*
 * Caches the device's platform API level once, when the class loads.
 */
package com.qualetro.puzzlelocker.util;

import android.os.Build;

/**
 * Get SDK version
 */
public class DeviceInfo {
    public static final int sdkInt;

    static {
        sdkInt = Build.VERSION.SDK_INT;
    }
}
