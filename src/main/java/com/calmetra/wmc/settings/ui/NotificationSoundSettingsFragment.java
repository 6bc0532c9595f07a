/*
 * Lets the user pick a notification sound and toggle two sound-playing checkboxes. Tapping the
 * sound row opens a custom-sound list dialog whose last entry switches to a second dialog listing
 * system ringtones. The two kinds of choice exclude each other in storage: confirming a custom
 * sound clears the system sound URI, and confirming a system sound clears the custom name.
 * Selections are saved only on OK; the fields carry the pending choice, the dialog instances that
 * listeners update, and the preview player or ringtone, which the Cancel and OK buttons of each
 * dialog stop before closing.
 */
package com.calmetra.wmc.settings.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.BaseAdapter;

import com.calmetra.wmc.R;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.ListDialog;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.notifications.NotificationSoundUtils;
import com.calmetra.wmc.notifications.RingtoneItem;
import com.calmetra.wmc.settings.StateChangedHandler;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.UiThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NotificationSoundSettingsFragment extends SettingsListFragment {

    /**
     * Assigned just before show so the item listeners, which run later, can update its radio
     * icons.
     */
    private ListDialog soundDialog;
    private ListDialog systemSoundDialog;
    /**
     * Player for custom-sound previews; null when no preview is active, since stopPreview resets
     * it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Ringtone for system-sound previews, kept so a second tap on the same item can stop it.
     */
    private Ringtone previewRingtone;
    /**
     * Pending custom choice; OK in the custom dialog saves it only if it is non-empty.
     */
    private String customSoundName;
    /**
     * System sound recorded when the sound row is tapped, empty if none, and written back when the
     * custom dialog is cancelled.
     */
    private String systemSoundSetting;
    /**
     * Pending system ringtone URI; reset to empty each time the system dialog opens, so OK without
     * a tap saves nothing.
     */
    private String selectedRingtoneUri = "";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rebuilt on every activity creation so rows are not duplicated.
        settingItems = new ArrayList<>();
        final Context context = getContext();

        // Notification sound
        settingItems.add(
                new SettingsItem(
                        context.getString(R.string.setting_notification_select_sound_title),
                        NotificationSoundUtils.getSelectedSoundMessage(getActivity()),
                        new StateChangedHandler() {
                            @Override
                            public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object data) {
                                // The current system sound is captured before the dialog opens so
                                // Cancel can restore it.
                                if (PreferencesHelper.hasSystemNofiticationSound(activity)) {
                                    systemSoundSetting = PreferencesHelper.getSystemNofiticationSound(activity);
                                } else {
                                    systemSoundSetting = "";
                                }
                                showCustomSoundDialog(activity);
                                return true;
                            }
                        }));

        // Display notification sound when app is opened in background
        final boolean playNotificationSound = PreferencesHelper.hasNotificationSound(context);
        settingItems.add(
                new SettingsItem(
                        context.getString(R.string.setting_notification_display_sound_title),
                        R.layout.checkbox,
                        playNotificationSound ? 1 : 0,
                        new StateChangedHandler() {
                            @Override
                            public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, Object data) {
                                final boolean update = (boolean) data;
                                // The row is found by its title, which is also the tag passed as
                                // the item's last constructor argument.
                                updateSetting(NotificationSoundSettingsFragment.this.getString(R.string.setting_notification_display_sound_title), update ? 1 : 0);
                                PreferencesHelper.setNotificationSound(activity, update);
                                return true;
                            }
                        }, context.getString(R.string.setting_notification_display_sound_title)));

        // Display notification sound when inside chat
        final boolean playNotificationSoundInChat = PreferencesHelper.hasNotificationSoundInChat(context);
        settingItems.add(
                new SettingsItem(
                        context.getString(R.string.setting_notification_display_in_chat_title),
                        context.getString(R.string.setting_notification_display_in_chat_hint),
                        R.layout.checkbox,
                        playNotificationSoundInChat ? 1 : 0,
                        new StateChangedHandler() {
                            @Override
                            public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, Object data) {
                                final boolean update = (boolean) data;
                                updateSetting(NotificationSoundSettingsFragment.this.getString(R.string.setting_notification_display_in_chat_title), update ? 1 : 0);
                                PreferencesHelper.setNotificationSoundInChat(activity, update);
                                return true;
                            }
                        }, context.getString(R.string.setting_notification_display_in_chat_title)));
    }

    /**
     * Show dialog with the custom notification sounds.
     *
     * @param activity Activity used to show the dialog
     */
    private void showCustomSoundDialog(final FragmentActivity activity) {
        final DialogConfig.Builder builder = new DialogConfig.Builder(1, 2)
                .dialogId("Select a sound").
                title(activity.getString(R.string.setting_notification_sound_title));

        // Radio on and off icons are resolved from theme attributes; their resourceIds are what
        // the item listeners swap between.
        TypedValue mRadioButtonOn = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOn, mRadioButtonOn, true);
        TypedValue mRadioButtonOff = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOff, mRadioButtonOff, true);

        // With a system sound active no custom name is pending, so OK without a new tap saves
        // nothing and the system sound stays.
        if (PreferencesHelper.hasSystemNofiticationSound(activity)) {
            customSoundName = "";
        } else {
            customSoundName = PreferencesHelper.getCustomNofiticationSound(activity);
        }

        // Each item's isSelected flag sets its initial radio icon and selection string.
        List<RingtoneItem> ringTones = NotificationSoundUtils.getCustomNotificationSounds(activity, customSoundName);
        for (int i = 0; i < ringTones.size(); i++) {
            final RingtoneItem ringtoneItem = ringTones.get(i);
            final int icon = ringtoneItem.isSelected() ? mRadioButtonOn.resourceId : mRadioButtonOff.resourceId;
            final String name = NotificationSoundUtils.getSoundName(ringtoneItem.getName());
            // Copied to a final local so each listener marks its own row.
            final int position = i;
            builder.addItem(name, icon, new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            // Clears every radio, marks this row and unmarks the trailing system
                            // entry, so exactly one entry shows as selected.
                            soundDialog.updateAllItems(mRadioButtonOff.resourceId, "false");
                            soundDialog.updateItem(position, mRadioButtonOn.resourceId, "true");
                            soundDialog.updateLastItem(-1, "false");
                            // Only the pending name changes here; nothing is stored until OK.
                            customSoundName = ringtoneItem.getName();
                            playPreview(ringtoneItem.getRingToneUri());
                        }
                    }
                    , ringtoneItem.isSelected() ? "true" : "false");
        }

        // This trailing entry is preselected when a system sound is stored; choosing it closes
        // this dialog and opens the system list instead of storing anything.
        builder.addItem(activity.getString(R.string.setting_notification_sound_choose_system), "", -1, new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                stopPreview();
                soundDialog.updateAllItems(mRadioButtonOff.resourceId, "false");
                soundDialog.updateLastItem(-1, "true");
                showSystemSoundDialog(activity);
                DialogManager.dismissDialog(dialogFragment);
            }
        }, PreferencesHelper.hasSystemNofiticationSound(activity) ? "true" : "false");


        // Cancel stops any preview and writes back the system sound captured when the row was
        // tapped.
        builder.addButton(activity.getString(R.string.dialog_cancel), 2, new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                stopPreview();
                DialogManager.dismissDialog(dialogFragment);
                PreferencesHelper.setSystemNofiticationSound(activity, systemSoundSetting);
            }
        });

        builder.addButton(activity.getString(R.string.dialog_ok), 0, new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                stopPreview();
                // Saving clears the system sound first so only the custom name stays stored; the
                // row summary becomes the custom sound's display name and the adapter is refreshed
                // on the UI thread.
                if (!TextUtils.isEmpty(customSoundName)) {
                    PreferencesHelper.setSystemNofiticationSound(activity, "");
                    PreferencesHelper.setCustomNofiticationSound(activity, customSoundName);
                    updateSetting(activity.getString(R.string.setting_notification_select_sound_title), NotificationSoundUtils.getCustomName(activity, customSoundName));
                    UiThreadUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                DialogManager.dismissDialog(dialogFragment);
            }
        });

        builder.setDismissAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment mDialogFragment) {
                DialogManager.dismissDialog(mDialogFragment);
            }
        });

        // Taps on items leave the dialog open, so the user can preview several sounds before
        // pressing OK or Cancel.
        builder.setDismissOnItemClick(false);
        // soundDialog is assigned before show, which the item listeners above rely on.
        soundDialog = new ListDialog(builder.build());
        soundDialog.show(getFragmentManager(), "Select a sound");
    }

    /**
     * Show dialog with system notification sounds.
     *
     * @param activity Activity used to show to dialog
     */
    private void showSystemSoundDialog(final FragmentActivity activity) {
        final DialogConfig.Builder systemBuilder = new DialogConfig.Builder(1, 2)
                .dialogId("Select a sound").
                title(activity.getString(R.string.setting_notification_sound_title));

        TypedValue mRadioButtonOn = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOn, mRadioButtonOn, true);
        TypedValue mRadioButtonOff = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOff, mRadioButtonOff, true);
        // Reset so a choice from an earlier opening is not saved by OK.
        selectedRingtoneUri = "";
        List<RingtoneItem> ringTones = NotificationSoundUtils.getRingTones(activity);
        for (int i = 0; i < ringTones.size(); i++) {
            final RingtoneItem ringtoneItem = ringTones.get(i);
            final int icon = ringtoneItem.isSelected() ? mRadioButtonOn.resourceId : mRadioButtonOff.resourceId;
            // Picks one of two icon codes depending on whether the item is the default ringtone.
            final int itemIcon = ringtoneItem.isDefaultRingTone() ? 2 : 3;
            final String name = ringtoneItem.getName();
            final int position = i;
            systemBuilder.addItem(name, icon, new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            // Radio icons are updated first, then the preview state is decided.
                            systemSoundDialog.updateAllItems(mRadioButtonOff.resourceId, "false");
                            systemSoundDialog.updateItem(position, mRadioButtonOn.resourceId, "true");

                            // isPlaying and the title are sampled before any change, from the
                            // ringtone an earlier tap created.
                            boolean isPlaying = false;
                            String previewRingToneTitle = null;
                            if (previewRingtone != null) {
                                isPlaying = previewRingtone.isPlaying();
                                previewRingToneTitle = previewRingtone.getTitle(activity);
                            }

                            // A new preview starts when none exists, when the tapped name differs
                            // from the current ringtone's title, or when it matches but has
                            // stopped; e.g. tap A plays A, tap B stops A and plays B, tap B again
                            // while it plays leaves isPlaying true so it is stopped below. With a
                            // null title none of these hold once a ringtone exists.
                            if (previewRingtone == null
                                    || (previewRingtone != null && previewRingToneTitle != null && !previewRingToneTitle.equals(ringtoneItem.getName()))
                                    || (previewRingtone != null && previewRingToneTitle != null && previewRingToneTitle.equals(ringtoneItem.getName()) && !previewRingtone.isPlaying())) {
                                if (isPlaying) {
                                    previewRingtone.stop();
                                }
                                previewRingtone = RingtoneManager.getRingtone(activity, ringtoneItem.getRingToneUri());
                                if (previewRingtone != null) {
                                    previewRingtone.play();
                                }
                                // Cleared so the stop check below does not end the preview just
                                // started.
                                isPlaying = false;
                            }

                            // Selecting the ringtone that is already playing stops the preview
                            if (isPlaying && previewRingtone != null) {
                                previewRingtone.stop();
                            }
                            // The URI is recorded even when the tap stopped the preview, so OK
                            // still saves that sound.
                            selectedRingtoneUri = ringtoneItem.getUriString();
                        }
                    }
                    , itemIcon, ringtoneItem.isSelected() ? "true" : "false");
        }

        // Cancel stops the preview and closes without saving.
        systemBuilder.addButton(activity.getString(R.string.dialog_cancel), 2, new SelectionListener() {
            @Override
            public void onSelection(DialogFragment mDialogFragment) {
                if (previewRingtone != null && previewRingtone.isPlaying()) {
                    previewRingtone.stop();
                }
                DialogManager.dismissDialog(mDialogFragment);
            }
        });

        systemBuilder.addButton(activity.getString(R.string.dialog_ok), 0, new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                if (previewRingtone != null && previewRingtone.isPlaying()) {
                    previewRingtone.stop();
                }
                DialogManager.dismissDialog(dialogFragment);
                // Saves the system URI and clears the custom name, then shows the system sound's
                // name as the row summary.
                if (!TextUtils.isEmpty(selectedRingtoneUri)) {
                    PreferencesHelper.setSystemNofiticationSound(activity, selectedRingtoneUri);
                    PreferencesHelper.setCustomNofiticationSound(activity, "");
                    updateSetting(activity.getString(R.string.setting_notification_select_sound_title), NotificationSoundUtils.getSystemName(activity, selectedRingtoneUri));
                    UiThreadUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        systemBuilder.setDismissOnItemClick(false);
        // Dismissing the dialog by other means also stops the system preview.
        systemBuilder.setDismissAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment mDialogFragment) {
                if (previewRingtone != null && previewRingtone.isPlaying()) {
                    previewRingtone.stop();
                }
                DialogManager.dismissDialog(mDialogFragment);
            }
        });
        systemSoundDialog = new ListDialog(systemBuilder.build());
        systemSoundDialog.show(getFragmentManager(), "System sound");
    }

    /**
     * Play a preview of a notification sound.
     *
     * @param uri Uri from the notification sound to preview
     */
    private void playPreview(final Uri uri) {
        // Releases any previous player first, so only one custom preview exists at a time.
        stopPreview();

        mediaPlayer = new MediaPlayer();
        // The ring stream is used, so preview volume follows the ringer volume.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);

        try {
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    if (mediaPlayer != null) {
                        mp.start();
                    }
                }
            });
        } catch (IOException e) {
            // An IOException from opening or preparing the source is only printed; nothing is
            // thrown to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Stop the preview of a notification sound.
     */
    private void stopPreview() {
        // Release frees the native player, and setting the field to null marks that no preview is
        // active, so a repeated call does nothing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
