/*
 * Builds the notification settings list and writes each user change back to stored preferences.
 * onActivityCreated fills the inherited settingItems list with one row per option and reads each
 * row's starting value from PreferencesHelper. Each row gets a StateChangedHandler. The checkbox
 * handlers share one pattern: refresh the row through updateSetting, then persist the Boolean. The
 * sound row opens a sub-screen instead. The LED row opens a choice dialog from showLedColorDialog,
 * and both that dialog and the row summary take their options from the pairs built by
 * getLedColorOptions.
 */
package com.calmetra.wmc.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.widget.BaseAdapter;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.settings.StateChangedHandler;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsFragment extends SettingsListFragment {

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is rebuilt on every call, so the order of the add calls below is the order of
        // the rows. For each checkbox row, the title passed as the last SettingsItem argument is
        // the same string its handler later passes to updateSetting.
        settingItems = new ArrayList<>();
        final Context context = getContext();

        // Notification sound
        settingItems.add(
                new SettingsItem(context.getString(R.string.setting_notification_sound_title),
                        context.getString(R.string.setting_notification_sound_hint),
                        new StateChangedHandler() {
                            @Override
                            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object param) {
                                // The sound row toggles nothing; a click only pushes
                                // NotificationSoundSettingsFragment with the same title string
                                // used for the row.
                                replaceFragment(new NotificationSoundSettingsFragment(),
                                        R.string.setting_notification_sound_title, true);
                                return true;
                            }
                        }
                ));

        // Led color
        settingItems.add(new SettingsItem(context.getString(R.string.settings_notification_light_title), getLedColorSummary(),
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, Object param) {
                        // The LED row's summary is computed once, when the row is built. It only
                        // changes later because the dialog's selection handler calls updateSetting
                        // with a fresh getLedColorSummary().
                        showLedColorDialog(activity);
                        return true;
                    }
                }));

        // Vibration
        settingItems.add(new SettingsItem(context.getString(R.string.setting_notification_display_vibration_title),
                context.getString(R.string.setting_notification_display_vibration_hint),
                R.layout.checkbox,
                PreferencesHelper.hasNotificationVibration(context) ? 1 : 0,
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, final Object param) {
                        // A checkbox handler receives the new checked state as a Boolean in param.
                        // The row is updated first with 1 for checked or 0 for unchecked, then the
                        // preference is written through the activity passed to the handler.
                        updateSetting(getString(R.string.setting_notification_display_vibration_title), (Boolean) param ? 1 : 0);
                        PreferencesHelper.setNotificationVibration(activity, (Boolean) param);
                        return true;
                    }
                },
                context.getString(R.string.setting_notification_display_vibration_title)));

        // Chat heads
        if (!AppUtils.hasAndroidM()) {
            // The chat heads row is added only when AppUtils.hasAndroidM() returns false. Where it
            // is skipped, the list is one row shorter and every later row moves up one position.
            settingItems.add(new SettingsItem(context.getString(R.string.setting_notification_chat_heads_title),
                    context.getString(R.string.setting_notification_chat_heads_hint),
                    R.layout.checkbox,
                    PreferencesHelper.hasNotificationChatHeads(context) ? 1 : 0,
                    new StateChangedHandler() {
                        @Override
                        public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, final Object param) {
                            updateSetting(getString(R.string.setting_notification_chat_heads_title), (Boolean) param ? 1 : 0);
                            PreferencesHelper.setNotificationChatHeads(activity, (Boolean) param);
                            return true;
                        }
                    },
                    context.getString(R.string.setting_notification_chat_heads_title)));
        }

        // Group chat
        settingItems.add(new SettingsItem(context.getString(R.string.setting_notification_display_group_chat_title),
                context.getString(R.string.setting_notification_display_group_chat_hint),
                R.layout.checkbox,
                PreferencesHelper.hasNotificationInGroupChat(context) ? 1 : 0,
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, final Object param) {
                        updateSetting(getString(R.string.setting_notification_display_group_chat_title), (Boolean) param ? 1 : 0);
                        PreferencesHelper.setNotificationInGroupChat(activity, (Boolean) param);
                        return true;
                    }
                },
                context.getString(R.string.setting_notification_display_group_chat_title)));

        // Privacy
        settingItems.add(new SettingsItem(context.getString(R.string.settings_notification_privacy_title),
                context.getString(R.string.settings_notification_privacy_hint),
                R.layout.checkbox,
                PreferencesHelper.getNotificationPrivacy(context) ? 1 : 0,
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, final Object param) {
                        updateSetting(getString(R.string.settings_notification_privacy_title), (Boolean) param ? 1 : 0);
                        PreferencesHelper.setNotificationPrivacy(activity, (Boolean) param);
                        return true;
                    }
                },
                context.getString(R.string.settings_notification_privacy_title)));

        // Notification Campaigns
        settingItems.add(new SettingsItem(context.getString(R.string.setting_campaign_title),
                context.getString(R.string.setting_campaign_subtitle),
                R.layout.checkbox,
                PreferencesHelper.isCampaignsEnabled(context) ? 1 : 0,
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object param) {
                        // The new state is saved before either event is sent. As a trace:
                        // unchecking stores false, publishes the app event with an empty payload,
                        // and reports false to UxReportEvents. Checking stores true, calls
                        // ClientSettingsManager.notifyComLib, and reports true.
                        boolean state = (Boolean) param;
                        updateSetting(getString(R.string.setting_campaign_title), state ? 1 : 0);
                        PreferencesHelper.setCampaignsEnabled(activity, state);
                        //update client settings download
                        if (!state) {
                            // Turning campaigns off publishes the app event at the path shown with
                            // an empty string as its payload. Turning them on uses
                            // ClientSettingsManager instead and sends no app event here.
                            Logger.debug("NewSettingsNotificationsFragment", "AppEventsHandler.invokeEvent | empty");
                            COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/mplus/clientSettings/updated", "");
                        } else {
                            Logger.debug("NewSettingsNotificationsFragment", "AppEventsHandler.invokeEvent");
                            ClientSettingsManager.getInstance(activity).notifyComLib();
                        }

                        // UX report
                        UxReportEvents.sendSelfPromotionSettingEvent(state);
                        return true;
                    }
                },
                context.getString(R.string.setting_campaign_title)));
    }

    /**
     * Display led color dialog.
     *
     * @param activity Activity
     */
    private void showLedColorDialog(final Activity activity) {
        // Adds one dialog entry per pair from getLedColorOptions. An entry gets the radioButtonOn
        // attribute when its color equals the stored LED color, and radioButtonOff otherwise. For
        // example, if the stored color equals the third value in the color array, only the third
        // entry is marked on.
        DialogConfig.Builder builder = new DialogConfig.Builder(1, 2)
                .dialogId("Led Notification")
                .title(activity.getString(R.string.settings_notification_light_dialog_title));
        for (final Pair<Integer, String> pair : getLedColorOptions()) {
            int resourceId = pair.first == PreferencesHelper.getNotificationLedColor() ? R.attr.radioButtonOn
                    : R.attr.radioButtonOff;
            builder.addItem(pair.second, AppContextHolder.getAttributeId(resourceId),
                    new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            // The color is stored first, so the getLedColorSummary call inside the
                            // runnable reads the new value. The row refresh is posted to the UI
                            // thread, and the dialog is dismissed even when activity is null.
                            PreferencesHelper.setNotificationLedColor(pair.first);
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateSetting(activity.getString(R.string.settings_notification_light_title),
                                                getLedColorSummary());
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            DialogManager.dismissDialog(dialogFragment);
                        }
                    });
        }
        // Cancel only dismisses the dialog; the stored color and the row summary stay as they
        // were.
        builder.addButton(getContext().getString(R.string.dialog_cancel), 2, new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
            }
        });
        DialogManager.createDialog(builder.build());
    }

    /**
     * Pairs colors and titles by index from two resource arrays, so both arrays must list their
     * options in the same order. The loop runs to ledColors.length, so the title array needs at
     * least that many entries. A new list is built on every call.
     */
    private List<Pair<Integer, String>> getLedColorOptions() {
        Context context = getContext();
        List<Pair<Integer, String>> ledOptions = new ArrayList<>();
        String[] ledTitles = context.getResources().getStringArray(R.array.notification_light_title);
        int[] ledColors = context.getResources().getIntArray(R.array.notification_light_color);
        for (int i = 0; i < ledColors.length; i++) {
            ledOptions.add(new Pair<>(ledColors[i], ledTitles[i]));
        }
        return ledOptions;
    }

    private String getLedColorSummary() {
        // Scans the options for the first color equal to the stored value, takes its title, and
        // appends a space and the light hint in parentheses. For example, title "Blue" with hint
        // "X" gives "Blue (X)".
        int led = PreferencesHelper.getNotificationLedColor();
        String summary = null;
        for (Pair<Integer, String> pair : getLedColorOptions()) {
            if (led == pair.first) {
                summary = pair.second;
                break;
            }
        }
        // \u0020 is a space
        return summary + '\u0020'
                + '(' + getContext().getString(R.string.settings_notification_light_hint) + ')';
    }

}
