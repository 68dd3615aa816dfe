/*
 * Reads and writes the app's boolean flags in its SharedPreferences. An unset key reads false.
 */
package com.qualetro.device;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private final SharedPreferences preferences;

    /**
     * multiProcess asks for MODE_MULTI_PROCESS, so that another process's writes are seen.
     */
    public Prefs(Context context, boolean multiProcess) {
        preferences = context.getSharedPreferences(context.getPackageName(),
                multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void save(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
