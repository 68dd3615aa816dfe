/*
 * Keeps the locker armed: while it runs, every screen-off starts PuzzleService, which shows the
 * lock window and stops itself once it is solved.
 */
package com.qualetro.puzzlelocker.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps listening for screen-off for as long as the service exists, and starts PuzzleService on
 * each one; it can't be bound, and asks to be restarted after its process is killed.
 */
public class DaemonService extends Service {
    /**
     * Lives only from onCreate to onDestroy; screen-off is sent only to receivers registered at
     * run time, like this one.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("PUZZLE_LOCKER", "DaemonService - ACTION_SCREEN_OFF");
            // If PuzzleService is already running, this start reaches its onStartCommand again
            // rather than a new instance.
            startService(new Intent(context, PuzzleService.class));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service may be restarted with a null intent, which is harmless because the
        // intent is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }
}
