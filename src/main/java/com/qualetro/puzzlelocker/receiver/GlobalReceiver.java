/*
 * Enabled by MainActivity only while the switch is on. After a boot it starts DaemonService again
 * when "run" is saved.
 */
package com.qualetro.puzzlelocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualetro.device.Prefs;
import com.qualetro.puzzlelocker.service.DaemonService;

public class GlobalReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && new Prefs(context, false).getBoolean("run")) {
            context.startService(new Intent(context, DaemonService.class));
        }
    }
}
