/*
 * The overlay permission that the lock window needs: checking it, and opening the system screen
 * that grants it to this package.
 */
package com.qualetro.puzzlelocker.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class ActivationChecker {
    /**
     * Below API 23 the permission is granted at install.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        return DeviceInfo.sdkInt < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestDrawOverlays(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * The lock window is the one thing that the locker cannot run without.
     */
    public static boolean isActivated(Context context) {
        return canDrawOverlays(context);
    }
}
