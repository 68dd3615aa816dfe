/*
 * Tests MainActivity under Robolectric: its switch, its menu and its one-time stats upload.
 * Turning the switch on first walks a chain of dialogs, each found by its fragment tag: the
 * overlay dialog, device admin, the runtime permissions, removing a secure lock, and a window
 * test. Each test sets system state (overlay grant, active admin, permissions, keyguard) through
 * shadows, or passPrerequisites to clear the usual gates, then builds a new activity with start.
 * Results are read back from the shared Prefs, the started and stopped service queues, the started
 * activity and GlobalReceiver's enabled state.
 */
package com.qualetro.puzzlelocker;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECEIVE_SMS;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import com.qualetro.device.Prefs;
import com.qualetro.puzzlelocker.dialog.ActivateAdminDialog;
import com.qualetro.puzzlelocker.dialog.DrawOverlapsDialog;
import com.qualetro.puzzlelocker.dialog.WindowTestDialog;
import com.qualetro.puzzlelocker.receiver.LockReceiver;
import com.qualetro.puzzlelocker.service.DaemonService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The window-test view is recognised by showing exactly this text.
     */
    private static final String TEST_TEXT = "😊😉😋";

    private Application app;
    private Prefs prefs;
    private ConnectivityManager connectivity;
    private NetworkInfo network;
    private ComponentName admin;
    private DevicePolicyManager devicePolicy;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new Prefs(app, false);
        connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept before being cleared, so the stats test can bring the network back.
        network = connectivity.getActiveNetworkInfo();
        // Only the stats test has a network, so no other start uploads.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The same component that MainActivity sends in the add-admin intent and that the
        // uninstall path deactivates.
        admin = new ComponentName(app, LockReceiver.class);
        devicePolicy = app.getSystemService(DevicePolicyManager.class);
    }

    private MainActivity start() {
        // setup drives create, start, resume and visible; every call builds a fresh activity over
        // the same preferences.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Switch switchOf(MainActivity activity) {
        return activity.findViewById(R.id.switch_activate);
    }

    /**
     * Runs only tasks that are already due; the delayed ones (the window test, the uninstall
     * screen) need idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the switch and returns the dialog that the tap showed under tag. */
    private static DialogFragment tap(MainActivity activity, String tag) {
        switchOf(activity).performClick();
        idle();
        // A missing tag gives null here, so the test fails with a NullPointerException instead of
        // an assertion.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Lets the work that the button's handler posted run before the caller asserts.
        idle();
    }

    /**
     * Clears the usual gates: overlay granted and its dialog marked as shown, LockReceiver active,
     * both runtime permissions granted; the keyguard stays insecure, so a tap goes straight to the
     * window test.
     */
    private void passPrerequisites() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.save("drawOverlapsShowed", true);
        shadowOf(devicePolicy).setActiveAdmin(admin);
        shadowOf(app).grantPermissions(READ_PHONE_STATE, RECEIVE_SMS);
    }

    private String nextStartedService() {
        // Each call consumes one entry from the shadow's queue, so a second call sees the next
        // start or null.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private int globalReceiverState() {
        // Reads DEFAULT until MainActivity has set the state, then ENABLED or DISABLED.
        return app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, "com.qualetro.puzzlelocker.receiver.GlobalReceiver"));
    }

    private static boolean testViewShown(MainActivity activity) {
        // Only views added to the activity's WindowManager count, not views inside the activity's
        // layout.
        ShadowWindowManagerImpl windows =
                Shadow.extract(activity.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            if (view instanceof TextView && TEST_TEXT.contentEquals(((TextView) view).getText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void openShowsSavedRunAndStartsOrStopsDaemon() {
        prefs.save("run", true);
        assertTrue(switchOf(start()).isChecked());
        assertEquals(DaemonService.class.getName(), nextStartedService());

        prefs.save("run", false);
        assertFalse(switchOf(start()).isChecked());
        assertEquals(DaemonService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(nextStartedService());
    }

    @Test
    public void overlayStepGrantOpensOverlayPermissionScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = start();
        DialogFragment dialog = tap(activity, "reqDrawOverlapsDialog");
        assertTrue(dialog instanceof DrawOverlapsDialog);
        assertFalse(switchOf(activity).isChecked());

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:com.qualetro.puzzlelocker", intent.getDataString());
    }

    @Test
    public void overlayDialogShowsOnceWhenGrantedThenAdminStepActivates() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start();
        DialogFragment overlay = tap(activity, "reqDrawOverlapsDialog");
        assertTrue(overlay instanceof DrawOverlapsDialog);
        // Idling lets the dismissal take effect before the next tap.
        overlay.dismiss();
        idle();

        DialogFragment dialog = tap(activity, "activateDeviceAdminDialog");
        assertTrue(dialog instanceof ActivateAdminDialog);
        assertFalse(switchOf(activity).isChecked());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.getAction());
        assertEquals(admin, intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void permissionsStepRequestsPhoneStateAndSms() {
        passPrerequisites();
        shadowOf(app).denyPermissions(READ_PHONE_STATE, RECEIVE_SMS);
        MainActivity activity = start();
        press(tap(activity, "applyPermissionsDialog"), DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // The request must ask for both permissions, in this order.
        assertEquals(java.util.Arrays.asList(READ_PHONE_STATE, RECEIVE_SMS), java.util.Arrays.asList(
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
    }

    @Test
    public void secureLockStepSettingsSurvivesMissingChooser() {
        passPrerequisites();
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setIsKeyguardSecure(true);
        // With this on, starting an activity that nothing resolves throws; the test passes only if
        // the positive button still closes the dialog and leaves the activity running.
        shadowOf(app).checkActivities(true);
        MainActivity activity = start();
        DialogFragment dialog = tap(activity, "removeLockDialog");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog.getDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void windowTestYesTurnsLockerOn() {
        passPrerequisites();
        MainActivity activity = start();
        // Drops the start made when the activity opened, so the check below sees only the start
        // that Yes causes.
        shadowOf(app).clearStartedServices();
        DialogFragment dialog = tap(activity, "reqDrawOverlapsDialog");
        // The window-test dialog is shown under the same tag as the overlay dialog.
        assertTrue(dialog instanceof WindowTestDialog);
        assertFalse(testViewShown(activity));
        // The test view appears only after a delay: it is absent right after the tap and present
        // after 600 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(testViewShown(activity));

        // Yes checks the switch, enables GlobalReceiver, saves run, starts DaemonService and
        // removes the test view.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(switchOf(activity).isChecked());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, globalReceiverState());
        assertTrue(prefs.getBoolean("run"));
        assertEquals(DaemonService.class.getName(), nextStartedService());
        assertFalse(testViewShown(activity));
    }

    @Test
    public void windowTestNoLeavesLockerOff() {
        passPrerequisites();
        MainActivity activity = start();
        shadowOf(app).clearStartedServices();
        DialogFragment dialog = tap(activity, "reqDrawOverlapsDialog");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // No removes the test view and changes nothing else; the receiver is left at DEFAULT,
        // never set to DISABLED.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(switchOf(activity).isChecked());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, globalReceiverState());
        assertFalse(prefs.getBoolean("run"));
        assertNull(nextStartedService());
        assertFalse(testViewShown(activity));
    }

    @Test
    public void turnOffDisablesReceiverAndStopsDaemon() {
        prefs.save("run", true);
        MainActivity activity = start();
        // No idle here: the off path takes effect during the click itself.
        switchOf(activity).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, globalReceiverState());
        assertFalse(prefs.getBoolean("run"));
        assertEquals(DaemonService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void menuHelpShowsHelp() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        idle();
        DialogFragment dialog =
                (DialogFragment) activity.getFragmentManager().findFragmentByTag("helpDialog");
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void menuUninstallTurnsOffDropsAdminThenOpensUninstall() {
        // Run on and admin active, so the test can see that both are undone before the uninstall
        // screen opens.
        prefs.save("run", true);
        shadowOf(devicePolicy).setActiveAdmin(admin);
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_uninstall);
        idle();
        press((DialogFragment) activity.getFragmentManager().findFragmentByTag("uninstallDialog"),
                DialogInterface.BUTTON_POSITIVE);
        assertFalse(switchOf(activity).isChecked());
        assertFalse(prefs.getBoolean("run"));
        assertFalse(devicePolicy.isAdminActive(admin));
        // The uninstall screen has not opened at this point; it opens only after a 600 ms delay.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.qualetro.puzzlelocker", intent.getDataString());
    }

    @Test
    public void firstStartWithNetworkUploadsStatsOnce() throws Exception {
        BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
        int port = new URL(app.getString(R.string.stats_url)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Records the method and body of each request, then answers 200 with no body (length -1).
        server.createContext("/stats", exchange -> {
            uploads.add(exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            start();
            // Without a network nothing is sent and the uploaded flag stays false; the 300 ms poll
            // only bounds the wait for an upload that should not come.
            assertFalse(prefs.getBoolean("uploaded20"));
            assertNull(uploads.poll(300, MILLISECONDS));

            shadowOf(connectivity).setActiveNetworkInfo(network);
            start();
            // The body is the form that AppManager.uploadStats builds; sdk is the API level that
            // Robolectric reports, and the model is encoded the same way the app encodes it.
            assertEquals("POST pkg=com.qualetro.puzzlelocker&version=20&model="
                            + URLEncoder.encode(Build.MODEL, "UTF-8") + "&sdk=35",
                    uploads.poll(10, SECONDS));
            start();
            // A third start sends nothing, so the upload happens only once.
            assertNull(uploads.poll(500, MILLISECONDS));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
