/*
 * Shows text through one shared toast that is created on the first call and reused afterwards, so
 * a new message replaces the one on screen instead of queuing behind it. Every overload funnels
 * into the four-argument show, which also records the toast's default gravity and offsets once so
 * they can be restored later.
 */
package com.qualetro.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    /**
     * Built from the application context, so the cached instance keeps no reference to the
     * caller's activity.
     */
    private static Toast toast = null;

    /**
     * Default position read from the first toast created; it is reapplied whenever show is called
     * with gravity -1.
     */
    private static int gravity, xOffset, yOffset;

    public static void show(Context context, int resId) {
        show(context, context.getString(resId));
    }

    public static void show(Context context, String toastText) {
        show(context, toastText, false);
    }

    public static void show(Context context, String toastText, boolean isLong) {
        show(context, toastText, isLong, -1);
    }

    public static void show(Context context, String toastText, boolean isLong, int gravity) {
        // A null message is ignored before any toast is created, so the saved defaults are
        // captured only on a real show.
        if (null == toastText) {
            return;
        }

        if (null == toast) {
            toast = Toast.makeText(context.getApplicationContext(), toastText,
                    isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            ToastUtil.gravity = toast.getGravity();
            ToastUtil.xOffset = toast.getXOffset();
            ToastUtil.yOffset = toast.getYOffset();
        } else {
            toast.setDuration(isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setText(toastText);
        }

        // -1 restores the toast's original position
        if (gravity == -1) {
            toast.setGravity(ToastUtil.gravity, ToastUtil.xOffset, ToastUtil.yOffset);
        } else {
            // An explicit gravity discards the offsets and places the toast at 0,0 from that edge.
            toast.setGravity(gravity, 0, 0);
        }

        toast.show();
    }
}
