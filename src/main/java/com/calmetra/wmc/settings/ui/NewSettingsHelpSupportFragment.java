/*
 * Builds the help-and-support settings list as an ordered series of NewSetting rows, each paired
 * with an anonymous ISettingAction whose onStateChanged does the work. The rows are product tour,
 * tooltip reset, an optional beta-program entry, FAQs, contact us and terms, so the list holds
 * five or six rows. Every action either starts an activity or rewrites stored preferences, and
 * every action returns true. The rows are added to mSettings during construction, so only the
 * constructor that takes a NewSettingsActivity fills it here.
 */
package com.calmetra.wmc.settings.ui;

import android.support.v4.app.FragmentActivity;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.betarecruitment.BetaRecruitmentManager;
import com.calmetra.wmc.chatheads.ChatHeadViewGroup;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.settings.ISettingAction;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;

public class NewSettingsHelpSupportFragment extends NewSettingsBaseFragment {

    /**
     * Adds no rows; mSettings is left however the base class sets it.
     */
    public NewSettingsHelpSupportFragment() {
        super();
    }

    public NewSettingsHelpSupportFragment(NewSettingsActivity activity) {
        super(activity);

        // Settings
        mSettings = new ArrayList<>();
        // The title string is passed again as the final argument; later rows pass an empty string
        // there instead.
        mSettings.add(new NewSetting(activity.getString(R.string.setting_product_tour_title),
                activity.getString(R.string.setting_product_tour_subtitle), -1, -1, new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object obj) {
                // Returning true reports the action as handled; none of the actions in this list
                // return false.
                activity.startActivity(IntentCreator.openOobeWizard(activity, true));
                return true;
            }
        }, activity.getString(R.string.setting_product_tour_title)));
        mSettings.add(new NewSetting(activity.getString(R.string.setting_tooltip_title),
                activity.getString(R.string.setting_tooltip_subtitle), -1, -1, new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object obj) {
                // Writes false to each tour and tooltip key below. The group-alias timestamp and
                // the replace-messaging counter are zeroed alongside, so their related state
                // restarts as well.
                Preferences.putBoolean(activity, "oobe_chatlist_tour", false);
                Preferences.putBoolean(activity, "oobe_composer_single_tour", false);
                Preferences.putBoolean(activity, "oobe_share_button_tour", false);
                Preferences.putBoolean(activity, "oobe_call_button_tour", false);
                Preferences.putBoolean(activity, "oobe_sms_mode_tour", false);
                Preferences.putBoolean(activity, "oobe_composer_group_tour", false);
                Preferences.putBoolean(activity, "oobe_image_resize_tour", false);
                Preferences.putBoolean(activity, "oobe_chat_head_use_tour", false);
                Preferences.putBoolean(activity, "oobe_chat_head_delete_tour", false);
                Preferences.putBoolean(activity, "chat_pending_message_tooltip", false);
                Preferences.putBoolean(activity, "group_chat_participants_info_tooltip", false);
                Preferences.putBoolean(activity, "group_chat_participants_info_first_tooltip", false);
                Preferences.putBoolean(activity, "should_show_quick_share_tooltip", false);
                Preferences.putBoolean(activity, "should_show_quick_share_audio_tooltip", false);
                Preferences.putBoolean(activity, "should_show_sms_link_tooltip", false);
                Preferences.putBoolean(activity, "sms_link_pause_chat", false);
                Preferences.putBoolean(activity, "oobe_group_chat_alias", false);
                Preferences.putLong(activity, "oobe_group_chat_alias_last_timestamp", 0L);
                // Unlike the other flags, this one is set to the result of Utils.isSystemApp
                // rather than a fixed false.
                Preferences.putBoolean(activity, "oobe_replace_messaging_tour", Utils.isSystemApp(activity));
                Preferences.putInt(activity, "oobe_replace_messaging_tour_counter", 0);
                // This pending flag is static state on ChatHeadViewGroup, not a preference, so it
                // has to be cleared separately.
                ChatHeadViewGroup.setPendingDeleteTourDialog(false);
                // The confirmation toast is shown only when an application context is available;
                // the reset itself has already happened by this point.
                if (activity.getApplicationContext() != null) {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.setting_tooltip_toast),
                            Toast.LENGTH_SHORT).show();
                }
                // Also re-marks plugin badges as new, as part of the same reset.
                PluginsInfoManager.getInstance().markAllBadgesAsNew();
                return true;
            }
        }, activity.getString(R.string.setting_tooltip_title)));

        // The beta row is added only when recruitment is enabled and the stored join time is -1L.
        // For example, with recruitment enabled and a join time of -1L the list gets six rows; any
        // other join time leaves five.
        if (BetaRecruitmentManager.getInstance().isBetaRecruitmentEnabled()
                && Preferences.getBetaRecruitmentJoinTime(activity) == -1L) {
            mSettings.add(new NewSetting(activity.getString(R.string.settings_join_beta_program_title), "", -1, -1, new ISettingAction() {
                @Override
                public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object obj) {
                    // The trigger is recorded before either dialog opens, so both paths carry the
                    // "settings-menu" source.
                    BetaRecruitmentManager.getInstance().setTrigger("settings-menu");

                    // A user who has not yet joined gets the invite dialog; otherwise the
                    // confirmation dialog opens. Both are started with false.
                    if (!Preferences.isBetaRecruitmentAlreadyJoined(activity)) {
                        activity.startActivity(IntentCreator.openChatListBetaInviteNotificationDialog(activity.getApplicationContext(), false));
                    } else {
                        activity.startActivity(IntentCreator.openChatListBetaConfirmationNotificationDialog(activity.getApplicationContext(), false));
                    }
                    return true;
                }
            }, ""));
        }
        mSettings.add(new NewSetting(activity.getString(R.string.setting_faqs_title),
                activity.getString(R.string.setting_faqs_hint), -1, -1, new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object obj) {
                // The module default state for "setting_faqs" under "More" picks the target. A
                // value of 0 opens the in-app FAQ screen, and any other value opens the URL from
                // Utils.getFaqUrl.
                int faqsState = ModuleManager.getSettingDefaultState("More",
                        "setting_faqs",
                        activity);
                if (faqsState == 0) {
                    activity.startActivity(IntentCreator.openFaqs(activity.getApplicationContext()));
                } else {
                    activity.startActivity(IntentCreator.openUrl(Utils.getFaqUrl()));
                }
                return true;
            }
        }, ""));
        // The hint is null here rather than empty. The adapter checks the hint with
        // TextUtils.isEmpty, so both cases hide the hint view.
        mSettings.add(new NewSetting(activity.getString(R.string.setting_contact_us), null, -1, -1,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object obj) {
                        activity.startActivity(IntentCreator.openUrl(Utils.getContactUsUrl()));
                        return true;
                    }
                }, ""));
        mSettings.add(new NewSetting(activity.getString(R.string.setting_terms_conditions), null, -1, -1,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object obj) {
                        activity.startActivity(IntentCreator.openUrl(Utils.getTermsUrl()));
                        return true;
                    }
                }, ""));
    }
}
