/*
 * Explains the overlay permission and passes a positive-button tap to the listener set by the
 * caller; MainActivity uses it to request that permission.
 */
package com.qualetro.puzzlelocker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qualetro.puzzlelocker.R;

public class DrawOverlapsDialog extends DialogFragment {
    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * Set before show; while it is null, the positive button only closes the dialog.
     */
    private OnConfirmListener listener = null;

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.dlg_title_draw_overlaps)
                .setMessage(R.string.req_draw_overlaps_desc)
                .setPositiveButton(R.string.dlg_bt_grant, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                }).create();
    }
}
