/*
 * Explains why phone-state and SMS access are needed. On the positive button, it asks for both
 * permissions at runtime through this fragment with request code 0. The user's answer is not read
 * here; MainActivity's hasPhonePermissions checks again on the next switch tap.
 */
package com.qualetro.puzzlelocker.dialog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.qualetro.puzzlelocker.R;
import com.qualetro.puzzlelocker.util.DeviceInfo;

public class PermissionsDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_title_permissions)
                .setMessage(R.string.permissions_desc)
                .setPositiveButton(R.string.dlg_bt_grant,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPhonePermissions();
                            }
                        }).create();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPhonePermissions() {
        // This is the negated form of MainActivity.hasPhonePermissions. Below API 23, or with both
        // permissions already granted, nothing is requested. When only one is missing, both are
        // still requested, and the platform grants the one already held without asking again.
        if (DeviceInfo.sdkInt >= Build.VERSION_CODES.M
                && (getActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
                || getActivity().checkSelfPermission(Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS},
                    0);
        }
    }
}
