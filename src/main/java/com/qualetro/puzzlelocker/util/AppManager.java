/*
 * App-wide actions: the system uninstall screen, the network check, and the one-time stats upload
 * to the server named by the stats_url setting.
 */
package com.qualetro.puzzlelocker.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.qualetro.puzzlelocker.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AppManager {
    public static void uninstall(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * POSTs the package, version code, model and SDK level as a form. It runs on its own thread,
     * so a failure is only logged.
     */
    public static void uploadStats(Context context) {
        HttpURLConnection connection = null;
        try {
            String packageName = context.getPackageName();
            int version = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            String form = "pkg=" + URLEncoder.encode(packageName, "UTF-8")
                    + "&version=" + version
                    + "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8")
                    + "&sdk=" + DeviceInfo.sdkInt;
            connection = (HttpURLConnection) new URL(context.getString(R.string.stats_url))
                    .openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            Log.d("PUZZLE_LOCKER", "AppManager - uploadStats " + connection.getResponseCode());
        } catch (Exception e) {
            Log.w("PUZZLE_LOCKER", "AppManager - uploadStats failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
