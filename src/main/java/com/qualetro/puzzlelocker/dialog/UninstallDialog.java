/*
 * Asks the user to confirm uninstalling and passes the positive tap to the listener. In
 * MainActivity, that listener switches the locker off, drops admin rights and starts the
 * uninstall. Closing the dialog any other way changes nothing.
 */
package com.qualetro.puzzlelocker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qualetro.puzzlelocker.R;

public class UninstallDialog extends DialogFragment {
    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * While this is null, the positive button only closes the dialog.
     */
    private OnConfirmListener listener = null;

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.uninstall_desc)
                .setPositiveButton(R.string.dlg_bt_uninstall, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                }).create();
    }
}
