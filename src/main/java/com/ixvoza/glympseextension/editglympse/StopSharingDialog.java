/*
 * Asks the user to confirm stopping a Briroto and reports the answer to the host activity, which
 * must implement StopSharingListener. The yes button calls onPositive and cancel calls onNegative,
 * each with this fragment so the host can dismiss it.
 */
package com.ixvoza.glympseextension.editglympse;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.ixvoza.glympseextension.R;

/**
 *Stop Briroto confirmation dialog
 */

public class StopSharingDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = StopSharingDialog.class.getSimpleName();
    private StopSharingListener listener;

    public interface StopSharingListener {
        void onPositive(DialogFragment dialogFragment);

        void onNegative(DialogFragment dialogFragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host is bound at attach time; a host without the listener fails at once with a
            // ClassCastException naming the activity.
            listener = (StopSharingListener) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() + " must implement " + TAG);

        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before the dispatch. Other button codes are ignored, since only
        // the positive and negative buttons are set.
        dialog.dismiss();
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                listener.onPositive(this);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                listener.onNegative(this);
                break;
            default:
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.BrirotoAlertDialogTheme);
        dialogBuilder.setTitle(R.string.g_stop_your_briroto);
        dialogBuilder.setMessage(getString(R.string.g_text_delete_message));
        dialogBuilder.setPositiveButton(R.string.g_dialog_yes, this);
        dialogBuilder.setNegativeButton(R.string.g_cancel_button, this);
        return dialogBuilder.create();
    }
}
