package com.calmetra.wmc.dialogs;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.settings.ui.SmsSettingsFragment;
import com.calmetra.wmc.utils.AppUtils;

import java.util.regex.Matcher;

/**
 * Defines a set of Dialogs that are used around the application and common to all applications.
 */
public class CommonDialogs {

    /**
     * Show the "Loading" dialog.
     *
     * @param context The context.
     */
    public static void showLoadingDialog(Context context) {
        // Resolves the default title from resources, then delegates, so both overloads produce the
        // same dialog id.
        showLoadingDialog(context.getString(R.string.loading));
    }

    /**
     * Show the "Loading" dialog with the given title.
     *
     * @param message The title of the dialog.
     */
    public static void showLoadingDialog(String message) {
        // The id "Loading" is the key dismissLoadingDialog looks up; keep the two strings
        // identical or the dialog can no longer be closed by id.
        DialogManager.createDialog(new DialogConfig.Builder(0, 2)
                                           .dialogId("Loading")
                                           .title(message)
                                           .viewType(5)
                                           .persistent(true)
                                           .build());
    }

    /**
     * Dismisses the previously created generic "Loading" dialog.
     */
    public static void dismissLoadingDialog() {
        // Closes the dialog opened by either showLoadingDialog overload, since both use this id.
        DialogManager.dismissDialog("Loading");
    }

    /**
     * Show the dialog warning that the text inserted is invalid for the GSM alphabet.
     *
     * @param activity The current activity.
     */
    public static void showInvalidSMSForGsmAlphabetPopup(final FragmentActivity activity) {
        // Passes no listener; the button handlers check for null before notifying.
        showInvalidSMSForGsmAlphabetPopup(activity, null);
    }

    /**
     * Show the dialog warning that the text inserted is invalid for the GSM alphabet with a callback.
     *
     * @param activity The current activity.
     * @param listener The listener to be invoked when a selection is made.
     */
    public static void showInvalidSMSForGsmAlphabetPopup(final FragmentActivity activity,
                                                         final SelectionListener listener) {
        // Build the dialog
        final DialogConfig dialogConfig = new DialogConfig.Builder(0, 2)
                                            .dialogId("Invalid SMS for GSM alphabet")
                                            .title(activity.getString(R.string.dialog_cant_send_message))
                                            .message(activity.getString(R.string.dialog_cant_send_message_gsm_alphabet))
                                            .persistent(true)
                                            .addButton(activity.getString(R.string.dialog_keyboard_settings),
                                                       0,
                                                       new SelectionListener() {
                                                           @Override
                                                           public void onSelection(DialogFragment dialog) {
                                                               // Opens the input mode dialog before dismissing this
                                                               // one, then notifies the listener with the already
                                                               // dismissed dialog.
                                                               DialogManager.createDialog(SmsSettingsFragment
                                                                                                  .getChangeSmsInputModeDialog(
                                                                                                          activity));
                                                               DialogManager.dismissDialog(dialog);

                                                               // Both buttons call the same onSelection with the
                                                               // same dialog, so the listener cannot tell which
                                                               // button was pressed.
                                                               if (listener != null) {
                                                                   listener.onSelection(dialog);
                                                               }
                                                           }
                                                       })
                                            .addButton(activity.getString(R.string.dialog_cancel),
                                                       2,
                                                       new SelectionListener() {
                                                           @Override
                                                           public void onSelection(DialogFragment dialog) {
                                                               DialogManager.dismissDialog(dialog);

                                                               if (listener != null) {
                                                                   listener.onSelection(dialog);
                                                               }
                                                           }
                                                       })
                                            .build();

        // Show the dialog
        if (activity != null) {
            // The config is built on the calling thread, but the dialog is shown via
            // runOnUiThread. That runs at once on the main thread and posts otherwise, since
            // fragment transactions need the main thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    CustomButtonDialog dialog = new CustomButtonDialog(dialogConfig);
                    // Shown directly through the FragmentManager under the tag "invalid_gsm_chat",
                    // which differs from the dialogId above; lookups by tag must use this string.
                    dialog.show(fragmentManager, "invalid_gsm_chat");
                }
            });
        }
    }

    /**
     * Shows a dialog telling the user that the file exceeds the maximum size allowed.
     *
     * @param context         The Context to access resources.
     * @param path            The path to the file.
     * @param fileSize        The size of the file that the user tried to send.
     * @param phoneNumber     The phone number.
     * @param isMms           If the MMS size limit applies.
     * @param fileSizeListener   The listener for the action events generated by the user.
     */
    public static void showFileTooBigDialog(final Context context,
                                            FileStorePath path,
                                            float fileSize,
                                            String phoneNumber,
                                            boolean isMms,
                                            final FileSizeDialogListener fileSizeListener) {
        // fileSize is the caller's figure, not read from the file. Only the limit depends on
        // isMms: it is the per-number MMS limit or the global file transfer limit.
        String sizeLabel            = AppUtils.getFileSizeLabel(fileSize);
        String stringToFormat       = "";
        String maxFileSizeAllowed   = "";
        if (isMms) {
            stringToFormat = context.getString(R.string.chat_mms_max_size_alert);
            maxFileSizeAllowed = AppUtils.getFileSizeLabel(
                    com.calmetra.wmc.utils.PreferencesHelper.getMaxMmsSize(phoneNumber));
        } else {
            stringToFormat = context.getString(R.string.chat_file_transfer_send_max_size_alert);
            maxFileSizeAllowed = AppUtils.getFileSizeLabel(
                    FileTransferManager.getInstance().getFileTransferMaxSize());
        }
        // Templates come in two styles: named {fileSize}/{maxFileSize} placeholders or positional
        // "[]" markers. Any "[]" selects the positional path.
        if (!stringToFormat.contains("[]")) {
            stringToFormat = stringToFormat.replaceAll("\\{fileSize\\}", sizeLabel);
            stringToFormat = stringToFormat.replaceAll("\\{maxFileSize\\}", maxFileSizeAllowed);
        } else {
            // Positional order is size first, limit second: "Sent [] of max []" with labels S and
            // M becomes "Sent S of max M".
            stringToFormat = stringToFormat.replaceFirst("\\[\\]", sizeLabel);
            stringToFormat = stringToFormat.replaceFirst("\\[\\]", maxFileSizeAllowed);
        }
        final String fmtMessage = stringToFormat;
        String filename = FileStore.filename(path);
        // The title's first "[]" receives the file name; without one the title is left as is.
        String title = context.getString(R.string.chat_file_size_too_large)
                .replaceFirst("\\[\\]", Matcher.quoteReplacement(filename));

        // Build the dialog
        DialogConfig dialogConfig =
                new DialogConfig.Builder(0, 2)
                        .dialogId("File size allowed").title(title)
                        .message(fmtMessage)
                        .addButton(context.getString(R.string.dialog_ok),
                                   1,
                                   new SelectionListener() {
                                       @Override
                                       public void onSelection(DialogFragment dialog) {
                                           // The only button reports onCancel; this dialog never
                                           // calls sendAnyway.
                                           DialogManager.dismissDialog(dialog);
                                           if (fileSizeListener != null) {
                                               fileSizeListener.onCancel();
                                           }
                                       }
                                   }).build();


        DialogManager.createDialog(dialogConfig);

    }

    /**
     * Shows a dialog that the user cannot load a file because the length is 0.
     *
     * @param context The Context to access resources.
     * @param path    The path to the file.
     * @param fileSizeListener   The listener for the action events generated by the user.
     */
    public static void showFileEmptyDialog(final Context context,
                                           FileStorePath path,
                                           final FileSizeDialogListener fileSizeListener) {
        // All three file dialogs share the dialogId "File size allowed".
        String filename = FileStore.filename(path);
        // Build the dialog
        DialogConfig dialogConfig =
                new DialogConfig.Builder(0, 2)
                        .dialogId("File size allowed")
                        .title(context.getString(R.string.chat_file_size).replaceFirst("\\[\\]", Matcher.quoteReplacement(filename)))
                        .message(context.getString(R.string.chat_file_transfer_empty_file))
                        .persistent(true)
                        .addButton(context.getString(R.string.dialog_cancel),
                                   2, new SelectionListener() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        // Dismisses first, then notifies; the listener is
                                        // optional.
                                        DialogManager.dismissDialog(dialog);
                                        if (fileSizeListener != null) {
                                            fileSizeListener.onCancel();
                                        }
                                    }
                                }).build();

        DialogManager.createDialog(dialogConfig);
    }

    /**
     * Shows a warning that the file is big, letting the user send it anyway or cancel.
     *
     * @param context The Context to access resources.
     * @param path    The path to the file.
     * @param fileSizeListener   The listener for the action events generated by the user.
     */
    public static void showFileIsBigDialog(final Context context,
                                           FileStorePath path,
                                           final FileSizeDialogListener fileSizeListener) {

        // Build the message
        String stringToFormat = context.getString(R.string.chat_file_transfer_send_size_alert);
        // Here the size is read from the file itself, unlike showFileTooBigDialog, which is handed
        // it.
        String fileSize = AppUtils.getFileSizeLabel(FileStore.size(path));
        String warningFileSize = AppUtils.getFileSizeLabel(
                FileTransferManager.getInstance().getFileTransferWarningSize());

        // Same two template styles as in showFileTooBigDialog; {maxFileSize} receives the warning
        // threshold, not a hard limit.
        if (!stringToFormat.contains("[]")) {
            stringToFormat = stringToFormat.replaceAll("\\{fileSize\\}", fileSize);
            stringToFormat = stringToFormat.replaceAll("\\{maxFileSize\\}", warningFileSize);
        } else {
            // Positional order is the reverse of showFileTooBigDialog: the first "[]" gets the
            // warning size and the second the file size. For example, "Over [], this file is []"
            // becomes "Over W, this file is F".
            stringToFormat = stringToFormat.replaceFirst("\\[\\]", warningFileSize);
            stringToFormat = stringToFormat.replaceFirst("\\[\\]", fileSize);
        }
        final String message = stringToFormat;
        String filename = FileStore.filename(path);

        // Build the dialog
        DialogConfig.Builder builder = new DialogConfig.Builder(0, 2)
                .dialogId("File size allowed")
                .title(context.getString(R.string.chat_file_size_with_name).replaceFirst("\\[\\]",
                                                                                    Matcher.quoteReplacement(filename))).message(
                        message).persistent(true).addButton(
                        context.getString(R.string.dialog_send_anyway),
                        0, new SelectionListener() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                // Each button dismisses before calling back; a null listener just
                                // closes the dialog.
                                DialogManager.dismissDialog(dialog);
                                if (fileSizeListener != null) {
                                    fileSizeListener.sendAnyway();
                                }
                            }
                        });
        // Cancel is added after Send anyway, so it follows it in the builder's button list.
        builder.addButton(context.getString(R.string.dialog_cancel),
                          2, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        if (fileSizeListener != null) {
                            fileSizeListener.onCancel();
                        }
                    }
                });

        DialogManager.createDialog(builder.build());
    }
}
