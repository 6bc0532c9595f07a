/*
 * Builds the SMS/MMS settings rows. An optional SMS-with-download-link checkbox appears only when
 * ConfigurationCache allows it, followed by checkboxes for converting long SMS to MMS, SMS and MMS
 * delivery reports, and roaming and normal MMS auto retrieve, and finally a row that opens the
 * advanced screen. Each checkbox's state is read once from Preferences here and encoded as 1 or 0.
 * Each action first passes the row title and the new 1/0 state to updateSetting, then persists the
 * value. These actions call updateSetting directly, without runOnUiThread or notifyDataSetChanged.
 */
package com.calmetra.wmc.settings.ui;

import android.support.v4.app.FragmentActivity;
import android.widget.BaseAdapter;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.settings.ISettingAction;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;

/**
 * This is the SMS/MMS settings screen
 *
 */
public class NewSettingsSmsMmsFragment extends NewSettingsBaseFragment {

    /**
     * Empty constructor.
     */
    public NewSettingsSmsMmsFragment() {
    }

    /**
     * Constructor with activity.
     *
     * @param activity Activity instance
     */
    public NewSettingsSmsMmsFragment(final NewSettingsActivity activity) {
        super(activity);

        // The list order is the row order. Because the link row is added only when configuration
        // allows it, the positions of all later rows depend on that check.
        mSettings = new ArrayList<>();

        // Send file link by SMS
        if (ConfigurationCache.INSTANCE.isSmsWithDownloadLinkAllowed()) {
            // The initial state is read with the inherited mActivity, before any action can run.
            boolean smsLink = Preferences.getSmsWithDownloadLinkPreference(mActivity);
            mSettings.add(new NewSetting(activity.getString(R.string.setting_sharing_sms_link_title),
                    activity.getString(R.string.setting_sharing_sms_link_hint), R.layout.checkbox,
                    smsLink ? 1 : 0, new ISettingAction() {
                @Override
                public boolean onStateChanged(FragmentActivity activity,
                                              BaseAdapter adapter,
                                              final Object value) {
                    // The title is fetched again from the callback's activity, so it must resolve
                    // to the same text used as this row's title when it was created.
                    updateSetting(
                            activity.getString(R.string.setting_sharing_sms_link_title),
                            (Boolean) value ? 1 : 0);
                    // The value is unboxed as a Boolean both here and in the updateSetting call
                    // above, so a null value throws before anything is stored.
                    Preferences.setSmsWithDownloadLinkPreference(activity, (Boolean) value);

                    return true;
                }
            }, activity.getString(R.string.setting_sharing_sms_link_title)));
        }

        // Convert SMS to MMS
        boolean smsToMms = Preferences.getConvertLongSmsToMms();
        // The null hint means this row shows no hint text.
        mSettings.add(new NewSetting(activity.getString(R.string.setting_convert_sms_to_mms_title),
                null, R.layout.checkbox, smsToMms ? 1 : 0, new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter,
                                          Object value) {
                updateSetting(activity.getString(R.string.setting_convert_sms_to_mms_title),
                        (Boolean) value ? 1 : 0);
                Preferences.setConvertLongSmsToMms(activity, (Boolean) value);

                return true;
            }
        }, activity.getString(R.string.setting_convert_sms_to_mms_title)));

        // SMS Delivery report
        boolean smsDeliveryReportReq = Preferences.isSmsDeliveryReportActive();
        mSettings.add(new NewSetting(activity.getString(R.string.setting_sms_delivery_report_req_title),
                activity.getString(R.string.setting_sms_delivery_report_req_hint), R.layout.checkbox,
                smsDeliveryReportReq ? 1 : 0, new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity,
                                          BaseAdapter adapter,
                                          final Object value) {
                updateSetting(
                        activity.getString(R.string.setting_sms_delivery_report_req_title),
                        (Boolean) value ? 1 : 0);
                // Stored directly under "sms_delivery_report_req", while the initial state above
                // comes from isSmsDeliveryReportActive.
                Preferences.putBoolean(activity, "sms_delivery_report_req", (Boolean) value);

                return true;
            }
        }, activity.getString(R.string.setting_sms_delivery_report_req_title)));

        // MMS Delivery report
        boolean mmsDeliveryReportReq = Preferences.isMmsRequestDeliveryReportActive();
        mSettings.add(new NewSetting(activity.getString(R.string.setting_mms_delivery_report_req_title),
                activity.getString(R.string.setting_mms_delivery_report_req_hint), R.layout.checkbox,
                mmsDeliveryReportReq ? 1 : 0, new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity,
                                          BaseAdapter adapter,
                                          final Object value) {
                updateSetting(
                        activity.getString(R.string.setting_mms_delivery_report_req_title),
                        (Boolean) value ? 1 : 0);
                Preferences.putBoolean(activity, "mms_delivery_report_req", (Boolean) value);

                return true;
            }
        }, activity.getString(R.string.setting_mms_delivery_report_req_title)));

        // Roaming MMS auto retrieve
        final String roamingMmsTitle = activity.getString(R.string.setting_roaming_mms_auto_retrieve_title);
        // Any stored time other than -1 counts as on. For example, a stored 0 or any past
        // timestamp shows the row as checked.
        boolean roamingMmsAutoRetrieveOn = (Preferences.getMmsRoamingAutoAcceptCfgTimeMillis() !=
                -1L) ? true : false;
        mSettings.add(new NewSetting(roamingMmsTitle,
                activity.getString(R.string.setting_roaming_mms_auto_retrieve_hint),
                R.layout.checkbox, roamingMmsAutoRetrieveOn ? 1 : 0, new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter,
                                          final Object value) {
                boolean enabled = (Boolean) value;
                updateSetting(roamingMmsTitle, enabled ? 1 : 0);
                // Enabling records the current time in milliseconds, and disabling stores -1, the
                // value the check above treats as off.
                Preferences.putLong(activity, "mms_roaming_auto_accept_millis",
                        enabled ? System.currentTimeMillis() : -1L);
                return true;
            }
        }, roamingMmsTitle));

        // MMS auto retrieve
        boolean mmsAutoRetrieveOn = (Preferences.getMmsAutoAcceptCfgTimeMillis() !=
                -1L) ? true : false;
        // Uses the same encoding as roaming: on unless getMmsAutoAcceptCfgTimeMillis returns -1.
        mSettings.add(new NewSetting(activity.getString(R.string.setting_mms_auto_retrieve_title),
                activity.getString(R.string.setting_mms_auto_retrieve_hint),
                R.layout.checkbox, mmsAutoRetrieveOn ? 1 : 0, new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter,
                                          final Object value) {
                boolean enabled = (Boolean) value;
                updateSetting(activity.getString(R.string.setting_mms_auto_retrieve_title),
                        enabled ? 1 : 0);
                // Each re-enable overwrites the stored time with the new current time, and
                // disabling resets it to -1.
                Preferences.putLong(activity, "mms_auto_accept_millis", enabled ?
                        System.currentTimeMillis() : -1L);
                return true;
            }
        }, activity.getString(R.string.setting_mms_auto_retrieve_title)));

        // Advanced screen
        mSettings.add(new NewSetting(activity.getString(R.string.setting_header_advanced),
                activity.getString(R.string.setting_advanced_hint), -1, -1, new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity,
                                          BaseAdapter adapter,
                                          final Object value) {
                // The toggle value is ignored. Every activation builds a new
                // NewSettingsAdvancedFragment for the same activity and hands it to
                // replaceFragment with the advanced header title.
                NewSettingsSmsMmsFragment.this.mActivity.replaceFragment(
                        new NewSettingsAdvancedFragment(NewSettingsSmsMmsFragment.this.mActivity),
                        R.string.setting_header_advanced, true);

                // Reports true once the replacement has been requested.
                return true;
            }
        }, ""));
    }
}
