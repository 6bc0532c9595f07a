package com.calmetra.wmc.chatbot;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A rich message from a chatbot in its conversation: the card with its suggested replies is shown
 * in the chat, and a reply or action chosen goes back to the chatbot as a postback.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatbotConversationTest {

    private static final String CARD = "{\"message\":{\"generalPurposeCard\":{"
            + "\"layout\":{\"cardOrientation\":\"VERTICAL\"},"
            + "\"content\":{\"title\":\"Margherita\",\"description\":\"Tomato and mozzarella\","
            + "\"suggestions\":[{\"reply\":{\"displayText\":\"Order\",\"postback\":{\"data\":\"order_margherita\"}}},"
            + "{\"action\":{\"displayText\":\"Menu\",\"postback\":{\"data\":\"menu\"},"
            + "\"urlAction\":{\"openUrl\":{\"url\":\"https://pizza.invalid/menu\"}}}}]}}}}";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        EngineTestSupport.awaitAppSetup();
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the suggestion chip that holds the given text. */
    private static void click(View text) {
        View chip = text;
        while (!chip.hasOnClickListeners()) {
            chip = (View) chip.getParent();
        }
        chip.performClick();
    }

    @Test
    public void suggestionsChosenOnACardGoBackAsPostbacks() throws Exception {
        URI bot = COMLibApp.comLibInstance().uri().builder("sip:pizza@bots.example.org").build();
        EngineStandIn.receiveChatbotMessage(bot, CARD, new MediaType("application/vnd.gsma.botmessage.v1.0+json"), null);

        SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class,
                IntentUtils.openChat(app, bot)).setup().get();
        View root = activity.getWindow().getDecorView();
        View order = null;
        for (long until = System.nanoTime() + 30_000_000_000L;
                (order = findText(root, "Order")) == null && System.nanoTime() < until; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The chat stays open once its info screen is added, a moment after it opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_shared_content) != null);
        assertNotNull("the card is not shown", findText(root, "Margherita"));
        assertNotNull("the card's reply is not shown", order);

        // a suggested reply goes back as its postback
        EngineStandIn.clearEvents();
        click(order);
        String reply = "{\"response\":{\"reply\":{\"displayText\":\"Order\",\"postback\":{\"data\":\"order_margherita\"}}}}";
        assertTrue(EngineStandIn.events().toString(), EngineStandIn.events().contains("chat-send:" + bot + ":" + reply));

        // a suggested action is carried out (here: the URL opened), then its postback goes back
        EngineStandIn.clearEvents();
        click(findText(root, "Menu"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://pizza.invalid/menu", opened.getDataString());
        String action = "{\"response\":{\"action\":{\"displayText\":\"Menu\",\"postback\":{\"data\":\"menu\"}}}}";
        assertTrue(EngineStandIn.events().toString(), EngineStandIn.events().contains("chat-send:" + bot + ":" + action));
    }
}
