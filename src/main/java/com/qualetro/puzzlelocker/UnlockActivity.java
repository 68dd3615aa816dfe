/*
 * A short-lived activity whose window asks the system to dismiss the keyguard. It then finishes
 * itself after 640 ms with a fade.
 */
package com.qualetro.puzzlelocker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

/**
 * Bridge page
 */
public class UnlockActivity extends Activity {
    @Override
    public void onCreate(Bundle bundle) {
        Log.d("PUZZLE_LOCKER", "UnlockActivity - onCreate");

        super.onCreate(bundle);

        // FLAG_DISMISS_KEYGUARD removes only a non-secure keyguard; a secure one still asks for
        // credentials.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                // Called right after finish, so the fade replaces the default closing animation.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 640);
    }
}
