/*
 * Confirmation dialog shown on a long press of a slide image, built from string resources with a
 * positive and a negative button. Both buttons only dismiss the dialog; neither writes anything.
 */
package com.android.mms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zalvono.smilintegration.R;

public class SaveImageDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.save_info)
                .setPositiveButton(R.string.save_info_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The positive button dismisses only while the fragment is still attached
                        // to an activity; when getActivity returns null the click has no effect.
                        Activity activity = getActivity();
                        if (activity != null) {
                            dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.save_info_cancell, new DialogInterface.OnClickListener() {
                    // The negative button dismisses unconditionally.
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
