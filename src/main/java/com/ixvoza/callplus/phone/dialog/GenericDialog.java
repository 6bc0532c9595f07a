/*
 * Builds a simple dialog with a title, a message, up to two buttons or an app list, all configured
 * through static factory methods. Every factory funnels into the ten-argument newInstance. That
 * method writes the settings into static fields, which onCreateView later reads, so the settings
 * are shared by all instances and the most recent factory call wins. onCreateDialog installs a
 * listener that cancels the dialog. The negative button triggers it, and onCancel then forwards to
 * an ExtendedDialogCallback. The positive button instead calls performOkBtnClick and dismisses
 * without cancelling.
 */
package com.ixvoza.callplus.phone.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.adapter.ChoosePhoneAppAdapter;

public class GenericDialog extends DialogFragment {

    /**
     * These settings are static, so creating a second GenericDialog overwrites them for any
     * instance whose view is built afterwards. A resource id of -1 means "not set" and leaves the
     * layout's own text or visibility in place.
     */
    private static GenericDialogCallback mGenericDialogCallback;
    private static int mTitleResId;
    private static int mMessageResId;
    private static int mPositiveBtnResId;
    private static int mNegativeBtnResId;
    private static boolean mNoButtons;
    private static boolean mGreyBtnDivider;
    private static String mUsername;
    private static String mUserNumber;
    private static ChoosePhoneAppAdapter mChoosePhoneAppAdapter;
    private static boolean mPositiveBtnOnly;

    private OnCustomCancelClickListener mOnCustomCancelClickListener;

    /**
     * This is per instance, unlike the fields above. Only newInstanceNoButtonsDimmed sets it, and
     * onCreateDialog reads it.
     */
    private boolean mDimBackground;

    /**
     * noBtn is -1 and okButtonOnly is false here. The negative button therefore stays visible with
     * the layout's default label next to the yesBtn text.
     */
    public static GenericDialog newInstance(GenericDialogCallback genericDialogCallback, int title, int message, int yesBtn) {

        return newInstance(genericDialogCallback, title, message, yesBtn, -1, null, null, false, false, false);
    }

    public static GenericDialog newInstance(GenericDialogCallback genericDialogCallback, int title, int message, int yesBtn, int noBtn) {

        return newInstance(genericDialogCallback, title, message, yesBtn, noBtn, null, null, false, false, false);
    }

    public static GenericDialog newInstance(GenericDialogCallback genericDialogCallback, int title, int message, int okBtn, boolean grayBtnDivider) {
        return newInstance(genericDialogCallback, title, message, okBtn, -1, null, null, false, grayBtnDivider, false);

    }

    public static GenericDialog newInstance(GenericDialogCallback genericDialogCallback, int title, int message) {
        return newInstance(genericDialogCallback, title, message, -1, -1, null, null, false, false, false);
    }

    /**
     * With okBtnOnly true and yesBtn -1, the negative button is hidden and the positive button
     * keeps the layout's default label.
     */
    public static GenericDialog newInstance(GenericDialogCallback genericDialogCallback, int title, int message, boolean okBtnOnly) {
        return newInstance(genericDialogCallback, title, message, -1, -1, null, null, false, false, okBtnOnly);
    }

    public static GenericDialog newInstanceNoButtonsDimmed(int title, int message, String username, String userNumber) {
        // noButtons is true, so onCreateView hides both buttons. The callback is null, so there is
        // no OK action to report.
        GenericDialog genericDialog = newInstance(null, title, message, -1, -1, username, userNumber, true, false, false);
        // This is set on the returned instance after newInstance because the dim flag is not one
        // of the shared static settings.
        genericDialog.mDimBackground = true;
        return genericDialog;
    }

    public static GenericDialog newInstanceOkButtonOnly(int title, int message, String username, String user, boolean greyDivider) {
        // The positive button shows R.string.c_ok_button and the negative button is hidden. The
        // callback is null, so tapping OK only dismisses.
        return newInstance(null, title, message, R.string.c_ok_button, -1, username, user, false, greyDivider, true);
    }

    public static GenericDialog newInstanceOkButtonOnly(int title, int message, String username, String user) {
        return newInstance(null, title, message, R.string.c_ok_button, -1, username, user, false, false, true);
    }

    /**
     * The adapter is stored after newInstance runs. In onCreateView its presence hides the
     * message and the positive button, leaving only the R.string.c_cancel negative button.
     */
    public static GenericDialog newInstancePhoneAppChooser(GenericDialogCallback genericDialogCallback, int title, ChoosePhoneAppAdapter genericDialogList){
        // R.string.c_cancel is passed in the positive-button slot, and onCreateView hides that
        // button whenever an adapter is set. The button left visible is the negative one, with the
        // layout's label and noBtn left at -1.
        GenericDialog genericDialog = newInstance(genericDialogCallback, title, -1, R.string.c_cancel, -1, null, null, false, false, false);
        // This must follow the newInstance call, because newInstance resets mChoosePhoneAppAdapter
        // to null.
        mChoosePhoneAppAdapter = genericDialogList;
        return genericDialog;
    }

    /**
     * Each call also clears the shared adapter and this instance's cancel listener. For example,
     * newInstance(cb, T, M) stores T and M, leaves both button labels at -1 and shows both buttons
     * with their layout defaults.
     */
    public static GenericDialog newInstance(GenericDialogCallback genericDialogCallback, int title, int message, int yesBtn, int noBtn, String username, String userNumber, boolean noButtons, boolean grayBtnDivider, boolean okButtonOnly) {
        GenericDialog genericDialog = new GenericDialog();
        mGenericDialogCallback = genericDialogCallback;
        mTitleResId = title;
        mMessageResId = message;
        mPositiveBtnResId = yesBtn;
        mNegativeBtnResId = noBtn;
        mNoButtons = noButtons;
        mGreyBtnDivider = grayBtnDivider;
        mUsername = username;
        mUserNumber = userNumber;
        mChoosePhoneAppAdapter = null;
        genericDialog.mOnCustomCancelClickListener = null;
        mPositiveBtnOnly = okButtonOnly;
        return genericDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed whenever its fragment pauses, so it never survives a
        // pause/resume cycle and is never rebuilt later from the shared static settings.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The message uses mMessageResId as a format string with one argument. A non-empty
        // username takes priority over the number. With neither, the plain resource is used, and a
        // -1 message leaves the layout text untouched.
        View v = inflater.inflate(R.layout.c_dialog_simple_request, container, false);

            /* Title */
        TextView title = (TextView) v.findViewById(R.id.dialog_simple_request_title);
        // A -1 title hides both the title view and the separate no-title view.
        if (mTitleResId != -1) title.setText(mTitleResId);
        else {
            title.setVisibility(View.GONE);
            v.findViewById(R.id.dialog_simple_request_notitle_view).setVisibility(View.GONE);
        }

            /* Message */

        if (!TextUtils.isEmpty(mUsername)) {
            (( TextView) v.findViewById(R.id.dialog_simple_request_message)).setText(getString(mMessageResId, mUsername));
        } else if (!TextUtils.isEmpty(mUserNumber)) {
            (( TextView) v.findViewById(R.id.dialog_simple_request_message)).setText(getString(mMessageResId, mUserNumber));

        } else if (mMessageResId != -1) (( TextView) v.findViewById(R.id.dialog_simple_request_message)).setText(mMessageResId);

        // noButtons takes precedence: no click listeners are attached, so the dialog can only be
        // closed by cancelling or by a dismiss from elsewhere.
        if (mNoButtons) {
            v.findViewById(R.id.dialog_simple_request_negative_btn).setVisibility(View.GONE);
            v.findViewById(R.id.dialog_simple_request_positive_btn).setVisibility(View.GONE);
        } else {
            /* No */
            if (mNegativeBtnResId != -1) {
                ((TextView) v.findViewById(R.id.dialog_simple_request_negative_btn)).setText(mNegativeBtnResId);
            }

            // This hides only the negative button. The positive button stays visible, so
            // okButtonOnly gives a single-button dialog.
            v.findViewById(R.id.dialog_simple_request_negative_btn).setVisibility(mPositiveBtnOnly ? View.GONE : View.VISIBLE);

            v.findViewById(R.id.dialog_simple_request_negative_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener calls dialog.cancel() so that onCancel runs and an
                    // ExtendedDialogCallback is told. A plain dismiss() would skip onCancel. The
                    // listener is null until onCreateDialog runs.
                    if (mOnCustomCancelClickListener != null) mOnCustomCancelClickListener.cancel();
                    dismiss();
                }
            });

            /*Yes */
            if (mPositiveBtnResId != -1) ((TextView) v.findViewById(R.id.dialog_simple_request_positive_btn)).setText(mPositiveBtnResId);

            v.findViewById(R.id.dialog_simple_request_positive_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The OK path never cancels, so an ExtendedDialogCallback gets
                    // performOkBtnClick here and not onCancel.
                    if (mGenericDialogCallback != null) mGenericDialogCallback.performOkBtnClick();
                    dismiss();
                }
            });
        }

        //If GenericDialog is the ChoosePhoneApp dialog
        if(mChoosePhoneAppAdapter != null){
            ListView dialogList = (ListView)  v.findViewById(R.id.dialog_list);
            // In chooser mode the list replaces the message, and the positive button is hidden
            // even though a label was set above.
            dialogList.setVisibility(View.VISIBLE);
            v.findViewById(R.id.dialog_simple_request_message).setVisibility(View.GONE);
            dialogList.setAdapter(mChoosePhoneAppAdapter);
            v.findViewById(R.id.dialog_simple_request_positive_btn).setVisibility(View.GONE);
        }


        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is removed on the window here, before the fragment sets the dialog's
        // content view, so the layout's own title view is the only title.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        if (mDimBackground) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The dim flag has no visible effect without a dimAmount. Here 0.7 darkens the content
            // behind the dialog to 70%.
            dialog.getWindow().getAttributes().dimAmount = (float) 0.7;

        }

        // The listener captures this Dialog object. It is recreated on every onCreateDialog call,
        // replacing the null set in newInstance.
        mOnCustomCancelClickListener = new OnCustomCancelClickListener() {
            @Override
            public void cancel() {
                dialog.cancel();
            }
        };

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // This also runs for back-press or outside-touch cancels, not only the negative button. A
        // null or plain GenericDialogCallback fails the instanceof check and gets no notice.
        if (mGenericDialogCallback instanceof ExtendedDialogCallback) ((ExtendedDialogCallback) mGenericDialogCallback).onCancel();
    }

    /**
     * The negative button runs this before dismissing. onCreateDialog sets it to cancel the
     * dialog.
     */
    public interface OnCustomCancelClickListener {
        void cancel();
    }

    /**
     * Callbacks implementing this are told about cancellation as well as the OK click.
     */
    public interface ExtendedDialogCallback extends GenericDialogCallback {
        void onCancel();
    }

    /**
     * This is called when the positive button is tapped, just before the dialog dismisses.
     */
    public interface GenericDialogCallback {
        void performOkBtnClick();
    }
}
