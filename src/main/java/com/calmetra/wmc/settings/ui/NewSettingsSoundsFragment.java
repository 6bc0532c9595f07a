/*
 * Builds the sound section of the settings screen as three rows: one opens a sound picker, and two
 * checkboxes write straight to Preferences. The picker first lists custom sounds, with a final
 * entry that closes it and opens a second list of system ringtones. Taps in either list only
 * preview a sound and record the choice in a field. Only each dialog's OK button writes the choice
 * to Preferences and refreshes the row summary. Custom sounds preview through a MediaPlayer on the
 * ring stream and system ones through a Ringtone, each held in one field so a new preview can stop
 * the old one.
 */
package com.calmetra.wmc.settings.ui;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.BaseAdapter;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.ListDialog;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.notifications.NotificationSoundUtils;
import com.calmetra.wmc.notifications.RingtoneItem;
import com.calmetra.wmc.settings.ISettingAction;
import com.calmetra.wmc.utils.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sounds fragment
 *
 */
public class NewSettingsSoundsFragment extends NewSettingsBaseFragment {

    /**
     * Play the sound selected
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Current ringtone
     */
    private Ringtone mCurrentRingtone;

    /**
     * Select sound dialog
     */
    private ListDialog mSoundDialog;

    /**
     * System sound select dialog
     */
    private ListDialog mSystemSoundDialog;

    /**
     * String of custom ringtone to update
     */
    private String mMessageCustomRingtoneRawName;

    /**
     * String of custom system ringtone to update
     */
    private String mSystemSoundUri = "";

    /**
     * String of initial ringtone to update
     */
    private String mInitialDefaultSoundSelection;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NewSettingsSoundsFragment() {

    }

    /**
     * Sound settings encapsulated.
     *
     * @param activity activity actual context
     */
    public NewSettingsSoundsFragment(NewSettingsActivity activity) {
        super(activity);

        // The list order sets the row order on screen: picker row first, then the two checkboxes.
        mSettings = new ArrayList<NewSetting>();

        // Select message sound
        NewSetting selectSound = new NewSetting(activity.getString(R.string.setting_notification_select_sound_title), NotificationSoundUtils.getSelectedSoundMessage(activity),
                -1, -1, new ISettingAction() {
            // Runs when the picker row is tapped; the value argument is not read here.
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object value) {
                // Records the system sound stored before the picker opens, or empty when none is
                // set, so the picker's Cancel button can write it back.
                if (Preferences.hasSystemNofiticationSound(activity))
                    mInitialDefaultSoundSelection = Preferences.getSystemNofiticationSound(activity);
                else
                    mInitialDefaultSoundSelection = "";

                NewSettingsSoundsFragment.this.showSelectSoundDialog(activity);
                return true;
            }
        }, "");
        mSettings.add(selectSound);

        // Display notification sound
        NewSetting displayNotificationSound = new NewSetting(activity.getString(R.string.setting_notification_display_sound_title),
                activity.getString(R.string.setting_notification_display_sound_hint), R.layout.checkbox, Preferences.hasNotificationSound(activity) ? 1 : 0,
                new ISettingAction() {

                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object value) {
                        // The row is found by its title string, and the checkbox state is turned
                        // into 1 or 0 to match the initial state given to the constructor.
                        NewSettingsSoundsFragment.this.updateSetting(getString(R.string.setting_notification_display_sound_title), ((Boolean) value) ? 1 : 0);
                        // The Boolean cast assumes a checkbox row always reports its state as a
                        // Boolean.
                        Preferences.setNotificationSound(activity, (Boolean) value);
                        return true;
                    }
                }, activity.getString(R.string.setting_notification_display_sound_title));
        mSettings.add(displayNotificationSound);

        // Display notification sound in chat
        NewSetting displayNotificationSoundInChat = new NewSetting(activity.getString(R.string.setting_notification_display_in_chat_title),
                activity.getString(R.string.setting_notification_display_in_chat_hint), R.layout.checkbox, Preferences.hasNotificationSoundInChat(activity) ? 1 : 0,
                new ISettingAction() {

                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object value) {
                        // Same update-then-persist order as the sound checkbox, keyed by the
                        // in-chat title.
                        NewSettingsSoundsFragment.this.updateSetting(getString(R.string.setting_notification_display_in_chat_title), ((Boolean) value) ? 1 : 0);
                        Preferences.setNotificationSoundInChat(activity, (Boolean) value);
                        return true;
                    }
                }, activity.getString(R.string.setting_notification_display_in_chat_title));
        mSettings.add(displayNotificationSoundInChat);
    }


    /**
     * Builds and displays the "Select a sound" menu
     *
     * @param activity context
     */
    private void showSelectSoundDialog(final FragmentActivity activity) {
        // The dialog is persistent and keeps the title of the sound setting; its id string matches
        // the tag used when it is shown.
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Select a sound")
                .persistent(true).title(activity.getString(R.string.setting_notification_sound_title));

        // Both radio icons are resolved from the current theme, so their drawables follow the
        // activity's theme rather than a fixed resource.
        TypedValue radioOnIcon = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOn, radioOnIcon, true);

        TypedValue radioOffIcon = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOff, radioOffIcon, true);

        // A stored system sound takes priority, so the custom name is left empty and no custom row
        // should come back marked as selected.
        if (Preferences.hasSystemNofiticationSound(activity))
            mMessageCustomRingtoneRawName = "";
        else
            mMessageCustomRingtoneRawName = Preferences.getCustomNofiticationSound(activity);

        // Get the sounds list
        final List<RingtoneItem> sounds = NotificationSoundUtils.getCustomNotificationSounds(activity, mMessageCustomRingtoneRawName);

        // Each custom sound becomes one row whose icon and "true"/"false" tag start from the
        // sound's selected flag.
        for (int i = 0; i < sounds.size(); i++) {
            final RingtoneItem sound = sounds.get(i);

            // The loop index is copied to a final local so the row's click handler can tell the
            // dialog which row to mark.
            final int finalIndex = i;

            int resID = 0;

            if (sound.isSelected()) {
                resID = radioOnIcon.resourceId;
            } else {
                resID = radioOffIcon.resourceId;
            }

            builder.addItem(NotificationSoundUtils.getSoundName(sound.getName()), resID, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    // Clears every row's icon and tag first, then marks only the tapped row, so
                    // exactly one custom sound shows as chosen.
                    mSoundDialog.updateAllItems(radioOffIcon.resourceId, "false");
                    mSoundDialog.updateItem(finalIndex, radioOnIcon.resourceId, "true");
                    // Clears the "true" tag of the system-sound entry, which is the last row
                    // because it is added after the loop.
                    mSoundDialog.updateLastItem(-1, "false");
                    // Only records the choice; Preferences change only when OK is pressed.
                    mMessageCustomRingtoneRawName = sound.getName();
                    // Starts a preview, which stops any earlier custom preview first.
                    playSound(sound.getRingToneUri());
                }
            }, sound.isSelected() ? "true" : "false");
        }

        // Choose system sound
        builder.addItem(activity.getString(R.string.setting_notification_sound_choose_system), "", -1, new ICustomDialogAction() {
            // Closes this dialog and hands over to the system ringtone list, whose own OK button
            // saves the result.
            @Override
            public void onSelection(DialogFragment dialog) {
                // Stops any custom preview before moving on, so it does not keep playing under the
                // ringtone list.
                stopSound();
                mSoundDialog.updateAllItems(radioOffIcon.resourceId, "false");
                // Unmarks every custom row and marks the system entry, whose tag starts as "true"
                // when a system sound is already stored.
                mSoundDialog.updateLastItem(-1, "true");

                NewSettingsSoundsFragment.this.showSystemSoundDialog(activity);

                DialogManager.dismissDialog(dialog);
            }
        }, Preferences.hasSystemNofiticationSound(activity) ? "true" : "false");

        // Button actions
        // Cancel
        builder.addButton(activity.getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
            // Cancel restores the system sound that was captured when the picker row was tapped.
            @Override
            public void onSelection(DialogFragment dialog) {
                stopSound();
                DialogManager.dismissDialog(dialog);
                Preferences.setSystemNofiticationSound(activity, mInitialDefaultSoundSelection);
            }
        });

        // Ok
        builder.addButton(activity.getString(R.string.dialog_ok), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
            // OK saves only when a custom sound name is set, so if a system sound was stored and
            // nothing was tapped, nothing changes.
            @Override
            public void onSelection(DialogFragment dialog) {
                stopSound();

                if (!TextUtils.isEmpty(mMessageCustomRingtoneRawName)) {
                    // Clears the system sound so that the custom one saved next becomes the active
                    // choice.
                    Preferences.setSystemNofiticationSound(activity, "");
                    Preferences.setCustomNofiticationSound(activity, mMessageCustomRingtoneRawName);
                    // Shows the custom sound's display name as the picker row's summary.
                    NewSettingsSoundsFragment.this.updateSetting(activity.getString(R.string.setting_notification_select_sound_title), NotificationSoundUtils.getCustomName(
                            activity, mMessageCustomRingtoneRawName));

                    // Refresh the settings list on the UI thread
                    mActivity.runOnUiThread(new Runnable() {
                        // The adapter is told its data changed so the new summary is drawn.
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }

                DialogManager.dismissDialog(dialog);
            }
        });

        // Keeps the dialog open after a row tap, so the user can preview several sounds before
        // pressing OK or Cancel.
        builder.setDismissOnItemClick(false);

        // Kept in a field because the row handlers above update this dialog's rows through it.
        mSoundDialog = new ListDialog(builder.build().toDialogConfig());
        mSoundDialog.show(getFragmentManager(), "Select a sound");
    }


    /**
     * Builds and displays the system sound select menu
     *
     * @param activity context
     */
    private void showSystemSoundDialog(final FragmentActivity activity) {
        // Uses the same dialog id as the custom list, but is shown under the "System sound" tag.
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Select a sound")
                .persistent(true).title(activity.getString(R.string.setting_notification_sound_title));

        TypedValue rightToneOn = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOn, rightToneOn, true);

        TypedValue rightToneOff = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.radioButtonOff, rightToneOff, true);

        // The icon comes from each ringtone's selected flag, while the ON/OFF row status comes
        // from whether it is the default ringtone.
        final List<RingtoneItem> ringTones = NotificationSoundUtils.getRingTones(activity);

        for (int i = 0; i < ringTones.size(); i++) {
            final RingtoneItem ringtone = ringTones.get(i);

            int resID = 0;

            if (ringtone.isSelected()) {
                resID = rightToneOn.resourceId;
            } else {
                resID = rightToneOff.resourceId;
            }

            final int finalIndex = i;

            CustomDialogMenuItem.RowStatus status = CustomDialogMenuItem.RowStatus.OFF;

            if (ringtone.isDefaultRingTone()) {
                status = CustomDialogMenuItem.RowStatus.ON;
            }

            builder.addItem(ringtone.getName(), resID, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    // Marks only the tapped ringtone, the same way the custom list does.
                    mSystemSoundDialog.updateAllItems(rightToneOff.resourceId, "false");
                    mSystemSoundDialog.updateItem(finalIndex, rightToneOn.resourceId, "true");

                    // Notes whether a preview was already playing before this tap.
                    boolean isPlaying = false;
                    if (mCurrentRingtone != null && mCurrentRingtone.isPlaying()) {
                        isPlaying = true;
                    }
                    // A new preview starts when none exists, when a different title was tapped, or
                    // when the same title was tapped but has stopped. Example: tapping row A while
                    // A plays skips this block, and the stop below toggles A off. Tapping B while
                    // A plays stops A and starts B.
                    if (mCurrentRingtone == null || (mCurrentRingtone != null && !mCurrentRingtone.getTitle(activity).equals(ringtone.getName())) ||
                            (mCurrentRingtone != null && mCurrentRingtone.getTitle(activity).equals(ringtone.getName()) && !mCurrentRingtone.isPlaying())) {
                        if (isPlaying) {
                            mCurrentRingtone.stop();
                            // Resetting the flag keeps the stop below from cutting off the
                            // ringtone that was just started.
                            isPlaying = false;
                        }
                        mCurrentRingtone = RingtoneManager.getRingtone(activity, ringtone.getRingToneUri());
                        mCurrentRingtone.play();
                    }
                    if (isPlaying) {
                        mCurrentRingtone.stop();
                    }
                    // Records the URI string for the OK button, even when the tap only stopped a
                    // preview.
                    mSystemSoundUri = ringtone.getUriString();
                }
            }, status, ringtone.isSelected() ? "true" : "false");
        }

        // Button actions
        // Cancel
        builder.addButton(activity.getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
            }
        });

        // Ok
        builder.addButton(activity.getString(R.string.dialog_ok), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // The dialog is dismissed before saving, so the dismiss action stops any preview
                // first.
                DialogManager.dismissDialog(dialog);

                // Nothing is saved unless a ringtone URI was recorded by a row tap.
                if (!TextUtils.isEmpty(mSystemSoundUri)) {
                    Preferences.setSystemNofiticationSound(activity, mSystemSoundUri);
                    // Clears the custom sound so that the system sound just stored is the active
                    // choice.
                    Preferences.setCustomNofiticationSound(activity, "");
                    NewSettingsSoundsFragment.this.updateSetting(activity.getString(R.string.setting_notification_select_sound_title),
                            NotificationSoundUtils.getSystemName(activity, mSystemSoundUri));

                    // Refresh the settings list on the UI thread
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        builder.setDismissOnItemClick(false);

        // Stops the ringtone when the dialog is dismissed
        builder.setDismissAction(new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // Runs on any dismissal, including Cancel and OK, so no ringtone preview keeps
                // playing after the list closes.
                if (mCurrentRingtone != null && mCurrentRingtone.isPlaying()) {
                    mCurrentRingtone.stop();
                }
            }
        });

        // Kept in a field because the ringtone row handlers update this dialog's rows through it.
        mSystemSoundDialog = new ListDialog(builder.build().toDialogConfig());
        mSystemSoundDialog.show(getFragmentManager(), "System sound");
    }


    /**
     * Plays the desired sound on the ring channel
     *
     * @param uri uri of the audio file
     */
    private void playSound(Uri uri) {
        // Releases any previous player first, so only one custom preview plays at a time.
        stopSound();
        mMediaPlayer = new MediaPlayer();
        // The stream type is set before the data source and prepare calls that follow.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        try {
            mMediaPlayer.setDataSource(mActivity, uri);
            // This prepare call is synchronous and blocks until the data source is ready or
            // throws.
            mMediaPlayer.prepare();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The player field is nulled by stopSound, so this null check stops playback
                    // from starting after the preview was stopped.
                    if (mMediaPlayer != null) {
                        mediaPlayer.start();
                    }
                }
            });
        } catch (IOException e) {
            // On failure the error is only printed; the unprepared player stays in the field until
            // the next stopSound call releases it.
            e.printStackTrace();
        }
    }


    /**
     * Stops the current play
     */
    private void stopSound() {
        // Safe to call with nothing playing; after release the field is nulled, so repeated calls
        // do nothing.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
