/*
 * Hosts the on/off switch for the locker and leads the user through its prerequisites before
 * turning it on. Each tap on the unchecked switch reverts it and shows at most one dialog, in this
 * order: overlay permission, device admin, phone and SMS permissions, secure-lock warning, then a
 * window test. Only confirming the window test checks the switch, enables GlobalReceiver, saves
 * "run" and starts DaemonService. Turning the switch off undoes all of that, and the menu offers
 * help and an uninstall that first switches the locker off and drops admin rights.
 */
package com.qualetro.puzzlelocker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import com.qualetro.device.Prefs;
import com.qualetro.puzzlelocker.dialog.ActivateAdminDialog;
import com.qualetro.puzzlelocker.dialog.DrawOverlapsDialog;
import com.qualetro.puzzlelocker.dialog.HelpDialog;
import com.qualetro.puzzlelocker.dialog.PermissionsDialog;
import com.qualetro.puzzlelocker.dialog.RemoveLockDialog;
import com.qualetro.puzzlelocker.dialog.UninstallDialog;
import com.qualetro.puzzlelocker.dialog.WindowTestDialog;
import com.qualetro.puzzlelocker.receiver.LockReceiver;
import com.qualetro.puzzlelocker.service.DaemonService;
import com.qualetro.puzzlelocker.util.ActivationChecker;
import com.qualetro.puzzlelocker.util.AppManager;
import com.qualetro.puzzlelocker.util.DeviceInfo;

public class MainActivity extends Activity {
    /**
     * "run" in this store records whether the locker is on across launches; "drawOverlapsShowed"
     * and "uploaded20" are kept here too.
     */
    private Prefs prefs;
    private Switch switchView;

    /**
     * These three flags stop each prerequisite dialog from showing more than once per attempt to
     * turn on. They are not saved, so they reset when the switch is turned off and when the
     * activity is recreated.
     */
    private boolean adminDialogShown = false;
    private boolean permissionsDialogShown = false;
    private boolean lockDialogShown = false;

    /**
     * Assigned at the end of initSwitch; isAdminActive and removeAdmin depend on it being set.
     */
    private DevicePolicyManager devicePolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initSwitch();
    }

    private void initSwitch() {
        prefs = new Prefs(this, false);
        switchView = findViewById(R.id.switch_activate);
        // Restores the saved state on every creation and starts or stops DaemonService to match
        // "run", so a running service is stopped if the flag says off.
        if (prefs.getBoolean("run")) {
            switchView.setChecked(true);
            setServiceRunning(true);
        } else {
            setServiceRunning(false);
        }
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("PUZZLE_LOCKER", "MainActivity - onClick ");

                // The click has already toggled the switch, so checked here means the user asked
                // to turn the locker on.
                if (switchView.isChecked()) {
                    // Undoes the toggle; the switch becomes checked only in the window-test
                    // confirm callback.
                    switchView.setChecked(false);
                    // The overlay dialog shows when the permission is missing, and also once ever
                    // even if it is granted. Example: on the first tap with the permission already
                    // granted it still appears, and on the second tap the flow moves on to the
                    // admin check.
                    if (!ActivationChecker.canDrawOverlays(MainActivity.this)
                            || !prefs.getBoolean("drawOverlapsShowed")) {
                        /** Set 'drawOverlapsShowed' even when user cancels */
                        DrawOverlapsDialog overlayDialog = new DrawOverlapsDialog();
                        overlayDialog.setListener(new DrawOverlapsDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                ActivationChecker.requestDrawOverlays(MainActivity.this);
                            }
                        });
                        overlayDialog.show(getFragmentManager(), "reqDrawOverlapsDialog");
                        prefs.save("drawOverlapsShowed", true);
                    } else if (!adminDialogShown && !isAdminActive()) {
                        adminDialogShown = true;
                        new ActivateAdminDialog()
                                .show(getFragmentManager(), "activateDeviceAdminDialog");
                    } else if (!permissionsDialogShown && !hasPhonePermissions()) {
                        permissionsDialogShown = true;
                        new PermissionsDialog().show(getFragmentManager(), "applyPermissionsDialog");
                    } else if (!lockDialogShown && isScreenLockSet()) {
                        lockDialogShown = true;
                        new RemoveLockDialog().show(getFragmentManager(), "removeLockDialog");
                    } else {
                        // Reached only when overlays can be drawn and every earlier dialog has
                        // been passed or already shown; the last step checks that a system overlay
                        // window actually appears.
                        WindowTestDialog windowTestDialog = new WindowTestDialog();
                        windowTestDialog.setListener(new WindowTestDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // These four steps are the only place the locker is turned on from
                                // this screen.
                                switchView.setChecked(true);
                                setReceiverEnabled(true);
                                prefs.save("run", true);
                                setServiceRunning(true);
                            }
                        });
                        windowTestDialog.show(getFragmentManager(), "reqDrawOverlapsDialog");
                    }
                } else {
                    // Clearing the flags makes the next turn-on attempt walk through every dialog
                    // again.
                    adminDialogShown = false;
                    permissionsDialogShown = false;
                    lockDialogShown = false;

                    setReceiverEnabled(false);

                    prefs.save("run", false);
                    setServiceRunning(false);
                }
            }
        });

        // Set before any click can run, because clicks only arrive after onCreate returns.
        devicePolicy = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private void setServiceRunning(boolean isRunning) {
        if (isRunning) {
            startService(new Intent(this, DaemonService.class));
        } else {
            stopService(new Intent(this, DaemonService.class));
        }
    }

    /**
     * Toggles the manifest component by a class name built from the package name. DONT_KILL_APP
     * keeps the app's process alive while the setting changes.
     */
    private void setReceiverEnabled(boolean isEnabled) {
        ComponentName cn = new ComponentName(getPackageName(),
                getPackageName() + ".receiver.GlobalReceiver");
        getPackageManager().setComponentEnabledSetting(cn,
                isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * LockReceiver is the admin component; ActivateAdminDialog requests activation for the same
     * ComponentName.
     */
    private boolean isAdminActive() {
        ComponentName cn = new ComponentName(this, LockReceiver.class);
        return devicePolicy.isAdminActive(cn);
    }

    /**
     * removeActiveAdmin is called only when admin is currently active.
     */
    private void removeAdmin() {
        ComponentName cn = new ComponentName(this, LockReceiver.class);
        if (devicePolicy.isAdminActive(cn)) {
            devicePolicy.removeActiveAdmin(cn);
        }
    }

    /**
     * Below API 23 permissions are granted at install, so this check passes. From API 23 up,
     * READ_PHONE_STATE and RECEIVE_SMS must both have been granted at runtime.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPhonePermissions() {
        return DeviceInfo.sdkInt < Build.VERSION_CODES.M
                || (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.RECEIVE_SMS)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True when the keyguard needs a PIN, pattern or password, or when a SIM is locked.
     */
    private boolean isScreenLockSet() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardSecure();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void uninstallApp() {
        // performClick runs the listener's off branch, which disables the receiver, clears "run"
        // and stops the service before admin rights are dropped.
        if (switchView.isChecked()) {
            switchView.performClick();
        }
        // Admin rights are removed before uninstalling, because an active device admin app cannot
        // be uninstalled. The uninstall request is posted to run 600 ms later on the main thread.
        removeAdmin();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppManager.uninstall(MainActivity.this, getPackageName());
            }
        }, 600);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this activity doesn't handle go to the superclass, and its result is returned.
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.menu_uninstall: {
                UninstallDialog dialog = new UninstallDialog();
                dialog.setListener(new UninstallDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        uninstallApp();
                    }
                });
                dialog.show(getFragmentManager(), "uninstallDialog");
                break;
            }
            case R.id.menu_help: {
                new HelpDialog().show(getFragmentManager(), "helpDialog");
                break;
            }
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    /**
     * "uploaded20" is saved before the background upload starts, so the upload is attempted at
     * most once whatever its outcome. Without a network connection nothing is saved, and the next
     * creation tries again.
     */
    private void uploadStatsOnce() {
        if (!prefs.getBoolean("uploaded20") && AppManager.isNetworkAvailable(this)) {
            prefs.save("uploaded20", true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppManager.uploadStats(MainActivity.this);
                }
            }).start();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate, so prefs is already set.
        uploadStatsOnce();
    }
}
