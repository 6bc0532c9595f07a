package com.calmetra.wmc.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.StartTest;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.settings.ui.NewSettingsActivity;
import com.calmetra.wmc.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "More" settings: the settings entry opens the settings list, which holds the groups the
 * chat and contact managers add; the contacts group's "show all contacts" toggle stores what the
 * contact manager reads when it loads the contacts; a ringtone picked in an app that gives no path
 * leaves the stored one. In the settings screen, the notification sound's "In a chat" toggle shows
 * what it stored when the screen comes back. Turning the service on while another RCS client is
 * enabled asks the user which to keep.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {

    /** The row of a settings list that shows the title (as a header or an item), or null. */
    public static View row(ListView list, String title) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[] {R.id.tv_setting_header, R.id.tv_setting_title_primary}) {
                TextView text = row.findViewById(id);
                if (text != null && title.contentEquals(text.getText())) {
                    return row;
                }
            }
        }
        return null;
    }

    private static CheckBox checkBox(View row) {
        ViewGroup action = row.findViewById(R.id.rl_setting_action);
        return (CheckBox) action.getChildAt(0);
    }

    @Test
    public void showAllContactsToggleStoresItsPreference() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        ListView more = activity.findViewById(R.id.lv_base_list);
        shadowOf(more).performItemClick(0);
        ShadowLooper.idleMainLooper();
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("SettingsJoyn");
        assertTrue(settings instanceof SettingsJoynFragment);

        ListView list = settings.getView().findViewById(R.id.lv_base_list);
        assertNotNull(row(list, activity.getString(R.string.contacts_setting_header)));
        CheckBox showAll = checkBox(row(list, activity.getString(R.string.contacts_setting_show_all_title)));
        assertTrue(showAll.isChecked());

        showAll.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferencesHelper.isShowAllContactsEnabled(activity));
    }

    @Test
    public void rotatingKeepsOneSettingsScreen() {
        // The user turns the phone on the settings list, opens its settings page and turns it again.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());

        shadowOf((ListView) controller.get().findViewById(R.id.lv_base_list)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    /** The list of the page that the settings screen shows. */
    public static ListView page(NewSettingsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_root).getView().findViewById(R.id.lv_base_list);
    }

    @Test
    public void inChatSoundToggleShowsItsStoredStateWhenTheScreenComesBack() {
        ActivityController<NewSettingsActivity> screen = Robolectric.buildActivity(NewSettingsActivity.class).setup();
        NewSettingsActivity activity = screen.get();
        ShadowLooper.idleMainLooper();
        // Settings > Notifications > Notification sound
        row(page(activity), activity.getString(R.string.setting_header_notification)).performClick();
        ShadowLooper.idleMainLooper();
        row(page(activity), activity.getString(R.string.setting_notification_sound_title)).performClick();
        ShadowLooper.idleMainLooper();
        String inChat = activity.getString(R.string.setting_notification_display_in_chat_title);
        assertTrue(checkBox(row(page(activity), inChat)).isChecked());

        checkBox(row(page(activity), inChat)).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferencesHelper.hasNotificationSoundInChat(activity));
        // The user leaves the app and comes back to the screen
        screen.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(checkBox(row(page(activity), inChat)).isChecked());
    }

    /** The user taps the row of a settings list that shows the title. */
    private static void tapRow(ListView list, String title) {
        View row = row(list, title);
        list.performItemClick(row, list.getPositionForView(row), 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ringtoneFromAnAppThatGivesNoPathKeepsTheStoredOne() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) activity.findViewById(R.id.lv_base_list)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("SettingsJoyn");
        tapRow(settings.getView().findViewById(R.id.lv_base_list), activity.getString(R.string.setting_notification_title));
        Fragment notifications = activity.getSupportFragmentManager().findFragmentByTag("SettingsNotification");
        String ringtone = PreferencesHelper.getString(activity, "setting_notification_ringtone", null);

        // The picked sound comes from an app whose provider is gone
        tapRow(notifications.getView().findViewById(R.id.lv_base_list), activity.getString(R.string.setting_notification_display_ringtone_title));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.music/audio/7")));
        ShadowLooper.idleMainLooper();
        assertEquals(ringtone, PreferencesHelper.getString(activity, "setting_notification_ringtone", null));
    }

    @Test
    public void turningTheServiceOnWithAnotherEnabledJoynClientAsksWhichToKeep() throws Exception {
        StartTest.installOtherEnabledJoynClient(RuntimeEnvironment.getApplication());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) activity.findViewById(R.id.lv_base_list)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("SettingsJoyn");
        ListView list = settings.getView().findViewById(R.id.lv_base_list);
        CheckBox service = checkBox(row(list, activity.getString(R.string.settings_service_title)));
        assertFalse(service.isChecked());

        service.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DialogManager.dialogExists("Multiple joyn clients"));
        assertFalse(PreferencesHelper.isRcseEnabled(activity));
    }
}
