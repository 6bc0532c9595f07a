package com.ixvoza.callplus.phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.ixvoza.callplus.utils.Logger;

import java.io.File;

/**
 * Asks before clearing the call-plus media; OK deletes the pictures and voice messages that
 * call-plus keeps (its files folder and Pictures/Call+).
 */
public class ClearConfirmDialog extends DialogFragment {

    private static final String LOGTAG = ClearConfirmDialog.class.getName();
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_OK = "ok";
    private static final String ARG_CANCEL = "cancel";

    public static ClearConfirmDialog newInstance(String title, String message, String ok, String cancel) {
        ClearConfirmDialog dialog = new ClearConfirmDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_OK, ok);
        args.putString(ARG_CANCEL, cancel);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final Context context = getActivity().getApplicationContext();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int deleted = clearMedia(context);
                        Logger.d(LOGTAG, "Cleared " + deleted + " media files");
                    }
                })
                .setNegativeButton(args.getString(ARG_CANCEL), null)
                .create();
    }

    /** Deletes the call-plus media files; returns how many were deleted. */
    static int clearMedia(Context context) {
        return deleteFiles(context.getExternalFilesDir(null))
                + deleteFiles(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Call+"));
    }

    private static int deleteFiles(File folder) {
        int deleted = 0;
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.delete()) {
                    deleted++;
                }
            }
        }
        return deleted;
    }
}
