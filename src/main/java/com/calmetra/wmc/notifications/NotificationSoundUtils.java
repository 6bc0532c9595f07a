/*
 * Maps the stored notification sound preference to display names, raw resource ids and lists a
 * user can pick from. Three index-aligned arrays link each bundled sound key to its display name
 * and raw resource, and every lookup falls back to the first entry. getSelectedSoundMessage checks
 * which kind of sound is saved in preferences. It then resolves the sound either through
 * getSystemName, which scans the device's notification ringtones from getRingTones, or through
 * getCustomName. getCustomNotificationSounds instead builds items from the app's own raw resources
 * by reflection.
 */
package com.calmetra.wmc.notifications;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class NotificationSoundUtils {

    private static final String TAG = "NotificationSoundUtils";

    /**
     * The three arrays must keep the same length and order, because index i in each one describes
     * the same sound.
     */
    private static String[] soundKeys =
            new String[]{"notification_sound_01", "notification_sound_02", "notification_sound_03",
                    "notification_sound_04", "notification_sound_05"};
    private static int[] soundResIds =
            new int[]{R.raw.notification_sound_01, R.raw.notification_sound_02,
                    R.raw.notification_sound_03, R.raw.notification_sound_04,
                    R.raw.notification_sound_05};
    private static String[] soundDisplayNames =
            new String[]{"Message+", "Snap", "Momentum", "Surprise", "Universe"};

    /**
     * Retrieve the sound name to be displayed
     *
     * @param soundKey Key of the sound
     */
    public static String getSoundName(String soundKey) {
        // Null, empty and unknown keys all fall through to entry 0. For example,
        // "notification_sound_07" yields the first display name.
        if (!TextUtils.isEmpty(soundKey)) {
            for (int i = 0; i < soundKeys.length; i++) {
                if (soundKeys[i].equals(soundKey)) {
                    return soundDisplayNames[i];
                }
            }
        }

        return soundDisplayNames[0];
    }

    /**
     * Retrieve the sound resource id
     *
     * @param soundKey Key of the sound
     */
    public static int getSoundId(String soundKey) {
        if (!TextUtils.isEmpty(soundKey)) {
            for (int i = 0; i < soundKeys.length; i++) {
                if (soundKeys[i].equals(soundKey)) {
                    return soundResIds[i];
                }
            }
        }

        // Uses the same fallback as getSoundName and returns the id of
        // R.raw.notification_sound_01.
        return soundResIds[0];
    }

    public static String getSelectedSoundMessage(FragmentActivity activity) {
        // A saved system sound takes precedence. The custom branch runs even when no custom key
        // was saved, and then returns the first bundled name.
        if (PreferencesHelper.hasSystemNofiticationSound(activity)) {
            return getSystemName(activity, PreferencesHelper.getSystemNofiticationSound(activity));
        } else {
            return getCustomName(activity, PreferencesHelper.getCustomNofiticationSound(activity));
        }
    }

    public static String getSystemName(FragmentActivity activity, String uri) {
        // Rebuilds the whole ringtone list on each call and compares URI strings exactly. It
        // returns "" when no ringtone matches, which includes the case where uri is null.
        for (RingtoneItem i : getRingTones(activity)) {
            if (i.getUriString().equals(uri)) {
                return i.getName();
            }
        }
        return "";
    }

    /**
     * activity is not used; the name comes only from the bundled arrays.
     */
    public static String getCustomName(FragmentActivity activity, String soundKey) {
        return getSoundName(soundKey);
    }

    public static List<RingtoneItem> getCustomNotificationSounds(FragmentActivity activity, String selectedSound) {
        List<RingtoneItem> result = new ArrayList<>();

        // Reflects over the generated raw resource class; getInt(null) reads the value of each
        // static int field, which is its resource id.
        Field[] fields = R.raw.class.getFields();
        for (Field field : fields) {
            try {
                int resourceId = field.getInt(null);
                boolean selected = field.getName().equals(selectedSound);
                // When no key is given and no system sound is saved, the first bundled sound is
                // marked selected by default instead of by name match.
                if (TextUtils.isEmpty(selectedSound) && !PreferencesHelper.hasSystemNofiticationSound(activity)) {
                    selected = R.raw.notification_sound_01 == resourceId;
                }

                if (!TextUtils.isEmpty(field.getName()) && field.getName().contains("notification_sound")) {
                    result.add(new RingtoneItem(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                            + activity.getPackageName() + "/" + resourceId), field.getName(),
                            selected, resourceId));
                }
            } catch (IllegalArgumentException e) {
                // A field that cannot be read is logged and skipped, and the loop continues with
                // the remaining fields.
                Logger.debug(TAG, "IllegalArgumentException getting raw file: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.debug(TAG, "IllegalAccessException getting raw file: " + e.getMessage());
            }
        }

        return result;
    }

    public static List<RingtoneItem> getRingTones(FragmentActivity activity) {
        RingtoneManager manager = new RingtoneManager(activity);
        // The type must be set before getCursor is called so that the cursor lists notification
        // sounds.
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = manager.getCursor();

        // The title of the default notification sound is used below to find the matching row and
        // move it to the front of the list.
        Ringtone defaultRingtone = RingtoneManager.getRingtone(activity,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        String defaultRingToneName = null;

        if (defaultRingtone != null) {
            defaultRingToneName = defaultRingtone.getTitle(activity);
        }

        List<RingtoneItem> ringtones = new ArrayList<>();
        // index follows the cursor row, so getRingtoneUri(index) returns the URI of the row whose
        // title was just read.
        int index = 0;
        boolean isNameInParentheses;
        while (cursor.moveToNext()) {
            String name = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Uri ringToneUri = manager.getRingtoneUri(index);
            boolean selected = false;
            // A row is marked selected only when a system sound is saved and its URI string
            // matches that row.
            if (PreferencesHelper.hasSystemNofiticationSound(activity)) {
                String selectedNotificationSound =
                        PreferencesHelper.getSystemNofiticationSound(activity);
                selected = ringToneUri.toString().equals(selectedNotificationSound);
            }

            if (name != null && defaultRingToneName != null) {
                isNameInParentheses = isNameInParentheses(defaultRingToneName, name);

                // A row also counts as the default when its title equals the text inside the last
                // pair of parentheses in the default title. Each match is inserted at position 0,
                // so when several rows match, the last one ends up first.
                if (name.equals(defaultRingToneName) || isNameInParentheses) {
                    // The default ringtone is always placed at position 0
                    ringtones.add(0, new RingtoneItem(ringToneUri, name, selected, true));
                } else {
                    ringtones.add(new RingtoneItem(ringToneUri, name, selected));
                }
            } else {
                // A row with no title is appended in cursor order, and so is every row when the
                // default title is unknown.
                ringtones.add(new RingtoneItem(ringToneUri, name, selected));
            }
            index++;
        }
        return ringtones;
    }

    /**
     * Uses the last '(' and the last ')' and needs at least one character between them, in that
     * order. With "Default (Chime)" and "Chime", initIndex is 8, finalIndex is 14 and the
     * substring is "Chime", so the result is true. With "Default ()", 9 >= 9, so the result is
     * false.
     */
    private static boolean isNameInParentheses(String defaultRingToneName, String name) {
        int initIndex = defaultRingToneName.lastIndexOf("(");
        int finalIndex = defaultRingToneName.lastIndexOf(")");

        if (initIndex == -1 || finalIndex == -1
                || (initIndex + 1) >= finalIndex) {
            return false;
        }

        String str = defaultRingToneName.substring(initIndex + 1, finalIndex);
        return str.equals(name);
    }
}
