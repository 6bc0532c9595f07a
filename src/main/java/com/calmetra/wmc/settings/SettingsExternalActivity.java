/*
 * An activity whose onCreate only shows one persistent dialog offering to disable this messaging
 * client. The dialog's title and body each pick one of two strings by
 * AppUtils.isCallPlusInstalled. The first button turns the service off and unregisters the
 * session, and the second only dismisses the dialog. Either button ends with finish, and onPause
 * also dismisses the dialog by its id and finishes, so the activity does not survive being left.
 */
package com.calmetra.wmc.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

public class SettingsExternalActivity extends AbstractFragActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showMultipleClientsDialogIfNeeded();
    }

    /**
     * Shows a persistent dialog that asks the user to disable Messaging Plus.
     */
    private void showMultipleClientsDialogIfNeeded() {
        // The dialog id "Disable service" is also the key onPause uses to dismiss it, so the two
        // strings must stay identical.
        DialogConfig dialogConfig = new DialogConfig.Builder(0, 2)
                .dialogId("Disable service")
                .title(getString(
                        AppUtils.isCallPlusInstalled(SettingsExternalActivity.this)
                                ? R.string.dialog_disable_messageplus_title
                                : R.string.dialog_disable_messageplus_title_without_callplus
                ))
                .message(getString(
                        AppUtils.isCallPlusInstalled(SettingsExternalActivity.this)
                                ? R.string.dialog_disable_messageplus_body
                                : R.string.dialog_disable_messageplus_body_without_callplus
                ))
                .persistent(true)
                .addButton(getString(R.string.dialog_disable_other_client), 0, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        // The RCSE preference is cleared before the session is unregistered, and
                        // the dialog is dismissed before finish closes the activity.
                        PreferencesHelper.setRcseState(SettingsExternalActivity.this, false);
                        WmcApplication.enabled = true;
                        ControlManager.getInstance().unregisterSession();
                        DialogManager.dismissDialog(dialogFragment);
                        finish();
                    }
                })
                .addButton(getString(R.string.dialog_not_now), 2, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        DialogManager.dismissDialog(dialogFragment);
                        finish();
                    }
                })
                .build();
        DialogManager.createDialog(dialogConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving without a choice still dismisses the dialog and ends the activity, so nothing is
        // left open behind other screens.
        DialogManager.dismissDialog("Disable service");
        finish();
    }
}
