/*
 * Builds the SMS and MMS settings list. It has an input-mode row that opens a two-choice dialog, a
 * row that opens APN configuration, and checkbox rows for simple characters, MMS read-report
 * responses and requests, and recorded video quality. Each checkbox handler first copies the new
 * value into its row's state by title, then stores it in preferences. getChangeSmsInputModeDialog
 * builds the input-mode dialog with the current mode marked. Each choice's listener dismisses the
 * dialog and stores that mode.
 */
package com.calmetra.wmc.settings.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.widget.BaseAdapter;

import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.settings.SettingsMmsApnFragment;
import com.calmetra.wmc.settings.StateChangedHandler;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.ArrayList;

public class SmsSettingsFragment extends SettingsListFragment {

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        settingItems = new ArrayList<>();

        // Sms input mode
        Context context = getContext();
        settingItems.add(new SettingsItem(context.getString(R.string.setting_sms_inputmode_title),
                context.getString(R.string.setting_sms_inputmode_hint),
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object returnValue) {
                        // The dialog config is built on every tap, so the marked choice always
                        // reflects the mode stored at that moment.
                        DialogManager.createDialog(getChangeSmsInputModeDialog(activity));
                        return true;
                    }
                }));

        boolean isSimpleCharactersSmsEnabled = PreferencesHelper.isSimpleCharactersSmsEnabled(context);
        settingItems.add(new SettingsItem(context.getString(R.string.setting_simple_characters_sms_title),
                context.getString(R.string.setting_simple_characters_sms_hint),
                R.layout.checkbox,
                isSimpleCharactersSmsEnabled ? 1 : 0,
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object returnValue) {
                        // The title is read through the activity here and through the fragment's
                        // context at build time. Both resolve the same resource, so the lookup
                        // matches.
                        updateSetting(activity.getString(R.string.setting_simple_characters_sms_title),
                                (boolean) returnValue ? 1 : 0);

                        PreferencesHelper.setSimpleCharactersSmsEnabled(activity, (boolean) returnValue);
                        return true;
                    }
                }, context.getString(R.string.setting_simple_characters_sms_title)));

        settingItems.add(new SettingsItem(context.getString(R.string.setting_apn_configuration_title),
                context.getString(R.string.setting_apn_configuration_hint),
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object returnValue) {
                        replaceFragment(new SettingsMmsApnFragment(), R.string.setting_apn_configuration_title, true);
                        return true;
                    }
                }));

        boolean isMmsResponseReadReportActive = PreferencesHelper.isMmsResponseReadReportActive();
        settingItems.add(new SettingsItem(context.getString(R.string.setting_mms_read_report_res_title),
                context.getString(R.string.setting_mms_read_report_res_hint),
                R.layout.checkbox,
                isMmsResponseReadReportActive ? 1 : 0,
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object returnValue) {
                        updateSetting(activity.getString(R.string.setting_mms_read_report_res_title),
                                (boolean) returnValue ? 1 : 0);

                        // This value is written through putBoolean under a raw key rather than a
                        // dedicated setter.
                        PreferencesHelper.putBoolean(activity, "mms_read_report_res", (boolean) returnValue);
                        return true;
                    }
                }, context.getString(R.string.setting_mms_read_report_res_title)));

        boolean isMmsRequestReadReportActive = PreferencesHelper.isMmsRequestReadReportActive();
        settingItems.add(new SettingsItem(context.getString(R.string.setting_mms_read_report_req_title),
                context.getString(R.string.setting_mms_read_report_req_hint),
                R.layout.checkbox,
                isMmsRequestReadReportActive ? 1 : 0,
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object returnValue) {
                        updateSetting(activity.getString(R.string.setting_mms_read_report_req_title),
                                (boolean) returnValue ? 1 : 0);

                        // The request flag is stored the same way, under its own raw key.
                        PreferencesHelper.putBoolean(activity, "mms_read_report_req", (boolean) returnValue);
                        return true;
                    }
                }, context.getString(R.string.setting_mms_read_report_req_title)));

        boolean isRecordHdVideoActive = PreferencesHelper.isRecordHdVideoActive(context);
        settingItems.add(new SettingsItem(context.getString(R.string.setting_record_mms_quality_video_title),
                context.getString(R.string.setting_record_mms_quality_video_hint),
                R.layout.checkbox,
                isRecordHdVideoActive ? 0 : 1,
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object returnValue) {
                        updateSetting(activity.getString(R.string.setting_record_mms_quality_video_title),
                                (boolean) returnValue ? 1 : 0);

                        // Checking the box stores DEFAULT_HD_OFF and unchecking it stores
                        // DEFAULT_HD_ON. So after a check, isRecordHdVideoActive is expected to
                        // report false and the box reloads as 1.
                        PreferencesHelper.setRecordHdVideoActive(activity, (boolean) returnValue
                                ? PreferencesHelper.RecordHdVideoMode.DEFAULT_HD_OFF
                                : PreferencesHelper.RecordHdVideoMode.DEFAULT_HD_ON);
                        return true;
                    }
                }, context.getString(R.string.setting_record_mms_quality_video_title)));
    }

    /**
     * The flag is the mode stored when this choice is picked: false for the GSM item and true for
     * the automatic item.
     */
    private static SelectionListener createInputModeSelectionListener(final Context context, final boolean isAutominousMode) {
        return new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                PreferencesHelper.setSmsAutomaticInputMode(context, isAutominousMode);
            }
        };
    }

    /**
     * The activity is used only for its theme. Strings and preferences come from the application
     * context.
     */
    public static DialogConfig getChangeSmsInputModeDialog(FragmentActivity activity) {
        Context context = WmcApplication.getContext();

        DialogConfig.Builder builder = new DialogConfig.Builder(1, 2)
                .dialogId("Select input mode")
                .title(context.getString(R.string.dialog_sms_inputmode_title));

        Resources.Theme theme = activity.getTheme();
        TypedValue isGSMRadioButton = new TypedValue();
        TypedValue isAutoRadioButton = new TypedValue();
        // With no theme, both TypedValues keep a resourceId of 0, so neither item gets a resolved
        // icon.
        if (null != theme) {
            // The icon for the on attribute goes into isGSMRadioButton and the icon for the off
            // attribute into isAutoRadioButton, whatever the variable names suggest.
            theme.resolveAttribute(R.attr.radioButtonOn, isGSMRadioButton, true);
            theme.resolveAttribute(R.attr.radioButtonOff, isAutoRadioButton, true);
        }

        boolean isAutominousMode = PreferencesHelper.isSmsAutomaticInputMode(context);

        // The GSM item gets the on icon only when the stored mode is not automatic. For example,
        // with automatic mode stored it gets the off icon and the string "false".
        builder.addItem(context.getString(R.string.dialog_sms_inputmode_gsm),
                isAutominousMode ? isAutoRadioButton.resourceId : isGSMRadioButton.resourceId,
                createInputModeSelectionListener(context, false),
                isAutominousMode ? "false" : "true");
        // The automatic item takes the opposite icon and string, so exactly one of the two items
        // is shown as on with "true".
        builder.addItem(context.getString(R.string.dialog_sms_inputmode_auto),
                isAutominousMode ? isGSMRadioButton.resourceId : isAutoRadioButton.resourceId,
                createInputModeSelectionListener(context, true),
                isAutominousMode ? "true" : "false");

        return builder.build();
    }
}
