/*
 * Tests PuzzleService under Robolectric: setUp creates and starts the service, which adds the lock
 * window to the WindowManager, and the helpers find views in the newest window, read the board as
 * a string, and send touches straight to the touch_view grid. Tests move tiles by taps and slides,
 * solve the board with a breadth-first search, and drive the clock's clicks, broadcasts (screen on
 * and off, calls, battery, SMS, alarms, volume, configuration) and timed idling. They check the
 * board, the status icons, locking through the keyguard, and the service stopping itself. The last
 * test covers UnlockActivity.
 */
package com.qualetro.puzzlelocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualetro.puzzlelocker.receiver.LockReceiver;
import com.qualetro.puzzlelocker.service.PuzzleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The service's package is instrumented so that its clock follows the paused looper's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.qualetro.puzzlelocker.service")
public class PuzzleServiceTest {
    /**
     * Listed in cell order, so that index i of board() is cell i, that is row i / 3 and column i %
     * 3.
     */
    private static final int[] TILES = {R.id.tv_0, R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4,
            R.id.tv_5, R.id.tv_6, R.id.tv_7, R.id.tv_8};

    private Application app;
    private ShadowWindowManagerImpl windows;
    private KeyguardManager keyguard;
    /**
     * Kept so assertStoppedItself can destroy the service the way the system would.
     */
    private ServiceController<PuzzleService> controller;
    private PuzzleService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        windows = Shadow.extract(app.getSystemService(WindowManager.class));
        keyguard = app.getSystemService(KeyguardManager.class);
        // Flags 0 and start id 1; the idle that follows runs posted work so the window and board
        // are in place before any test.
        controller = Robolectric.buildService(PuzzleService.class).create().startCommand(0, 1);
        service = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View window() {
        List<View> views = windows.getViews();
        // The newest window; after a rotation the service adds a replacement, and after destroy
        // there is none.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private <T extends View> T view(int id) {
        return window().findViewById(id);
    }

    /** The board as nine characters, '0' for the hidden cell. */
    private String board() {
        StringBuilder board = new StringBuilder();
        for (int id : TILES) {
            CharSequence text = this.<TextView>view(id).getText();
            // The hidden cell shows empty text and is written as '0', matching the "123456780"
            // goal in solution.
            board.append(text.length() == 0 ? "0" : text);
        }
        return board.toString();
    }

    private void touch(int action, float x, float y) {
        // Down time 0 and meta state 0; x and y are relative to touch_view because the event is
        // sent to it directly.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view(R.id.touch_view).dispatchTouchEvent(event);
        event.recycle();
    }

    private float[] centre(int cell) {
        View grid = view(R.id.touch_view);
        // For example, cell 5 is column 2 and row 1, giving x = 2.5 * width / 3 and y = 1.5 *
        // height / 3.
        return new float[]{(cell % 3 + 0.5f) * grid.getWidth() / 3,
                (cell / 3 + 0.5f) * grid.getHeight() / 3};
    }

    private void tap(int cell) {
        float[] at = centre(cell);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /**
     * Presses on the centre of from, then moves and lifts at the target, which may lie off the
     * grid.
     */
    private void slide(int from, float toX, float toY) {
        float[] at = centre(from);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private static boolean nextTo(int a, int b) {
        // Same rule as PuzzleGame.input: cells 1 and 4 give 1 + 0 = 1 and are neighbours; cells 2
        // and 3 give 1 + 2 = 3, so rows do not wrap.
        return Math.abs(a / 3 - b / 3) + Math.abs(a % 3 - b % 3) == 1;
    }

    /** The cells to tap, in order, that solve the board: a breadth-first search. */
    private static List<Integer> solution(String start) {
        // Maps each board reached to the board it came from; the start maps to null, which ends
        // the walk back.
        Map<String, String> previous = new HashMap<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        previous.put(start, null);
        queue.add(start);
        while (!queue.isEmpty()) {
            String board = queue.poll();
            // Breadth-first order makes the first goal found a shortest solution; a board already
            // solved gives no taps.
            if (board.equals("123456780")) {
                List<Integer> taps = new ArrayList<>();
                for (String b = board; previous.get(b) != null; b = previous.get(b)) {
                    // After a move the hidden cell sits where the tapped tile was, so the '0' in
                    // each later board is that step's tap; inserting at the front puts the walk
                    // back in playing order.
                    taps.add(0, b.indexOf('0'));
                }
                return taps;
            }
            int hidden = board.indexOf('0');
            for (int cell = 0; cell < 9; cell++) {
                if (nextTo(cell, hidden)) {
                    char[] next = board.toCharArray();
                    next[hidden] = next[cell];
                    next[cell] = '0';
                    String key = new String(next);
                    if (!previous.containsKey(key)) {
                        previous.put(key, board);
                        queue.add(key);
                    }
                }
            }
        }
        // Reached only after every board reachable from start (at most 9!/2 = 181440) has been
        // tried without the goal.
        throw new AssertionError("unsolvable board " + start);
    }

    private void broadcast(Intent intent) {
        // The idle lets the receivers the service registered handle the broadcast before the test
        // reads the views.
        app.sendBroadcast(intent);
        idle();
    }

    private int iconOf(int id) {
        ImageView icon = view(id);
        // 0 means the icon is hidden; otherwise the resource id of the drawable it shows.
        return icon.getVisibility() == View.VISIBLE
                ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    /** After stopSelf the system destroys the service. */
    private void assertStoppedItself() {
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying must take the lock window off the WindowManager.
        controller.destroy();
        assertNull(window());
    }

    private void activateAdmin() {
        // Makes LockReceiver the active admin, so locking the device takes effect; tests see it
        // through isKeyguardLocked.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, LockReceiver.class));
    }

    @Test
    public void createShowsClockBoardAndNotification() {
        // A parent means the window is attached; the clock reads as two digits, a colon and two
        // digits; the board holds each of 0 to 8 once; the status icon starts hidden.
        assertNotNull(window().getParent());
        assertTrue(this.<TextView>view(R.id.tv_clock).getText().toString().matches("\\d\\d:\\d\\d"));
        char[] digits = board().toCharArray();
        Arrays.sort(digits);
        assertEquals("012345678", new String(digits));
        assertEquals(0, iconOf(R.id.iv_status));
        assertEquals(app.getString(R.string.noti_title), shadowOf(service)
                .getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void tapsAndSlidesMoveOnlyTilesNextToTheHiddenCell() {
        String before = board();
        int hidden = before.indexOf('0');
        // Taps cell 8 - hidden, or cell 0 when the centre is hidden; that cell is never next to
        // the hidden one (for example hidden 3 gives 5, two columns away), so nothing moves and
        // the status icon stays hidden.
        tap(hidden == 4 ? 0 : 4 - (hidden - 4));
        assertEquals(before, board());
        assertEquals(0, iconOf(R.id.iv_status));

        // A neighbour in the same row: the cell to the right of a left-column cell, otherwise the
        // cell to its left.
        int neighbour = hidden % 3 == 0 ? hidden + 1 : hidden - 1;
        tap(neighbour);
        assertEquals(neighbour, board().indexOf('0'));
        assertEquals(before.charAt(neighbour), board().charAt(hidden));
        assertEquals(R.drawable.ic_status_unlocking, iconOf(R.id.iv_status));

        // Taps bring the hidden cell to the top row's middle, beside cell 0.
        for (hidden = neighbour; hidden > 2; ) {
            tap(hidden -= 3);
        }
        if (hidden != 1) {
            tap(hidden = 1);
        }
        String top = board();
        assertEquals(1, top.indexOf('0'));
        // A slide that starts on the hidden cell 1 and ends left of the grid at -1 or right of it
        // at width + 1 moves nothing.
        slide(1, -1, centre(0)[1]);
        slide(1, view(R.id.touch_view).getWidth() + 1, centre(0)[1]);
        assertEquals(top, board());

        float[] into = centre(4);
        // Ending on the centre of cell 4 moves the tile there up into cell 1, leaving cell 4
        // hidden.
        slide(1, into[0], into[1]);
        assertEquals(4, board().indexOf('0'));

        // The last touch ends on cell 1; a new board puts a tile there, next to the hidden cell.
        tap(1);
        while (!nextTo(1, board().indexOf('0'))) {
            // Each screen-off deals a new board; this repeats until the hidden cell borders cell
            // 1.
            broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        }
        float[] at = centre(1);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(MotionEvent.ACTION_MOVE, at[0] + 5, at[1]);
        // A press on cell 1 followed by a 5-pixel move, with no lift, already moves the tile.
        assertEquals(1, board().indexOf('0'));
    }

    @Test
    public void solvingToastsMovesUnlocksAndStops() {
        // Locks the keyguard first, so solving has a lock to undo.
        shadowOf(keyguard).setKeyguardLocked(true);
        List<Integer> taps = solution(board());
        for (int cell : taps) {
            tap(cell);
        }
        // Every tap from solution is a legal move, so the toast's count equals the number of taps.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                "Unlocked in " + taps.size() + " moves and "));
        assertEquals(UnlockActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertStoppedItself();
    }

    @Test
    public void doubleTapOnClockUnlocksWithoutToast() {
        // Two clicks on the clock stop the service without the solved toast.
        view(R.id.tv_clock).performClick();
        view(R.id.tv_clock).performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        assertStoppedItself();
    }

    @Test
    public void longPressOnClockLocksDeviceWhenAdmin() {
        // Without an active admin the long press does not lock; with one it does.
        view(R.id.tv_clock).performLongClick();
        assertFalse(keyguard.isKeyguardLocked());
        activateAdmin();
        view(R.id.tv_clock).performLongClick();
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void idleAfterScreenOnLocksDeviceButNotDuringCall() {
        activateAdmin();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The call is off the hook before screen-on, so the 12 s of idling that follow must not
        // lock.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(keyguard.isKeyguardLocked());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Once the call goes idle, the lock comes between 9 and 12 seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(keyguard.isKeyguardLocked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void screenOffDealsNewBoardAndResetsCount() {
        int hidden = board().indexOf('0');
        // One legal move turns the status icon to unlocking.
        tap(hidden % 3 == 0 ? hidden + 1 : hidden - 1);
        assertEquals(R.drawable.ic_status_unlocking, iconOf(R.id.iv_status));

        // Screen-off hides the icon again but keeps the window attached, and the new board accepts
        // moves that count again.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(0, iconOf(R.id.iv_status));
        assertNotNull(window().getParent());
        hidden = board().indexOf('0');
        tap(hidden % 3 == 0 ? hidden + 1 : hidden - 1);
        assertEquals(R.drawable.ic_status_unlocking, iconOf(R.id.iv_status));
    }

    private void battery(int status, int level) {
        // With scale 100, the level is a percentage.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private void callState(int state) {
        // The new state is read only when the phone-state broadcast arrives.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @Test
    public void indicatorsFollowCallsAlarmsMessagesBatteryAndRinger() {
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 15);
        assertEquals(R.drawable.ic_alert_battery, iconOf(R.id.iv_alert));
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 15);
        assertEquals(R.drawable.ic_alert_power, iconOf(R.id.iv_alert));
        // Back to discharging at 15%, the power icon stays until a level of 80% clears the alert.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 15);
        assertEquals(R.drawable.ic_alert_power, iconOf(R.id.iv_alert));
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 80);
        assertEquals(0, iconOf(R.id.iv_alert));

        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 80);
        // An SMS that arrives earlier shows once the next battery broadcast comes in, even while
        // charging.
        assertEquals(R.drawable.ic_alert_sms, iconOf(R.id.iv_alert));

        callState(TelephonyManager.CALL_STATE_RINGING);
        broadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        // A ringing call shows the call icon even when an alarm is going off.
        assertEquals(R.drawable.ic_ongoing_call, iconOf(R.id.iv_ongoing));
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0, iconOf(R.id.iv_ongoing));
        // Ringing that ends idle without being answered leaves the missed-call alert, and a later
        // SMS does not replace it.
        assertEquals(R.drawable.ic_alert_missed_call, iconOf(R.id.iv_alert));
        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        assertEquals(R.drawable.ic_alert_missed_call, iconOf(R.id.iv_alert));

        broadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        assertEquals(R.drawable.ic_ongoing_alarm, iconOf(R.id.iv_ongoing));
        broadcast(new Intent("com.android.deskclock.ALARM_DONE"));
        assertEquals(0, iconOf(R.id.iv_ongoing));

        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // The status icon follows the ringer mode when the volume broadcast comes in.
        broadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        assertEquals(R.drawable.ic_status_ringer_vibrate, iconOf(R.id.iv_status));
    }

    @Test
    public void rotationRebuildsWindowFromOtherLayout() {
        View portrait = window();
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) portrait).getOrientation());
        Display display = app.getSystemService(WindowManager.class).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // Swapping width and height and setting a 90-degree rotation makes the display landscape
        // before the configuration broadcast.
        shadowOf(display).setWidth(height);
        shadowOf(display).setHeight(width);
        shadowOf(display).setRotation(Surface.ROTATION_90);
        String board = board();
        broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));

        assertNotEquals(portrait, window());
        // The portrait window is removed and a horizontal layout replaces it.
        assertNull(portrait.getParent());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) window()).getOrientation());
        // The puzzle panel takes the old width, that is the new height, and the board keeps its
        // tiles.
        assertEquals(width, view(R.id.puzzle_panel).getLayoutParams().width);
        assertEquals(board, board());
    }

    @Test
    public void unlockActivityDismissesKeyguardThenFinishes() {
        UnlockActivity activity = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        // The window asks to dismiss the keyguard; the activity finishes itself after a delay, so
        // it is still open at setup and finishing after 640 ms.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(640));
        assertTrue(activity.isFinishing());
    }
}
