package com.ixvoza.callplus.phone.activity;

import android.widget.TextView;

import com.ixvoza.callplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calling settings: the main list shows the version and opens each settings screen; help opens
 * the privacy page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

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
}
