/*
 * The device-admin component; its force-lock policy (res/xml/device_admin.xml) lets the lock
 * window turn the screen off with lockNow.
 */
package com.qualetro.puzzlelocker.receiver;

import android.app.admin.DeviceAdminReceiver;

public class LockReceiver extends DeviceAdminReceiver {
}
