package com.calmetra.wmc.settings;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.calmetra.wmc.R;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Manual login: the screen lists the servers that ship with the app; the chosen one's fields take
 * a wrong entry (refused) and then a right one, which is stored as the app's configuration and
 * handed to the engine to reload.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualLoginTest {

    private static List<EditText> fields(SettingsManualLogin screen) {
        LinearLayout inputs = screen.findViewById(R.id.rl_manual_login_inputs);
        List<EditText> fields = new ArrayList<>();
        for (int i = 0; i < inputs.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) inputs.getChildAt(i);
            fields.add((EditText) row.getChildAt(1));
        }
        return fields;
    }

    private static Button apply(SettingsManualLogin screen) {
        LinearLayout buttons = screen.findViewById(R.id.ll_manual_login_buttons);
        return (Button) ((LinearLayout) buttons.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void chosenServerTakesAWrongThenARightEntryAndIsStored() throws Exception {
        EngineTestSupport.awaitAppSetup();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SettingsManualLogin> controller = Robolectric.buildActivity(SettingsManualLogin.class,
                new Intent(app, SettingsManualLogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        SettingsManualLogin screen = controller.get();

        Spinner servers = screen.findViewById(R.id.sp_manual_login_spinner);
        assertEquals(2, servers.getCount());
        assertEquals("local", servers.getItemAtPosition(1));
        servers.setSelection(1);
        ShadowLooper.idleMainLooper();

        List<EditText> fields = fields(screen);
        assertEquals(4, fields.size());
        assertEquals("localhost", fields.get(0).getText().toString());
        fields.get(1).setText("50a60");
        fields.get(2).setText("alice");
        fields.get(3).setText("secret");
        apply(screen).performClick();
        assertEquals("There are 1 error(s)!", ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());

        fields.get(1).setText("5070");
        apply(screen).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        String stored = new String(Files.readAllBytes(new File(app.getFilesDir(), "config.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(stored, stored.contains("name=\"Port\" value=\"5070\""));
        assertTrue(stored, stored.contains("name=\"UserName\" value=\"alice\""));
        assertTrue(stored, stored.contains("name=\"Address\" value=\"localhost\""));
        Intent reload = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.ixvoza.messaging.settings.SETTINGS_UPDATE_CONFIG", reload.getAction());
    }
}
