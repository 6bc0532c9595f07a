package com.calmetra.wmc;

import android.app.Application;
import android.content.Intent;

import com.calmetra.wmc.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text shared from another app, with no recipient, opens the conversation picker holding it.
 * Runs with the app's own Application.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalIntentReceiverTest {

    @Test
    public void sharedTextWithoutRecipientOpensThePickerWithTheText() {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.setSplashScreenShown(app);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see you at eight");

        ExternalIntentReceiver activity = Robolectric.buildActivity(ExternalIntentReceiver.class, share).setup().get();

        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.calmetra.wmc.chats.ui.ConversationPickerActivity", next.getComponent().getClassName());
        assertEquals("see you at eight", next.getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE"));
    }
}
