/*
 * Builds the advanced settings page as a list of NewSetting rows. Each row holds a title, a hint,
 * an optional checkbox layout with an initial state read from Preferences, and an ISettingAction
 * run when the row is used. Checkbox actions first set the matching row's state in the shared
 * mSettings list through the inherited updateSetting, then write the new value to Preferences, and
 * neither step notifies the adapter. Plain rows either open the SMS input mode dialog built by the
 * static getChangeSmsInputModeDialog or ask the parent activity to swap in another fragment. The
 * dialog's item actions dismiss it and then store the chosen mode.
 */
package com.calmetra.wmc.settings.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.widget.BaseAdapter;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.settings.ISettingAction;
import com.calmetra.wmc.settings.SettingsMmsApnFragment;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;

/**
 * New Settings Advanced fragment.
 */
public class NewSettingsAdvancedFragment extends NewSettingsBaseFragment {

    /**
     * With this constructor mSettings and mActivity stay null, so the inherited onResume hands the
     * adapter a null list and none of the rows below exist.
     */
    public NewSettingsAdvancedFragment() {

    }

    /**
     * Constructor
     *
     * @param activity New Settings Activity
     */
    public NewSettingsAdvancedFragment(final NewSettingsActivity activity) {
        super(activity);
        // Rows without a checkbox pass -1 for both layout and state, while toggles pass
        // R.layout.checkbox with state 1 for on and 0 for off.
        mSettings = new ArrayList<NewSetting>();
        // SMS Input Mode
        mSettings.add(new NewSetting(activity.getString(R.string.setting_sms_inputmode_title),
                activity.getString(R.string.setting_sms_inputmode_hint),
                -1,
                -1,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
                        // The dialog is rebuilt on every tap, so its radio icons reflect the mode
                        // stored at that moment, and the row itself keeps no state.
                        DialogManager.createDialog(getChangeSmsInputModeDialog(activity));
                        return true;
                    }
                }, ""));
        // Lowercase Greek
        boolean isEnabled = Preferences.isLowercaseGreekInSms(activity);
        mSettings.add(new NewSetting(activity.getString(R.string.setting_lowercase_greek_sms_title),
                activity.getString(R.string.setting_lowercase_greek_sms_hint),
                R.layout.checkbox,
                isEnabled ? 1 : 0,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
                        // updateSetting matches rows by exact title text and changes every row
                        // with that title, only in memory. Doing it before the preference write
                        // keeps the cached row state in line with the stored flag, so a later
                        // redraw from mSettings shows the new value.
                        updateSetting(activity.getString(R.string.setting_lowercase_greek_sms_title), (Boolean) newState ? 1 : 0);
                        Preferences.setLowercaseGreekInSms(activity, (Boolean) newState);
                        return true;
                    }
                }, activity.getString(R.string.setting_lowercase_greek_sms_title)));
        // APN
        mSettings.add(new NewSetting(activity.getString(R.string.setting_apn_configuration_title),
                activity.getString(R.string.setting_apn_configuration_hint),
                -1,
                -1,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
                        // This uses mActivity from the base constructor, not the callback's
                        // activity argument, so the row only works on an instance built through
                        // the activity constructor.
                        mActivity.replaceFragment(new SettingsMmsApnFragment(),
                                R.string.setting_apn_configuration_title, true);
                        return true;
                    }
                }, ""));
        // Auto reply MMS read report
        isEnabled = Preferences.isMmsResponseReadReportActive();
        // Both read report flags are read without a context but written by key through
        // Preferences.putBoolean, under "mms_read_report_res" here and "mms_read_report_req"
        // below.
        mSettings.add(new NewSetting(activity.getString(R.string.setting_mms_read_report_res_title),
                activity.getString(R.string.setting_mms_read_report_res_hint),
                R.layout.checkbox,
                isEnabled ? 1 : 0,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
                        updateSetting(activity.getString(R.string.setting_mms_read_report_res_title), (Boolean) newState ? 1 : 0);
                        Preferences.putBoolean(activity, "mms_read_report_res", (Boolean) newState);
                        return true;
                    }
                }, activity.getString(R.string.setting_mms_read_report_res_title)));
        // Request MMS read report
        isEnabled = Preferences.isMmsRequestReadReportActive();
        mSettings.add(new NewSetting(activity.getString(R.string.setting_mms_read_report_req_title),
                activity.getString(R.string.setting_mms_read_report_req_hint),
                R.layout.checkbox,
                isEnabled ? 1 : 0,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
                        updateSetting(activity.getString(R.string.setting_mms_read_report_req_title), (Boolean) newState ? 1 : 0);
                        Preferences.putBoolean(activity, "mms_read_report_req", (Boolean) newState);
                        return true;
                    }
                }, activity.getString(R.string.setting_mms_read_report_req_title)));
        // Video Recording Quality
        isEnabled = Preferences.isRecordHdVideoActive(activity);
        // This checkbox is inverted against isRecordHdVideoActive. It starts at 1 when that
        // returns false, checking it stores DEFAULT_HD_OFF, and unchecking it stores
        // DEFAULT_HD_ON. Example: HD active gives state 0; the user checks it, newState is true,
        // the row becomes 1 and DEFAULT_HD_OFF is stored.
        mSettings.add(new NewSetting(activity.getString(R.string.setting_record_mms_quality_video_title),
                activity.getString(R.string.setting_record_mms_quality_video_hint),
                R.layout.checkbox,
                isEnabled ? 0 : 1,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
                        updateSetting(activity.getString(R.string.setting_record_mms_quality_video_title), (Boolean) newState ? 1 : 0);
                        Preferences.setRecordHdVideoActive(activity, (Boolean) newState ? Preferences.RecordHdVideo.DEFAULT_HD_OFF : Preferences.RecordHdVideo.DEFAULT_HD_ON);
                        return true;
                    }
                }, activity.getString(R.string.setting_record_mms_quality_video_title)));
        // Custom Video Recorder
        isEnabled = Preferences.shouldUseCustomVideoRecorder(activity);
        mSettings.add(new NewSetting(activity.getString(R.string.setting_custom_video_recorder_title),
                activity.getString(R.string.setting_custom_video_recorder_hint),
                R.layout.checkbox,
                isEnabled ? 1 : 0,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
                        updateSetting(activity.getString(R.string.setting_custom_video_recorder_title), (Boolean) newState ? 1 : 0);
                        Preferences.setUseCustomVideoRecorder(activity, (Boolean) newState);
                        return true;
                    }
                }, activity.getString(R.string.setting_custom_video_recorder_title)));
    }

    /**
     * Return the setting dialog to change the SMS input mode.
     *
     * @param activity Activity
     * @return DialogParams
     */
    public static DialogParams getChangeSmsInputModeDialog(FragmentActivity activity) {
        // Strings and the stored mode come from the application context, and the activity is used
        // only for its theme. The item actions therefore capture the application context rather
        // than the activity.
        final Context context = WmcApplication.getContext();
        DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Select input mode")
                .title(context.getString(R.string.dialog_sms_inputmode_title));

        // Get on/off radio button theme
        Resources.Theme theme = activity.getTheme();
        // If the theme is null, both TypedValues keep their default resourceId, so neither item
        // gets a resolved radio icon.
        TypedValue checkboxOn = new TypedValue();
        TypedValue checkboxOff = new TypedValue();
        if (theme != null) {
            theme.resolveAttribute(R.attr.radioButtonOn, checkboxOn, true);
            theme.resolveAttribute(R.attr.radioButtonOff, checkboxOff, true);
        }

        // True means automatic mode is stored. It decides which item gets the "on" radio icon and
        // "true" as its last argument.
        boolean isChecked = Preferences.isSmsAutomaticInputMode(context);

        // Example: with automatic stored, this GSM item gets radioButtonOff and "false", and the
        // automatic item below gets radioButtonOn and "true".
        builder.addItem(context.getString(R.string.dialog_sms_inputmode_gsm), (isChecked ? checkboxOff.resourceId : checkboxOn.resourceId),
                getSetListModeAction(context, false), isChecked ? "false" : "true");
        builder.addItem(context.getString(R.string.dialog_sms_inputmode_auto), (isChecked ? checkboxOn.resourceId : checkboxOff.resourceId),
                getSetListModeAction(context, true), isChecked ? "true" : "false");
        return builder.build();
    }

    /**
     * Action that defines the SMS Input mode.
     *
     * @param context     Application context
     * @param isAutomatic Whether the automatic input mode is selected
     * @return ICustomDialogAction
     */
    private static ICustomDialogAction getSetListModeAction(final Context context, final boolean isAutomatic) {
        // Each call makes a new action bound to one fixed mode, false for the GSM item and true
        // for the automatic one. On selection it dismisses the dialog first and then stores that
        // mode.
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                Preferences.setSmsAutomaticInputMode(context, isAutomatic);
            }
        };
    }
}
