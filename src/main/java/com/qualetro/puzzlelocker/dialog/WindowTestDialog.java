/*
 * Checks whether the app can really place a window above others. Shortly after the fragment is
 * created, it adds a small text view as a system-error window at the top center, and the dialog
 * asks the user whether it appeared. A positive answer calls the listener, which in MainActivity
 * turns the locker on; the negative answer just closes. On dismissal the test view is removed if
 * it was added, and an add still pending is cancelled, so the overlay lasts only as long as the
 * dialog.
 */
package com.qualetro.puzzlelocker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.qualetro.puzzlelocker.R;

/**
 * Test whether system window is works
 */
public class WindowTestDialog extends DialogFragment {
    /**
     * Becomes true only after addView returns; onDismiss removes the view only in that case.
     */
    private boolean viewAdded = false;

    private final Handler handler = new Handler();
    private WindowManager windowManager;
    private TextView testView;

    /**
     * Guards the one-time setup of the window manager and test view for this instance.
     */
    private boolean initialized = false;

    public interface OnConfirmListener {
        void onConfirm();
    }

    private OnConfirmListener listener = null;

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!initialized) {
            initialized = true;

            windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            testView = (TextView) LayoutInflater.from(getActivity())
                    .inflate(R.layout.view_test, null);
            testView.setText("😊😉😋");
            // The test view is added 600 ms after creation instead of immediately.
            // The delay runs on a main-thread Handler: a view in no window holds its posts until
            // it is attached.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addTestView();
                }
            }, 600);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.dlg_title_window_test)
                .setMessage(R.string.window_test_desc)
                .setPositiveButton(R.string.dlg_bt_window_true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                }).setNegativeButton(R.string.dlg_bt_window_false, null).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        handler.removeCallbacksAndMessages(null);
        if (viewAdded) {
            windowManager.removeView(testView);
        }
    }

    /**
     * The window wraps its content at the top center. TRANSLUCENT allows transparent pixels.
     * NOT_FOCUSABLE and NOT_TOUCHABLE let keys and touches pass to the windows beneath, so the
     * dialog's buttons stay usable.
     */
    private void addTestView() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // This system window type draws above app windows and needs the overlay permission.
        // MainActivity only shows this dialog once canDrawOverlays is true.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        windowManager.addView(testView, params);
        viewAdded = true;
    }
}
