/*
 * Robolectric tests for the ways the locker is started: a shortcut activity, a quick settings
 * tile, a boot broadcast and the daemon's screen-off handling. Each test drives one component and
 * then checks the shared "run" flag through Prefs and the services queued on the application's
 * shadow. Overlay permission is switched with ShadowSettings, since the shortcut and tile tests
 * expect different results with and without it.
 */
package com.qualetro.puzzlelocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.quicksettings.Tile;

import com.qualetro.device.Prefs;
import com.qualetro.puzzlelocker.service.DaemonService;
import com.qualetro.puzzlelocker.service.PuzzleService;
import com.qualetro.puzzlelocker.service.QSTileService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartersTest {
    private Application app;
    private Prefs prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reads the same "run" flag that the components under test read and write.
        prefs = new Prefs(app, false);
    }

    /**
     * Each call takes one intent off the shadow's queue. It returns null when the queue is empty,
     * so tests can assert that nothing was started.
     */
    private String nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * There is no null check, so a caller must expect a stop to have been recorded.
     */
    private String nextStoppedService() {
        return shadowOf(app).getNextStoppedService().getComponent().getClassName();
    }

    @Test
    public void shortcutRunsLockerOnlyWithOverlayPermission() {
        // The implicit action is resolved inside the app's own package. This confirms the manifest
        // routes it to QuickRunActivity.
        Intent run = new Intent("com.qualetro.puzzlelocker.ACTION_RUN").setPackage(app.getPackageName());
        assertEquals(QuickRunActivity.class.getName(),
                app.getPackageManager().resolveActivity(run, 0).activityInfo.name);

        // Without overlay permission, the activity finishes at once without saving "run", starting
        // a service or showing a toast.
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(Robolectric.buildActivity(QuickRunActivity.class, run).create().get().isFinishing());
        assertFalse(prefs.getBoolean("run"));
        assertNull(nextStartedService());
        assertEquals(0, ShadowToast.shownToastCount());

        // With permission, the same launch saves "run", starts DaemonService and shows
        // toast_running.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(Robolectric.buildActivity(QuickRunActivity.class, run).create().get().isFinishing());
        assertTrue(prefs.getBoolean("run"));
        assertEquals(DaemonService.class.getName(), nextStartedService());
        assertEquals(app.getString(R.string.toast_running), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tileShowsAndTogglesRunWhenActivated() {
        ShadowSettings.setCanDrawOverlays(true);
        // This is saved before the service is set up, so onStartListening finds "run" true and
        // shows the tile as active.
        prefs.save("run", true);
        QSTileService tile = Robolectric.setupService(QSTileService.class);
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // Each click flips "run", stops or starts DaemonService to match, and updates the tile
        // state.
        tile.onClick();
        assertFalse(prefs.getBoolean("run"));
        assertEquals(DaemonService.class.getName(), nextStoppedService());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertTrue(prefs.getBoolean("run"));
        assertEquals(DaemonService.class.getName(), nextStartedService());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // With permission revoked, a click leaves "run" true and the tile active.
        ShadowSettings.setCanDrawOverlays(false);
        tile.onClick();
        assertTrue(prefs.getBoolean("run"));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void bootStartsDaemonOnlyWhenRunIsSaved() {
        // The receiver is enabled here so the boot broadcast is delivered to it.
        app.getPackageManager().setComponentEnabledSetting(
                new ComponentName(app, "com.qualetro.puzzlelocker.receiver.GlobalReceiver"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper dispatches the queued broadcast before the assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStartedService());

        prefs.save("run", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DaemonService.class.getName(), nextStartedService());
    }

    @Test
    public void daemonStartsLockWindowOnScreenOff() {
        // Creating the daemon starts nothing by itself. Only the screen-off broadcast makes it
        // start PuzzleService.
        Robolectric.setupService(DaemonService.class);
        assertNull(nextStartedService());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PuzzleService.class.getName(), nextStartedService());
    }
}
