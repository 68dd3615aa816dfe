/*
 * Warns that a secure screen lock is set and offers to open the system screen for choosing the
 * lock type.
 */
package com.qualetro.puzzlelocker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.qualetro.puzzlelocker.R;

public class RemoveLockDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_title_screen_lock)
                .setMessage(R.string.remove_lock_desc)
                .setPositiveButton(R.string.dlg_bt_settings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openLockSettings();
                            }
                        }).create();
    }

    /**
     * The settings screen is named by explicit package and class. Any exception from starting it
     * is printed, and the dialog just closes.
     */
    private void openLockSettings() {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings",
                "com.android.settings.ChooseLockGeneric");
        try {
            RemoveLockDialog.this.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
