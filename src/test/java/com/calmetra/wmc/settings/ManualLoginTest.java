package com.calmetra.wmc.settings;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmetra.wmc.AppServiceBroadcastReceiverTest;
import com.calmetra.wmc.R;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.Session;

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
import java.util.Collections;
import java.util.List;

import servers.RegistrarServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Manual login: the screen lists the servers that ship with the app; the chosen one's fields take
 * an entry that the form refuses, then one with a wrong password, which is stored as the app's
 * configuration and handed to the engine, whose registration the server refuses (the open settings
 * show the service not connected), then the right one, which registers (connected).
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

    /** Opens manual login and chooses the server that ships with the app. */
    private static SettingsManualLogin chooseServer() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsManualLogin screen = Robolectric.buildActivity(SettingsManualLogin.class,
                new Intent(app, SettingsManualLogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        Spinner servers = screen.findViewById(R.id.sp_manual_login_spinner);
        assertEquals(2, servers.getCount());
        assertEquals("local", servers.getItemAtPosition(1));
        servers.setSelection(1);
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Waits until the engine reports the session in the given state. */
    private static void awaitSession(Session.SessionState state) throws InterruptedException {
        EngineTestSupport.await(() -> COMLibApp.comLibInstance().apis().session().getSessionState() == state);
        assertEquals(state, COMLibApp.comLibInstance().apis().session().getSessionState());
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();
    }

    /** The service state that the settings list shows. */
    private static String serviceState(SettingsActivity settings) {
        ShadowLooper.idleMainLooper();
        Fragment joyn = settings.getSupportFragmentManager().findFragmentByTag("SettingsJoyn");
        ListView list = joyn.getView().findViewById(R.id.lv_base_list);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.tv_setting_title_primary);
            if (title != null && settings.getString(R.string.settings_service_title).contentEquals(title.getText())) {
                return ((TextView) row.findViewById(R.id.tv_setting_hint)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void chosenServerRefusesAWrongEntryAndLogsInWithTheRightOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (RegistrarServer registrar = new RegistrarServer(Collections.singletonMap("alice", "secret"))) {
            AppServiceBroadcastReceiverTest.runAppService();

            // The settings are open; the user goes on to manual login and comes back.
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
            ShadowLooper.idleMainLooper();
            shadowOf((ListView) settings.get().findViewById(R.id.lv_base_list)).performItemClick(0);
            ShadowLooper.idleMainLooper();
            settings.pause();
            SettingsManualLogin screen = chooseServer();
            List<EditText> fields = fields(screen);
            assertEquals(4, fields.size());
            assertEquals("localhost", fields.get(0).getText().toString());
            fields.get(1).setText("50a60");
            fields.get(2).setText("alice");
            fields.get(3).setText("wrong");
            apply(screen).performClick();
            assertEquals("There are 1 error(s)!", ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());

            fields.get(1).setText(String.valueOf(registrar.port()));
            apply(screen).performClick();
            settings.resume();
            ShadowLooper.idleMainLooper();
            assertTrue(screen.isFinishing());
            String stored = new String(Files.readAllBytes(new File(app.getFilesDir(), "config.xml").toPath()), StandardCharsets.UTF_8);
            assertTrue(stored, stored.contains("name=\"Port\" value=\"" + registrar.port() + "\""));
            assertTrue(stored, stored.contains("name=\"UserName\" value=\"alice\""));
            awaitSession(Session.SessionState.REG_STATE_IDLE);
            assertEquals(app.getString(R.string.settings_service_disconnected_subtitle), serviceState(settings.get()));
            assertTrue(registrar.registered().isEmpty());

            settings.pause();
            screen = chooseServer();
            fields = fields(screen);
            fields.get(1).setText(String.valueOf(registrar.port()));
            fields.get(2).setText("alice");
            fields.get(3).setText("secret");
            apply(screen).performClick();
            settings.resume();
            ShadowLooper.idleMainLooper();
            awaitSession(Session.SessionState.REG_STATE_REGISTERED);
            assertEquals(Collections.singletonList("alice"), registrar.registered());
            assertEquals(app.getString(R.string.settings_service_connected_subtitle), serviceState(settings.get()));
        }
    }
}
