/*
 * Offers the battery-optimization exemption in two ways. onReceive posts a notification under the
 * same preconditions PowerConnectionReceiver uses, plus a loaded COMLib, but without the charging
 * check. The static showBatteryOptimizationsDialog overloads are called by that receiver and by
 * BatteryOptimizationsActivity, and build a dialog through DialogConfig and DialogManager. The
 * default overload supplies the battery strings, while the full one takes custom wording.
 */
package com.calmetra.wmc.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.notifications.NotificationHelper;

public class RequestDisableOptimizationsReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, android.content.Intent intent) {
        if(!COMLibImpl.isCOMLibSetupCompleted()){
            Logger.warn("RequestDisableOptimizationsReceiver", "COMLib setup not completed");
            return;
        }

        // Being the default SMS app is required; a null default package means there is no default
        // app and fails the check.
        boolean defaultSms = Telephony.Sms.getDefaultSmsPackage(context) != null && Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName());
        if ( !PreferencesHelper.hasPushNotificationSupport(context)
                && AppUtils.hasAndroidM()
                && PreferencesHelper.hasSplashScreenBeenShown(context)
                && PreferencesHelper.hasWizardBeenShown(context)
                && !AppUtils.isVersionUpgrade(context)
                && WmcApplication.isCOMLibLoaded() && defaultSms ) {
            NotificationHelper.showBatteryOptimizationNotification(context);
        }
    }

    public static void showBatteryOptimizationsDialog(final Context context){
        showBatteryOptimizationsDialog(context,
                context.getString(R.string.battery_optimisation_dialog_title),
                context.getString(R.string.battery_optimisation_dialog_message)
                        .replaceAll("\n", "<br>"),
                context.getString(R.string.battery_optimisation_dialog_activate_SMS_reception),
                context.getString(R.string.battery_optimisation_dialog_button_disable_sms_rec));
    }

    public static void showBatteryOptimizationsDialog(final Context context, String title, String message, String positiveButtonText, String negativeButtonText){
        // These run before the dialog is built, so the notification is gone and the flag cleared
        // even if the user later cancels or dismisses the dialog.
        NotificationHelper.cancelNotification(context, 1015);
        PreferencesHelper.setNonClickedNotification(context, false);
        // All four handlers dismiss the dialog and finish the hosting activity when the context is
        // a BatteryOptimizationsActivity. Only the positive button goes further and opens the
        // system exemption request.
        DialogConfig config = new DialogConfig.Builder(0, 2)
                .dialogId("default sms")
                .viewType(12)
                .titleIcon(R.drawable.vf_ic_dialog_alert)
                .title(title )
                .message(message)
                .addButton(positiveButtonText, 0, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {

                        // With an application context, as passed by PowerConnectionReceiver, the
                        // instanceof test fails and only the dialog is dismissed.
                        if (context instanceof BatteryOptimizationsActivity) {
                            ((BatteryOptimizationsActivity) context).finish();
                        }

                        DialogManager.dismissDialog(dialog);

                        String packageName = context.getPackageName();
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        // Checked again at click time because the exemption may have been granted
                        // while the dialog was open; an app that is already exempt gets no
                        // settings screen.
                        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            // The request screen for this package is started from the dialog's
                            // activity rather than the given context, which may be an application
                            // context.
                            dialog.getActivity().startActivity(intent);
                        }
                    }
                })
                .addButton(negativeButtonText, 2, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {

                        if (context instanceof BatteryOptimizationsActivity) {
                            ((BatteryOptimizationsActivity) context).finish();
                        }

                        DialogManager.dismissDialog(dialog);
                    }
                })
                .setCancelAction(new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {

                        if (context instanceof BatteryOptimizationsActivity) {
                            ((BatteryOptimizationsActivity) context).finish();
                        }

                        DialogManager.dismissDialog(dialog);
                    }
                })
                .setDismissAction(new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {

                        if (context instanceof BatteryOptimizationsActivity) {
                            ((BatteryOptimizationsActivity) context).finish();
                        }

                        DialogManager.dismissDialog(dialog);
                    }
                })
                .build();

        DialogManager.createDialog(config);
    }

}
