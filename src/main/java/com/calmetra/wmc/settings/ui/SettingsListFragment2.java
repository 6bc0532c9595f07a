/*
 * Builds the help and info settings entries when the fragment's activity is created, filling the
 * inherited settingItems with items whose StateChangedHandler runs on tap. The tour entries and
 * the extra-apps link are added only when a whitelisted SIM exists or the selected SIM's network
 * is allowed. The tooltip reset, FAQ, contact, terms and privacy entries are always added, in that
 * order. Link entries start an activity from an IntentUtils intent, while the tooltip entry
 * rewrites a set of stored preference values. Every handler returns true.
 */
package com.calmetra.wmc.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcCommonApplication;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chatheads.ChatHeadViewGroup;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.settings.MoreVodafoneAppsUrlSession;
import com.calmetra.wmc.settings.StateChangedHandler;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;

import java.util.ArrayList;

public class SettingsListFragment2 extends SettingsListFragment
{
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Replaces settingItems with a new list after the superclass call, so only the entries
		// built below are in it.
		settingItems = new ArrayList<>();
		final Context context = getContext();

		// True if any SIM is whitelisted; otherwise true only if the selected SIM's network is
		// allowed. The extra-apps entry below repeats this check.
		if (!SimUtils.getWhiteListedSims().isEmpty() || WmcCommonApplication.getWmcApplication().isNetworkAllowed(SimUtils.getSelectedSim()))
		{
			// Product tour
			settingItems.add(new SettingsItem(context.getString(R.string.setting_product_tour_title),
					context.getString(R.string.setting_product_tour_subtitle),
					new StateChangedHandler()
					{
						@Override
						public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object extra)
						{
							activity.startActivity(IntentUtils.openOobeWizard(activity, true));
							return true;
						}
					},
					context.getString(R.string.setting_product_tour_title)));

			// The second tour is offered only when AppUtils reports its app as installed.
			if (AppUtils.isCallPlusInstalled(context))
			{
				// Call plus tour
				settingItems.add(new SettingsItem(context.getString(R.string.setting_call_plus_tour_title),
						context.getString(R.string.setting_call_plus_tour_subtitle),
						new StateChangedHandler()
						{
							@Override
							public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object extra)
							{
								activity.startActivity(IntentUtils.openCallPlusWizard(activity, true));
								return true;
							}
						},
						context.getString(R.string.setting_call_plus_tour_title)));
			}
		}
		// Restore tooltip
		settingItems.add(new SettingsItem(context.getString(R.string.setting_tooltip_title),
				context.getString(R.string.setting_tooltip_subtitle),
				new StateChangedHandler()
				{
					@Override
					public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object extra)
					{
						// Tooltips
						PreferencesHelper.putBoolean(activity, "oobe_chatlist_tour", false);
						PreferencesHelper.putBoolean(activity, "oobe_composer_single_tour", false);
						PreferencesHelper.putBoolean(activity, "oobe_call_button_tour", false);
						PreferencesHelper.putBoolean(activity, "oobe_tech_switch_mode_tour", false);
						PreferencesHelper.putBoolean(activity, "oobe_composer_group_tour", false);
						PreferencesHelper.putBoolean(activity, "oobe_image_resize_tour", false);
						PreferencesHelper.putBoolean(activity, "oobe_chat_head_use_tour", false);
						PreferencesHelper.putBoolean(activity, "oobe_chat_head_delete_tour", false);
						PreferencesHelper.putBoolean(activity, "chat_pending_message_tooltip", false);
						PreferencesHelper.putBoolean(activity, "group_chat_participants_info_tooltip", false);
						PreferencesHelper.putBoolean(activity, "group_chat_participants_info_first_tooltip", false);
						PreferencesHelper.putBoolean(activity, "should_show_quick_share_tooltip", false);
						PreferencesHelper.putBoolean(activity, "should_show_quick_share_audio_tooltip", false);
						PreferencesHelper.putBoolean(activity, "should_show_sms_link_tooltip", false);
						PreferencesHelper.putBoolean(activity, "sms_link_pause_chat", false);
						// Group alias tour
						PreferencesHelper.putBoolean(activity, "oobe_group_chat_alias", false);
						PreferencesHelper.putLong(activity, "oobe_group_chat_alias_last_timestamp", 0L);
						// Replace messaging tour
						PreferencesHelper.putBoolean(activity, "oobe_replace_messaging_tour", AppUtils.isSystemApp(activity));
						// Unlike the other flags written here, the replace-messaging flag above is
						// set to whether the app is a system app rather than to false, and its
						// counter restarts at 0.
						PreferencesHelper.putInt(activity, "oobe_replace_messaging_tour_counter", 0);
						// Show quick share snaps tour again
						PreferencesHelper.putBoolean(activity, "oobe_quick_share_snaps_tour", false);
						// Gallery composer
						PreferencesHelper.setGalleryComposerToastShown(getContext(), false);
						// A static setter, so this pending flag lives on ChatHeadViewGroup itself
						// rather than on this screen.
						ChatHeadViewGroup.setPendingDeleteTourDialog(false);

						// The toast is skipped when there is no application context; the
						// preference writes above have already happened either way.
						if (activity.getApplicationContext() != null)
							Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.setting_tooltip_toast), Toast.LENGTH_SHORT).show();

						// Mark all plugin badges as new
						PluginsInfoManager.getInstance().markAllBadgesAsNew();

						// For plain rows the adapter ignores this result; only toggle rows use it
						// to undo a change.
						return true;
					}
				},
				context.getString(R.string.setting_tooltip_title)));

		// FAQs
		settingItems.add(new SettingsItem(context.getString(R.string.setting_faqs_title),
				context.getString(R.string.setting_faqs_hint),
				new StateChangedHandler()
				{
					@Override
					public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object extra)
					{
						// The FAQ, contact, terms and privacy entries each fetch their URL from
						// AppUtils at tap time, not when the list is built.
						activity.startActivity(IntentUtils.openUrl(AppUtils.getFaqUrl()));
						return true;
					}
				}));

		// Contact us
		settingItems.add(new SettingsItem(context.getString(R.string.setting_contact_us),
				new StateChangedHandler()
				{
					@Override
					public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object extra)
					{
						activity.startActivity(IntentUtils.openUrl(AppUtils.getContactUsUrl()));
						return true;
					}
				}));

		// Terms and conditions
		settingItems.add(new SettingsItem(context.getString(R.string.setting_terms_conditions),
				new StateChangedHandler()
				{
					@Override
					public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object extra)
					{
						activity.startActivity(IntentUtils.openUrl(AppUtils.getTermsUrl()));
						return true;
					}
				}));

		// Privacy policy
		settingItems.add(new SettingsItem(context.getString(R.string.setting_privacy_policy),
				new StateChangedHandler()
				{
					@Override
					public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object extra)
					{
						activity.startActivity(IntentUtils.openUrl(AppUtils.getPrivacyUrl()));
						return true;
					}
				}));

		// More Vodafone apps
		MoreVodafoneAppsUrlSession session = MoreVodafoneAppsUrlSession.convertToSession(
				PreferencesHelper.getCurrentMoreVodafoneAppsUrlSession(WmcApplication.getContext()));
		// Needs a stored session with a non-empty URL as well as the same SIM check used for the
		// tours.
		if (session != null && !TextUtils.isEmpty(session.getUrl()) && (!SimUtils.getWhiteListedSims().isEmpty() || WmcCommonApplication.getWmcApplication().isNetworkAllowed(SimUtils.getSelectedSim())))
		{
			settingItems.add(new SettingsItem(context.getString(R.string.setting_more_vodafone_apps), null,
					-1,
					-1,
					new StateChangedHandler()
					{
						@Override
						public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object extra)
						{
							// The session is read again on tap, so the link follows the stored
							// preference at that moment. If the session is gone or its URL is
							// empty, nothing opens, but true is still returned.
							MoreVodafoneAppsUrlSession session = MoreVodafoneAppsUrlSession.convertToSession(
									PreferencesHelper.getCurrentMoreVodafoneAppsUrlSession(activity));
							if (session != null && !TextUtils.isEmpty(session.getUrl()))
							{
								activity.startActivity(IntentUtils.openUrl(session.getUrl()));
							}
							return true;
						}
					}, ""));
		}
	}
}
