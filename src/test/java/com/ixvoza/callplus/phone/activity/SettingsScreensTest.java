package com.ixvoza.callplus.phone.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calling settings: the main list shows the version and opens each settings screen; help opens
 * the privacy page; the position of shared content during calls and the contacts' display options
 * are stored as picked.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static Intent nextStarted(Class<?> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
    }

    /** From the calling plug-in's start: the phone screen's menu opens the settings. */
    private static SettingsActivity openSettings() throws Exception {
        PhoneActivity phone = PhoneScreensTest.openFromCallPlusStart();
        shadowOf(phone).clickMenuItem(R.id.menu_general_settings);
        return Robolectric.buildActivity(SettingsActivity.class, nextStarted(SettingsActivity.class)).setup().get();
    }

    private static boolean checked(android.app.Activity activity, int radio) {
        return ((RadioButton) activity.findViewById(radio)).isChecked();
    }

    @Test
    public void settingsShowVersionAndOpenTheirScreens() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals(activity.getString(R.string.c_version, version),
                ((TextView) activity.findViewById(R.id.settings_main_version)).getText().toString());

        activity.findViewById(R.id.settings_help).performClick();
        assertEquals(SettingsHelpActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // help's privacy item opens the privacy page that ships with the app
        SettingsHelpActivity help = Robolectric.buildActivity(SettingsHelpActivity.class).setup().get();
        help.findViewById(R.id.settings_help_privacy).performClick();
        assertEquals(help.getString(R.string.privacy_url), shadowOf(help).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.settings_call_plus).performClick();
        assertEquals(SettingsCallActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mediaSettingsUpButtonClosesTheScreen() {
        SettingsMediaActivity activity = Robolectric.buildActivity(SettingsMediaActivity.class).setup().get();
        activity.findViewById(R.id.cp_action_bar_up_nav).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayPositionIsStoredAndShownWhenReopened() throws Exception {
        openSettings().findViewById(R.id.settings_call_plus).performClick();
        Intent open = nextStarted(SettingsCallActivity.class);
        SettingsCallActivity call = Robolectric.buildActivity(SettingsCallActivity.class, open).setup().get();
        assertTrue(checked(call, R.id.settings_call_overlay_radio2));

        call.findViewById(R.id.settings_call_overlay_radio1).performClick();
        assertEquals(0, prefs().getInt(Constants.SETTINGS_CALL_OVERLAY_POSITION, 1));
        call.findViewById(R.id.settings_call_overlay_radio3).performClick();
        assertEquals(2, prefs().getInt(Constants.SETTINGS_CALL_OVERLAY_POSITION, 1));
        assertFalse(checked(call, R.id.settings_call_overlay_radio1));

        SettingsCallActivity reopened = Robolectric.buildActivity(SettingsCallActivity.class, open).setup().get();
        assertTrue(checked(reopened, R.id.settings_call_overlay_radio3));
        assertFalse(checked(reopened, R.id.settings_call_overlay_radio2));
    }

    /** The row opens its dialog, whose option is tapped. */
    private static void choose(SettingsDisplayOptionsActivity screen, int row, String tag, int option) {
        screen.findViewById(row).performClick();
        screen.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        dialog.getView().findViewById(option).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void nameFormatAndSortOrderAreStoredAndShownWhenReopened() throws Exception {
        openSettings().findViewById(R.id.settings_look_and_feel).performClick();
        SettingsLookAndFeelActivity lookAndFeel = Robolectric.buildActivity(SettingsLookAndFeelActivity.class,
                nextStarted(SettingsLookAndFeelActivity.class)).setup().get();
        lookAndFeel.findViewById(R.id.settings_display_option).performClick();
        Intent open = nextStarted(SettingsDisplayOptionsActivity.class);
        SettingsDisplayOptionsActivity screen = Robolectric.buildActivity(SettingsDisplayOptionsActivity.class, open).setup().get();

        choose(screen, R.id.c_settings_display_options_format_name, "NAME_FORMAT", R.id.display_options_dialog_radio2);
        choose(screen, R.id.c_settings_display_options_sort_by, "SORT_BY", R.id.display_options_dialog_radio2);
        assertEquals(1, prefs().getInt("SETTINGS_DISPLAY_OPTION_FORMAT_NAME", 0));
        assertEquals(1, prefs().getInt("SETTINGS_DISPLAY_OPTION_SORT_BY", 0));

        SettingsDisplayOptionsActivity reopened = Robolectric.buildActivity(SettingsDisplayOptionsActivity.class, open).setup().get();
        assertEquals(reopened.getString(R.string.c_setting_display_options_name_format_last),
                ((TextView) reopened.findViewById(R.id.c_setting_display_options_name_format_status)).getText().toString());
        assertEquals(reopened.getString(R.string.c_setting_display_options_sort_by_last),
                ((TextView) reopened.findViewById(R.id.c_setting_display_options_sort_by_status)).getText().toString());
        reopened.findViewById(R.id.c_settings_display_options_sort_by).performClick();
        reopened.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) reopened.getFragmentManager().findFragmentByTag("SORT_BY");
        assertTrue(((RadioButton) dialog.getView().findViewById(R.id.display_options_dialog_radio2)).isChecked());
    }
}
