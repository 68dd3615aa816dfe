/*
 * Shows the help text with a single button that has no listener, so pressing it only closes the
 * dialog.
 */
package com.qualetro.puzzlelocker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.qualetro.puzzlelocker.R;

public class HelpDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.help_desc)
                .setPositiveButton(R.string.dlg_bt_got_it, null)
                .create();
    }
}
