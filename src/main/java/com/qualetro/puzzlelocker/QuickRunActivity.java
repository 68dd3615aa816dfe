/*
 * Starts the locker from a launcher shortcut that carries the ACTION_RUN action, without showing
 * any UI. If overlays can be drawn, it saves "run", starts DaemonService and shows a toast, then
 * finishes.
 */
package com.qualetro.puzzlelocker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.qualetro.device.Prefs;
import com.qualetro.toast.ToastUtil;
import com.qualetro.puzzlelocker.service.DaemonService;
import com.qualetro.puzzlelocker.util.ActivationChecker;

public class QuickRunActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("PUZZLE_LOCKER", "QuickRunActivity - onCreate");
        super.onCreate(savedInstanceState);

        startFromShortcut();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void startFromShortcut() {
        if ("com.qualetro.puzzlelocker.ACTION_RUN".equals(getIntent().getAction())) {
            // Without overlay permission nothing is saved or started, and the activity simply
            // finishes.
            if (ActivationChecker.canDrawOverlays(this)) {
                Prefs prefs = new Prefs(this, false);
                prefs.save("run", true);
                // Application context is used for the service intent, because this activity
                // finishes right away.
                startService(new Intent(getApplicationContext(), DaemonService.class));
                ToastUtil.show(this, R.string.toast_running);
            }
            finish();
        }
    }
}
