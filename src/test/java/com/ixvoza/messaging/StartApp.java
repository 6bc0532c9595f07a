package com.ixvoza.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;

import servers.ChatbotDirectoryServer;
import servers.ClientSettingsServer;
import servers.WebAccessServer;
import servers.media.MediaServer;

/**
 * The README's start command: Robolectric plays the device. It starts the loopback servers that
 * the engine's configuration points at, creates the Application from the manifest, starts the launcher activity, follows the activities the app starts until one stays
 * on screen, prints that screen's texts and saves a PNG of it (target/first-screen.png).
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {

        /** The loopback servers run (till the end) and the engine's configuration names them. */
        @BeforeClass
        public static void startServers() throws Exception {
            EngineTestSupport.pointEngineSettings("media", MediaServer.start().baseUrl(),
                    "clientsettings", new ClientSettingsServer().url(), "chatbots", new ChatbotDirectoryServer().baseUrl(),
                    "webaccess", new WebAccessServer().url());
        }

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // The app's update check asks the media server, as its setting says.
            PreferencesHelper.putString(app, "update_server_url", MediaServer.start().baseUrl() + "/update");
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = null;
            while (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, intent).setup().get();
                intent = null;
                // Let the app run (its set-up may finish on another thread): a screen that opens no
                // other one within 8 s is the one that stays.
                for (long until = System.currentTimeMillis() + 8000; intent == null && System.currentTimeMillis() < until; Thread.sleep(20)) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    intent = shadowOf(screen).getNextStartedActivity();
                }
            }
            System.out.println("Screen: " + screen.getClass().getName());
            View root = screen.getWindow().getDecorView();
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/first-screen.png");
        }

        private static void printTexts(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
