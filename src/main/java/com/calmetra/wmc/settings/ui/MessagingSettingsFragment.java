/*
 * Builds the messaging settings list: an optional SMS download-link checkbox, checkboxes for
 * long-SMS conversion, SMS and MMS delivery reports, roaming and normal MMS auto-retrieve, and an
 * Advanced row that opens SmsSettingsFragment. Each checkbox handler updates its row's state by
 * title and persists the value through PreferencesHelper. The two MMS auto-retrieve settings are
 * stored as timestamps with -1 meaning off, and their handlers keep roaming retrieval dependent on
 * normal retrieval.
 */
package com.calmetra.wmc.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.widget.BaseAdapter;

import com.calmetra.wmc.R;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.settings.StateChangedHandler;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.ArrayList;

public class MessagingSettingsFragment extends SettingsListFragment {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Recreated on each activity creation so items are not appended twice.
		settingItems = new ArrayList<>();
		final Context context = getContext();

		// add first SMS with download link
		if (ConfigurationCache2.getInstance().isSmsWithDownloadLinkAllowed()) {
			final boolean checked = PreferencesHelper.getSmsWithDownloadLinkPreference();
			settingItems.add(
					new SettingsItem(
							context.getString(R.string.setting_sharing_sms_link_title),
							context.getString(R.string.setting_sharing_sms_link_hint),
							R.layout.checkbox,
							checked?1:0,
							new StateChangedHandler() {
								@Override
								public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, Object data) {
									final boolean update = (boolean) data;
									updateSetting(activity.getString(R.string.setting_sharing_sms_link_title), update?1:0);
									PreferencesHelper.setSmsWithDownloadLinkPreference(activity, update);
									// After the choice is stored, both a capabilities update and
									// the updated configuration are sent through WebAccessManager.
									WebAccessManager.getInstance().sendCapabilitiesUpdate();
									WebAccessManager.getInstance().sendUpdatedConfig();
									return true;
								}
							},
							context.getString(R.string.setting_sharing_sms_link_title)));
		}


		// add convert long SMS to MMS
		final boolean check1 = PreferencesHelper.getConvertLongSmsToMms();
		// This row is built without a hint string, unlike the other checkbox rows.
		settingItems.add(
				new SettingsItem(
						context.getString(R.string.setting_convert_sms_to_mms_title),
						R.layout.checkbox,
						check1?1:0,
						new StateChangedHandler() {
							@Override
							public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, Object data) {
								final boolean update = (boolean) data;
								updateSetting(activity.getString(R.string.setting_convert_sms_to_mms_title), update?1:0);
								PreferencesHelper.setConvertLongSmsToMms(activity, update);
								return true;
							}
						},
						context.getString(R.string.setting_convert_sms_to_mms_title)));

		// add SMS delivery reports
		final boolean check2 = PreferencesHelper.isSmsDeliveryReportActive();
		settingItems.add(
				new SettingsItem(
						context.getString(R.string.setting_sms_delivery_report_req_title),
						context.getString(R.string.setting_sms_delivery_report_req_hint),
						R.layout.checkbox,
						check2?1:0,
						new StateChangedHandler() {
							@Override
							public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, Object data) {
								final boolean update = (boolean) data;
								updateSetting(activity.getString(R.string.setting_sms_delivery_report_req_title), update?1:0);
								PreferencesHelper.setSmsDeliveryReportActive(update);
								return true;
							}
						},
						context.getString(R.string.setting_sms_delivery_report_req_title)));

		// add MMS delivery reports
		final boolean check3 = PreferencesHelper.isMmsRequestDeliveryReportActive();
		settingItems.add(
				new SettingsItem(
						context.getString(R.string.setting_mms_delivery_report_req_title),
						context.getString(R.string.setting_mms_delivery_report_req_hint),
						R.layout.checkbox,
						check3?1:0,
						new StateChangedHandler() {
							@Override
							public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, Object data) {
								final boolean update = (boolean) data;
								updateSetting(activity.getString(R.string.setting_mms_delivery_report_req_title), update?1:0);
								// The MMS delivery flag is written under a literal key through
								// putBoolean rather than a dedicated setter;
								// isMmsRequestDeliveryReportActive supplies the initial value
								// shown above.
								PreferencesHelper.putBoolean(activity, "mms_delivery_report_req", update);
								return true;
							}
						},
						context.getString(R.string.setting_mms_delivery_report_req_title)));

		// add roaming MMS auto retrieve
		final String xortag = context.getString(R.string.setting_roaming_mms_auto_retrieve_title);
		// Any stored value other than -1 counts as enabled; the value itself is the time the
		// setting was switched on.
		final boolean check5 = PreferencesHelper.getMmsRoamingAutoAcceptCfgTimeMillis() != -1;
		settingItems.add(
				new SettingsItem(
						context.getString(R.string.setting_roaming_mms_auto_retrieve_title),
						context.getString(R.string.setting_roaming_mms_auto_retrieve_hint),
						R.layout.checkbox,
						check5?1:0,
						new StateChangedHandler() {
							@Override
							public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, Object data) {
								final boolean update = (boolean) data;
								setRoamingMmsAutoRetrieve(activity, update);
								// Turning roaming retrieval on also turns normal retrieval on, and
								// the adapter is refreshed because a second row changed.
								if (update) {
									//if roaming auto retrieve MMS is enable, so the default auto retrieve MMS should be enable
									setMmsAutoRetrieve(context, true);
									// The fragment's own adapter is named explicitly because the
									// handler's adapter parameter shadows it.
									MessagingSettingsFragment.this.adapter.notifyDataSetChanged();
								}
								return true;
							}
						}, xortag));

		// add MMS auto retrieve
		final boolean check4 = PreferencesHelper.getMmsAutoAcceptCfgTimeMillis() != -1;
		settingItems.add(
				new SettingsItem(
						context.getString(R.string.setting_mms_auto_retrieve_title),
						context.getString(R.string.setting_mms_auto_retrieve_hint),
						R.layout.checkbox,
						check4?1:0,
						new StateChangedHandler() {
							@Override
							public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, Object data) {
								final boolean update = (boolean) data;
								setMmsAutoRetrieve(activity, update);
								// Turning normal retrieval off also turns roaming retrieval off;
								// e.g. unchecking it while roaming is on writes -1 to both
								// timestamps and unchecks both rows.
								if (!update) {
									//if auto retrieve MMS is disable, so the roaming auto retrieve MMS should be disable
									setRoamingMmsAutoRetrieve(activity, false);
									MessagingSettingsFragment.this.adapter.notifyDataSetChanged();
								}
								return true;
							}
						},
						context.getString(R.string.setting_mms_auto_retrieve_title)));

		// add Advanced
		settingItems.add(
				new SettingsItem(
						context.getString(R.string.setting_header_advanced),
						new StateChangedHandler() {
							@Override
							public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, Object data) {
								// The Advanced row has no checkbox; tapping it replaces this
								// fragment with SmsSettingsFragment under the Advanced header
								// title.
								replaceFragment(new SmsSettingsFragment(), R.string.setting_header_advanced, true);
								return true;
							}
						}));
	}

	/**
	 * Set MMS auto retrieve preferences.
	 *
	 * @param context to get string update
	 * @param state state/value to update
	 */
	private void setMmsAutoRetrieve(final Context context, final boolean state) {
		// Row state is updated before the timestamp is written; enabling stores
		// System.currentTimeMillis() and disabling stores -1, matching the != -1 test that seeds
		// the checkbox.
		updateSetting(context.getString(R.string.setting_mms_auto_retrieve_title), state?1:0);
		PreferencesHelper.setMmsAutoAcceptCfgTimeMillis(state ? System.currentTimeMillis() : -1);
	}

	/**
	 * Set roaming MMS auto retrieve preferences.
	 *
	 * @param context to get string update
	 * @param state state/value to update
	 */
	private void setRoamingMmsAutoRetrieve(final Context context, final boolean state) {
		// Same scheme as normal retrieval: the current time when enabled, -1 when disabled.
		updateSetting(context.getString(R.string.setting_roaming_mms_auto_retrieve_title), state?1:0);
		PreferencesHelper.setMmsRoamingAutoAcceptCfgTimeMillis(state ? System.currentTimeMillis() : -1);
	}
}
