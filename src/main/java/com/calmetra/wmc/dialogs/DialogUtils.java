package com.calmetra.wmc.dialogs;

import android.content.Context;

import com.ixvoza.messaging.R;

/**
 * Class with DialogUtils methods
 */
public class DialogUtils {

    /**
     * Show a loading dialog with a generic message
     */
    public static void showLoadingDialog(Context context) {
        showLoadingDialog(context, context.getString(R.string.loading));
    }

    /**
     * Show a loading dialog with a custom message
     */
    public static void showLoadingDialog(Context context, String message) {
        // The message goes into the title, not the message field. Persistent keeps the back key
        // from cancelling it.
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
               .dialogId("Loading")
               .title(message)
               .viewType(DialogParams.ViewType.PROGRESS)
               .persistent(true);

        DialogManager.createDialog(builder.build());
    }

    /**
     * Removes loading dialog
     */
    public static void dismissLoadingDialog() {
        // Must match the dialogId given in showLoadingDialog.
        DialogManager.dismissDialog("Loading");
    }
}
