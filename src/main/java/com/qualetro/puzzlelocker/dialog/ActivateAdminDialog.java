/*
 * Explains why device admin is needed. On the positive button, it opens the system screen that
 * asks the user to activate LockReceiver as a device admin. The dialog only launches that screen
 * and reads no result. MainActivity checks admin state again on the next switch tap, and because
 * its flag is already set, it then moves on to the next prerequisite.
 */
package com.qualetro.puzzlelocker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.qualetro.puzzlelocker.R;
import com.qualetro.puzzlelocker.receiver.LockReceiver;

public class ActivateAdminDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.dlg_title_device_admin)
                .setMessage(R.string.device_admin_desc2)
                .setPositiveButton(R.string.dlg_bt_activate,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestDeviceAdmin();
                            }
                        }).create();
    }

    /**
     * Does nothing if admin is already active, for example when it was granted while the dialog
     * was open. The extras name the component to activate and give the explanation text shown on
     * the system screen.
     */
    private void requestDeviceAdmin() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
                getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName activeCp = new ComponentName(getActivity(), LockReceiver.class);
        if (!devicePolicyManager.isAdminActive(activeCp)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, activeCp);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    getString(R.string.device_admin_desc1));
            startActivity(intent);
        }
    }
}
