/*
 * Shows a full-screen overlay lock window and keeps it until a tap puzzle is solved or the clock
 * is double-tapped, then stops itself. onCreate builds state, registers ScreenReceiver, inflates
 * the layout, adds the window and goes foreground. From then on ScreenReceiver drives the service:
 * screen-off reshuffles the puzzle, screen-on starts the one-second idleTask loop, and call, SMS,
 * alarm, battery and ringer broadcasts update three icon states. Taps go from PuzzleTouchView
 * through handleTap into PuzzleGame. unlock ends in stopSelf, and onDestroy then unregisters the
 * receiver and removes the window.
 */
package com.qualetro.puzzlelocker.service;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualetro.toast.ToastUtil;
import com.qualetro.puzzlelocker.R;
import com.qualetro.puzzlelocker.UnlockActivity;
import com.qualetro.puzzlelocker.receiver.LockReceiver;
import com.qualetro.puzzlelocker.util.DateFormatter;
import com.qualetro.puzzlelocker.util.DeviceInfo;
import com.qualetro.puzzlelocker.util.PuzzleGame;
import com.qualetro.puzzlelocker.widget.PuzzleTouchView;

public class PuzzleService extends Service {
    private WindowManager wm;

    private PuzzleGame puzzleGame;

    private TextView tv_clock;
    private ImageView iv_ongoing;
    private ImageView iv_alert;
    private ImageView iv_status;
    private TextView[] tvs;

    private ScreenReceiver screenReceiver;
    private DevicePolicyManager dpm;
    private TelephonyManager tm;
    private AudioManager am;

    private View rootView;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Mirrors whether rootView is attached to wm; toggleWindow checks it so the view is never
     * added or removed twice.
     */
    private boolean windowShown = false;

    private boolean screenOn = false;
    /**
     * Rotation class at the last initViews, compared on configuration changes to decide whether
     * the layout must be rebuilt.
     */
    private boolean portrait = true;

    /**
     * Counts accepted puzzle inputs since the last screen-off; the first one sets firstInputTime,
     * which unlock uses for the elapsed time.
     */
    private int inputCount = 0;
    private long firstInputTime = 0L;
    /**
     * Long.MAX_VALUE means the idle timer is not armed; idleTask arms it with the current time on
     * its next tick.
     */
    private long lastInputTime = Long.MAX_VALUE;

    /**
     * Codes follow the drawables chosen below: ongoing 1 call, 2 alarm; alert 1 missed call, 2
     * SMS, 3 charging, 4 low battery; status 1-3 ringer mode, 4 unlocking; 0 hides the icon.
     */
    private int ongoingState = 0;
    private int alertState = 0;
    private int statusState = 0;

    /**
     * Static handler bound to the looper of the thread that loads the class; idleTask is posted to
     * it and removed from it.
     */
    private static Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("PUZZLE_LOCKER", "PuzzleService - onCreate");
        super.onCreate();
        initState();
        initViews();
        toggleWindow(true);
        startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PUZZLE_LOCKER", "PuzzleService - onStartCommand");
        // Asks the system to recreate the service after it is killed, and onCreate then rebuilds
        // the lock window.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("PUZZLE_LOCKER", "PuzzleService - onDestroy");
        // Unregistering first keeps a late broadcast from calling toggleWindow(true) and re-adding
        // the window.
        toggleReceiver(false);
        toggleWindow(false);
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private void initState() {
        wm = (WindowManager) getApplication()
                .getSystemService(Context.WINDOW_SERVICE);

        puzzleGame = new PuzzleGame();
        puzzleGame.reset();
        // New random seed in the range 0 to 999, so each lock shows a different puzzle.
        puzzleGame.setSeed((int) (Math.random() * 1000));

        layoutParams = new WindowManager.LayoutParams();

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // FLAG_DIM_BEHIND dims whatever is under the translucent window; the window covers the
        // full screen.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // TYPE_SYSTEM_ERROR places the overlay above ordinary app windows and needs the system
        // alert window permission.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // isInteractive exists from API 20; older releases fall back to isScreenOn, and the
        // TargetApi annotation covers this guarded call.
        screenOn = DeviceInfo.sdkInt >=
                Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();

        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state soon
        // after registering.
        toggleReceiver(true);
    }

    private void initViews() {
        Display display = wm.getDefaultDisplay();
        // Rotation only feeds change detection; the layout choice below uses pixel sizes, so the
        // two tests can differ on a device that is landscape at rotation 0.
        portrait = display.getRotation() == Surface.ROTATION_0
                || display.getRotation() == Surface.ROTATION_180;

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        boolean isPortraitMode = dm.widthPixels < dm.heightPixels;
        // Inflated with no parent because the view becomes a top-level window through wm.
        rootView = View.inflate(this,
                isPortraitMode ? R.layout.window_lock : R.layout.window_lock_land,
                null);

        tv_clock = rootView.findViewById(R.id.tv_clock);
        tv_clock.setOnClickListener(new View.OnClickListener() {
            private int tapCount = 0;
            private long lastTapTime = 0;

            @Override
            public void onClick(View v) {
                // 双击时钟直接解锁
                if (System.currentTimeMillis() - lastTapTime < 400) {
                    if (++tapCount == 2) {
                        lastTapTime = 0;
                        unlock(false);
                    }
                } else {
                    tapCount = 1;
                    lastTapTime = System.currentTimeMillis();
                }
                // Any tap on the clock disarms the idle timer.
                lastInputTime = Long.MAX_VALUE;
            }
        });
        tv_clock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Locks the screen only when device admin is active; otherwise a long press does
                // nothing.
                sleepDevice();
                return true;
            }
        });

        iv_ongoing = rootView.findViewById(R.id.iv_ongoing);
        iv_alert = rootView.findViewById(R.id.iv_alert);
        iv_status = rootView.findViewById(R.id.iv_status);

        View panel = rootView.findViewById(R.id.puzzle_panel);
        LinearLayout.LayoutParams panelLp =
                (LinearLayout.LayoutParams) panel.getLayoutParams();
        // Makes the puzzle panel square: its height equals the screen width in portrait, and its
        // width equals the screen height in landscape.
        if (isPortraitMode) {
            panelLp.height = dm.widthPixels;
        } else {
            panelLp.width = dm.heightPixels;
        }
        panel.setLayoutParams(panelLp);

        PuzzleTouchView touchView = rootView.findViewById(R.id.touch_view);
        touchView.setSideItemNum(PuzzleGame.SIDE);
        // The tap index goes straight to handleTap; isMove is only logged.
        touchView.setOnTapListener(new PuzzleTouchView.OnTapListener() {
            @Override
            public void onTap(int index, boolean isMove) {
                Log.d("PUZZLE_LOCKER", "TouchView - onTapR: " + index +
                        " " + isMove);
                handleTap(index);
            }
        });

        // Nine cells, indices 0-8, matched one-to-one with PuzzleGame indices in refreshDigits.
        tvs = new TextView[]{
                rootView.findViewById(R.id.tv_0),
                rootView.findViewById(R.id.tv_1),
                rootView.findViewById(R.id.tv_2),
                rootView.findViewById(R.id.tv_3),
                rootView.findViewById(R.id.tv_4),
                rootView.findViewById(R.id.tv_5),
                rootView.findViewById(R.id.tv_6),
                rootView.findViewById(R.id.tv_7),
                rootView.findViewById(R.id.tv_8),
        };
    }

    /**
     * The receiver is created once so the same instance is registered and later unregistered;
     * unregistering an instance that is not registered throws IllegalArgumentException.
     */
    private void toggleReceiver(boolean register) {
        if (screenReceiver == null) {
            screenReceiver = new ScreenReceiver();
        }
        if (register) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            // PHONE_STATE has no case of its own in onReceive and falls into the default branch.
            filter.addAction("android.intent.action.PHONE_STATE");
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");
            filter.addAction("com.android.deskclock.ALARM_ALERT");
            filter.addAction("com.android.deskclock.ALARM_DONE");
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(screenReceiver, filter);
        } else {
            unregisterReceiver(screenReceiver);
        }
    }

    /**
     * Showing also re-renders the clock, the three icons and the digits when the window is already
     * attached, so callers use it as a refresh.
     */
    private void toggleWindow(boolean show) {
        Log.d("PUZZLE_LOCKER", "PuzzleService - toggleWindow " + show);
        if (show) {
            updateClock();
            // Passing each current state back into its setter re-renders it unchanged, e.g.
            // ongoingState 2 stays 2 because it is not a call.
            setOngoingState(ongoingState);
            setAlertState(alertState);
            setStatusState(statusState);
            refreshDigits();

            if (!windowShown) {
                wm.addView(rootView, layoutParams);
            }
        } else {
            if (windowShown) {
                wm.removeView(rootView);
            }
        }
        windowShown = show;
    }

    /**
     * 0 clears only the unlocking indicator: with statusState 2 (vibrate), setStatusState(0) keeps
     * the vibrate icon, while with 4 it hides the icon. Any non-zero value overwrites.
     */
    private void setStatusState(int status) {
        if (status == 0) {
            if (statusState == 4) {
                statusState = 0;
            }
        } else {
            statusState = status;
        }
        if (statusState == 0) {
            iv_status.setVisibility(View.GONE);
        } else {
            switch (statusState) {
                case 1:
                    iv_status.setImageResource(R.drawable.ic_status_ringer_normal);
                    break;
                case 2:
                    iv_status.setImageResource(R.drawable.ic_status_ringer_vibrate);
                    break;
                case 3:
                    iv_status.setImageResource(R.drawable.ic_status_ringer_silence);
                    break;
                case 4:
                    iv_status.setImageResource(R.drawable.ic_status_unlocking);
                    break;
            }
            iv_status.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Priority: a missed call (1) always replaces; SMS (2) replaces anything but 1; 0, 3 and 4
     * apply only when neither 1 nor 2 is set, so once one of those is shown nothing here clears
     * it.
     */
    private void setAlertState(int alert) {
        if (alert == 1) {
            alertState = alert;
        } else if (alert == 2) {
            if (alertState != 1) {
                alertState = alert;
            }
        } else if (alertState != 1 && alertState != 2) {
            if (alert == 4) {
                if (alertState != 3) {//充电提示不被低电量覆盖
                    alertState = alert;
                }
            } else {
                alertState = alert;
            }
        }
        if (alertState == 0) {
            iv_alert.setVisibility(View.GONE);
        } else {
            switch (alertState) {
                case 1:
                    iv_alert.setImageResource(R.drawable.ic_alert_missed_call);
                    break;
                case 2:
                    iv_alert.setImageResource(R.drawable.ic_alert_sms);
                    break;
                case 3:
                    iv_alert.setImageResource(R.drawable.ic_alert_power);
                    break;
                case 4:
                    iv_alert.setImageResource(R.drawable.ic_alert_battery);
                    break;
            }
            iv_alert.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any value but 2 overwrites, so ALARM_DONE's 0 also clears a call icon.
     */
    private void setOngoingState(int ongoing) {
        if (ongoing == 2) {
            if (ongoingState != 1) {//正在通话时不覆盖
                ongoingState = ongoing;
            }
        } else {
            ongoingState = ongoing;
        }
        if (ongoingState == 0) {
            iv_ongoing.setVisibility(View.GONE);
        } else {
            switch (ongoingState) {
                case 1:
                    iv_ongoing.setImageResource(R.drawable.ic_ongoing_call);
                    break;
                case 2:
                    iv_ongoing.setImageResource(R.drawable.ic_ongoing_alarm);
                    break;
            }
            iv_ongoing.setVisibility(View.VISIBLE);
        }
    }

    private void refreshDigits() {
        for (int i = 0, len = tvs.length; i < len; i++) {
            // Hidden cells render as empty text.
            tvs[i].setText(puzzleGame.isHidden(i) ? "" : puzzleGame.getDigit(i));
        }
    }

    private void handleTap(int index) {
        // Disarms the idle timer even when the input is rejected.
        lastInputTime = Long.MAX_VALUE;
        if (!puzzleGame.input(index)) {//不合法的输入不用继续执行
            return;
        }
        inputCount++;
        // The first accepted input starts the timer and shows the unlocking icon; the screen-off
        // handler resets inputCount and clears that icon.
        if (inputCount == 1) {
            firstInputTime = System.currentTimeMillis();
            setStatusState(4);
        }
        if (puzzleGame.isSolved()) {
            unlock(true);
        } else {
            refreshDigits();
        }
    }

    private void unlock(boolean toastTime) {
        Log.d("PUZZLE_LOCKER", "PuzzleService - unlock");
        // Seconds as a float: first input at 1000 ms and unlock at 4500 ms gives 3.5; a double-tap
        // unlock before any input gives 0.
        float costTime = inputCount > 0 ?
                (System.currentTimeMillis() - firstInputTime) / 1000f : 0f;
        tv_clock.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Only an insecure keyguard is dismissed, through UnlockActivity; the service has no task
        // of its own, so it uses FLAG_ACTIVITY_NEW_TASK. A secure keyguard stays.
        if (keyguardManager.isKeyguardLocked() && !keyguardManager.isKeyguardSecure()) {
            Log.d("PUZZLE_LOCKER", "disableKeyguard");
            Intent intent = new Intent(this, UnlockActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        if (toastTime) {
            // Only puzzle solves show the toast, with the input count and seconds formatted by
            // toast_cost.
            ToastUtil.show(this, getString(R.string.toast_cost, inputCount, costTime), true);
        }
        // stopSelf leads to onDestroy, which removes the window.
        stopSelf();
    }

    /**
     * Shared by the clock long press and the idle timeout; DevicePolicyManager.lockNow needs
     * LockReceiver to be an active admin.
     */
    private void sleepDevice() {
        Log.d("PUZZLE_LOCKER", "PuzzleService - sleep");
        if (dpm == null) {
            dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        }
        ComponentName componentName =
                new ComponentName(this, LockReceiver.class);
        if (dpm.isAdminActive(componentName)) {
            dpm.lockNow();
        }
    }

    private void updateClock() {
        tv_clock.setText(DateFormatter.format("HH:mm"));
    }

    private void startForegroundNotification() {
        // Notification id 1 at minimum priority; running in the foreground makes the service less
        // likely to be killed.
        startForeground(1, new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_notify_puzzle)
                .setContentTitle(getString(R.string.noti_title))
                .setContentText(getString(R.string.noti_content))
                .setPriority(Notification.PRIORITY_MIN)
                .build());
    }

    /**
     * Inner receiver that reads and writes the service's fields and views directly; it runs on the
     * main thread.
     */
    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    Log.d("PUZZLE_LOCKER", "PuzzleService - ScreenReceiver - ACTION_SCREEN_ON");
                    screenOn = true;
                    toggleWindow(true);
                    lastInputTime = Long.MAX_VALUE;
                    // The idle loop starts right away with the timer disarmed, so the first tick
                    // arms it.
                    handler.post(idleTask);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    Log.d("PUZZLE_LOCKER", "PuzzleService - ScreenReceiver - ACTION_SCREEN_OFF");
                    screenOn = false;
                    // Each screen-off discards progress and deals a new puzzle; toggleWindow(true)
                    // redraws the digits so the fresh puzzle is ready at the next screen-on.
                    puzzleGame.reset();
                    puzzleGame.setSeed((int) (Math.random() * 1000));
                    inputCount = 0;
                    setStatusState(0);
                    toggleWindow(true);
                    // The idle loop stops while the screen is off.
                    handler.removeCallbacks(idleTask);
                    break;
                case Intent.ACTION_CONFIGURATION_CHANGED:
                    Log.d("PUZZLE_LOCKER", "PuzzleService - ScreenReceiver - ACTION_CONFIGURATION_CHANGED");
                    Display display = wm.getDefaultDisplay();
                    // A rebuild happens only when the orientation class flips; 0 to 180 keeps the
                    // view. The old rootView must be removed before initViews replaces it, or it
                    // would stay attached.
                    if ((display.getRotation() == Surface.ROTATION_0
                            || display.getRotation() == Surface.ROTATION_180) != portrait) {
                        lastInputTime = Long.MAX_VALUE;
                        toggleWindow(false);
                        initViews();
                        toggleWindow(true);
                    }
                    break;
                case "com.android.deskclock.ALARM_ALERT":
                    Log.d("PUZZLE_LOCKER", "PuzzleService - ScreenReceiver - ALARM_ALERT_ACTION");
                    setOngoingState(2);
                    break;
                case "com.android.deskclock.ALARM_DONE":
                    Log.d("PUZZLE_LOCKER", "PuzzleService - ScreenReceiver - ALARM_DONE_ACTION");
                    setOngoingState(0);
                    break;
                case "android.provider.Telephony.SMS_RECEIVED":
                    Log.d("PUZZLE_LOCKER", "PuzzleService - ScreenReceiver - SMS_RECEIVED");
                    setAlertState(2);
                    break;
                case Intent.ACTION_BATTERY_CHANGED:
                    Log.d("PUZZLE_LOCKER", "PuzzleService - ScreenReceiver - ACTION_BATTERY_CHANGED");
                    // A missing status extra counts as discharging.
                    int bs = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
                    if (bs == BatteryManager.BATTERY_STATUS_CHARGING
                            || bs == BatteryManager.BATTERY_STATUS_FULL) {
                        setAlertState(3);
                    } else {
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        // Integer percent: level 19 with scale 100 gives 19, and level 41 with
                        // scale 200 gives 20; both show low battery.
                        if (((level * 100) / scale) <= 20) {
                            setAlertState(4);
                        } else {
                            // Clears a charging or low-battery alert, but only when no call or SMS
                            // alert is shown.
                            setAlertState(0);
                        }
                    }
                    break;
                case "android.media.VOLUME_CHANGED_ACTION":
                    Log.d("PUZZLE_LOCKER", "PuzzleService - ScreenReceiver - VOLUME_CHANGED_ACTION");
                    if (am == null) {
                        am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    }
                    // The ringer mode is read from AudioManager rather than the intent, and
                    // setting 1-3 replaces the unlocking indicator.
                    switch (am.getRingerMode()) {
                        case AudioManager.RINGER_MODE_NORMAL:
                            setStatusState(1);
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            setStatusState(2);
                            break;
                        case AudioManager.RINGER_MODE_SILENT:
                            setStatusState(3);
                            break;
                    }
                    // A volume change counts as user activity.
                    lastInputTime = Long.MAX_VALUE;
                    break;
                default:
                    // Reached for PHONE_STATE. Any call that ends while a call icon is shown,
                    // answered or not, becomes a missed-call alert.
                    Log.d("PUZZLE_LOCKER", "PuzzleService - ScreenReceiver - ACTION_PHONE_STATE_CHANGED");
                    if (tm == null) {
                        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    }
                    if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        setOngoingState(1);
                    } else {
                        if (ongoingState == 1) {
                            setAlertState(1);
                        }
                        setOngoingState(0);
                    }
            }
        }
    }

    // 每秒刷新时钟，无操作超过 10 秒则锁屏
    private Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            // The loop ends here without reposting once the window is hidden.
            if (!windowShown) {
                return;
            }
            // The text changes only when the minute changes.
            if (!tv_clock.getText().toString().equals(DateFormatter.format("HH:mm"))) {
                updateClock();
            }
            // The first tick after input arms the timer with the current time. During a call or
            // alarm every tick re-arms it, so the timeout never fires. Example: input at t, tick
            // at t+0.4 s arms it, and the device sleeps at the first tick more than 10 s later,
            // about t+11.4 s.
            if (ongoingState == 0 && lastInputTime != Long.MAX_VALUE) {
                if (System.currentTimeMillis() - lastInputTime > 10000) {
                    lastInputTime = Long.MAX_VALUE;
                    sleepDevice();
                }
            } else {
                lastInputTime = System.currentTimeMillis();
            }
            // Reposts itself every second until removed on screen-off or stopped by the
            // windowShown check.
            handler.postDelayed(this, 1000);
        }
    };
}
