/*
 * Builds a three-row checkbox list for automatic file download over Wi-Fi, mobile data and
 * roaming, each row seeded from a stored preference and routed to an apply method when toggled.
 * Each apply method writes a group of PreferencesHelper flags, then posts a UI-thread task that
 * updates the row's state by its title and refreshes the fragment's adapter. The mobile and
 * roaming handlers call each other's apply method so that roaming can only be on while mobile data
 * is on. onResume adds a footer text once, only when AppUtils.isCallPlusInstalled returns true.
 */
package com.calmetra.wmc.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.settings.StateChangedHandler;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.UiThreadUtils;

import java.util.ArrayList;

public class FileTransferSettingsFragment extends SettingsListFragment {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list is rebuilt from scratch on each call, so rows are not appended twice when the
		// activity is recreated.
		settingItems = new ArrayList<>();
		final Context context = getContext();

		// Wi-Fi
		final String xtrtag = context.getString(R.string.file_transfer_wifi);
		final String xtrhint = context.getString(R.string.file_transfer_setting_hint);
		// Only the images flag decides the initial check, although the apply method writes images,
		// videos and audio together.
		final boolean chked = PreferencesHelper.getFtAutoAcceptWifiImagesCfg();
		// The title string is passed both as the row title and as the last argument, and
		// updateSetting later finds the row by that same title.
		settingItems.add(
				new SettingsItem(
						context.getString(R.string.file_transfer_wifi),
						xtrhint,
						R.layout.checkbox,
						chked?1:0,
						new StateChangedHandler() {
							@Override
							public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, Object data) {
								// data carries the new checkbox value as a Boolean; unboxing any
								// other type throws ClassCastException.
								final boolean update = (boolean) data;
								applyWifiAutoAccept(activity, update);
								return true;
							}
						}, xtrtag));

		//Mobile Data
		final String xtra1tag = context.getString(R.string.file_transfer_mobile_data);
		final String xtra1hint = context.getString(R.string.file_transfer_setting_hint);
		final boolean chked1 = PreferencesHelper.getFtAutoAcceptMobileImagesCfg();
		settingItems.add(
				new SettingsItem(
						context.getString(R.string.file_transfer_mobile_data),
						xtra1hint,
						R.layout.checkbox,
						chked1?1:0,
						new StateChangedHandler() {
							@Override
							public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, Object data) {
								final boolean update = (boolean) data;
								applyMobileAutoAccept(activity, update);
								// Turning mobile data off also turns roaming off, keeping the rule
								// that roaming auto-download implies mobile auto-download.
								if (!update) {
									applyRoamingAutoAccept(activity, false);
								}
								return true;
							}
						}, xtra1tag));

		// Roaming
		final String xtra2tag = context.getString(R.string.file_transfer_roaming);
		final boolean chked2 = PreferencesHelper.getAutoDownloadRoaming();
		settingItems.add(
				new SettingsItem(
						context.getString(R.string.file_transfer_roaming),
						context.getString(R.string.file_transfer_setting_hint),
						R.layout.checkbox,
						chked2?1:0,
						new StateChangedHandler() {
							@Override
							public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, Object data) {
								final boolean update = (boolean) data;
								applyRoamingAutoAccept(activity, update);
								// Enabling roaming forces mobile data on too; e.g. ticking roaming
								// while mobile is off writes the mobile flags as enabled and
								// checks that row as well.
								if (update) {
									applyMobileAutoAccept(activity,true);
								}
								return true;
							}
						}, xtra2tag));
	}

	@Override
	public void onResume() {
		View rootView = getView();
		if (rootView != null) {
			ListView listView = rootView.findViewById(R.id.lv_base_list);
			Context context = getContext();
			// The footer-count check keeps a new footer from stacking on every resume; the footer
			// is added with isSelectable false so it cannot be clicked as a row.
			if (context != null && listView.getFooterViewsCount() == 0 && AppUtils.isCallPlusInstalled(context)) {
				View view = LayoutInflater.from(context).inflate(R.layout.settings_service_options_footer, null);
				TextView mTextViewFooter = view.findViewById(R.id.tv_footer);
				mTextViewFooter.setText(getString(R.string.setting_automatically_download_footer));
				listView.addFooterView(view, null, false);
			}
		}
		super.onResume();
	}

	/**
	 * Set Wi-Fi file auto-download preferences.
     *
     * @param context Context used to get the setting title
	 * @param state state of the Wi-Fi checkbox
	 */
	private void applyWifiAutoAccept(final Context context, final boolean state) {
		// Enabling sets images and audio true and videos false; disabling clears all three, so
		// videos stay off in either case.
		if (state) {
			PreferencesHelper.setFtAutoAcceptWifiImagesCfg(true);
			PreferencesHelper.setFtAutoAcceptWifiVideosCfg(false);
			PreferencesHelper.setFtAutoAcceptWifiAudiosCfg(true);
		} else {
			PreferencesHelper.setFtAutoAcceptWifiImagesCfg(false);
			PreferencesHelper.setFtAutoAcceptWifiVideosCfg(false);
			PreferencesHelper.setFtAutoAcceptWifiAudiosCfg(false);
		}
		// Copied into a final int so the posted Runnable can capture it.
		final int mState = state ? 1 : 0;
		// The row update and notifyDataSetChanged are posted to the UI thread, where the list's
		// adapter must be refreshed.
		UiThreadUtils.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				updateSetting(context.getString(R.string.file_transfer_wifi), mState);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Set Mobile data file auto-download preferences.
     *
     * @param context Context used to get the setting title
	 * @param state state of the Mobile data checkbox
	 */
	private void applyMobileAutoAccept(final Context context, final boolean state) {
		if (state) {
			PreferencesHelper.setFtAutoAcceptMobileImagesCfg(true);
			PreferencesHelper.setFtAutoAcceptMobileVideosCfg(false);
			PreferencesHelper.setFtAutoAcceptMobileAudiosCfg(true);
			// setFtAutoAcceptCfg receives 1 when mobile auto-download is enabled and 2 when
			// disabled; the Wi-Fi and roaming apply methods leave it unchanged.
			PreferencesHelper.setFtAutoAcceptCfg(1);
		} else {
			PreferencesHelper.setFtAutoAcceptMobileImagesCfg(false);
			PreferencesHelper.setFtAutoAcceptMobileVideosCfg(false);
			PreferencesHelper.setFtAutoAcceptMobileAudiosCfg(false);
			PreferencesHelper.setFtAutoAcceptCfg(2);
		}
		final int mState = state ? 1 : 0;
		UiThreadUtils.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				updateSetting(context.getString(R.string.file_transfer_mobile_data), mState);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Set the Roaming file auto-download preferences.
     *
     * @param context Context used to get the setting title
	 * @param state state of the roaming checkbox
	 */
	private void applyRoamingAutoAccept(final Context context, final boolean state) {
		// The roaming group has a fourth "other" flag, which is written false in both branches.
		if (state) {
			PreferencesHelper.setFtAutoAcceptRoamingImagesCfg(true);
			PreferencesHelper.setFtAutoAcceptRoamingVideosCfg(false);
			PreferencesHelper.setFtAutoAcceptRoamingAudiosCfg(true);
			PreferencesHelper.setFtAutoAcceptRoamingOtherCfg(false);
		} else {
			PreferencesHelper.setFtAutoAcceptRoamingImagesCfg(false);
			PreferencesHelper.setFtAutoAcceptRoamingVideosCfg(false);
			PreferencesHelper.setFtAutoAcceptRoamingAudiosCfg(false);
			PreferencesHelper.setFtAutoAcceptRoamingOtherCfg(false);
		}
		final int mState = state ? 1 : 0;
		UiThreadUtils.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				updateSetting(context.getString(R.string.file_transfer_roaming), mState);
				adapter.notifyDataSetChanged();
			}
		});
	}

}
