package com.calmetra.botcommunication;


import com.calmetra.botcommunication.entities.ChatbotContent;
import com.calmetra.botcommunication.entities.ChatbotDialerAction;
import com.calmetra.botcommunication.entities.ChatbotGeneralCard;
import com.calmetra.botcommunication.entities.ChatbotGeneralCardCarousel;
import com.calmetra.botcommunication.entities.ChatbotGeneralCardSingle;
import com.calmetra.botcommunication.entities.ChatbotReply;
import com.calmetra.botcommunication.entities.ChatbotSuggestions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rich chatbot messages that the conversation test's card does not carry: a carousel with a dialer
 * action and a location, and messages that are not valid.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatbotFactoryTest {

    private static final String CAROUSEL = "{\"message\":{\"generalPurposeCardCarousel\":{"
            + "\"layout\":{\"cardWidth\":\"SMALL_WIDTH\"},"
            + "\"content\":["
            + "{\"title\":\"Margherita\","
            + "\"media\":{\"mediaUrl\":\"https://img.invalid/m.jpg\",\"mediaContentType\":\"image/jpeg\",\"height\":\"MEDIUM_HEIGHT\"},"
            + "\"suggestions\":[{\"action\":{\"displayText\":\"Call us\",\"postback\":{\"data\":\"call\"},"
            + "\"dialerAction\":{\"dialPhoneNumber\":{\"phoneNumber\":\"+15550100\",\"fallbackUrl\":\"https://pizza.invalid/call\"}}}}]},"
            + "{\"title\":\"Opening hours\",\"location\":{\"latitude\":51.5,\"longitude\":-0.12,\"height\":\"TALL_HEIGHT\"}}"
            + "]}}}";

    @Test
    public void carouselIsParsedWithItsSuggestionsAndActions() {
        ChatbotGeneralCard card = ChatbotFactory.parseMessage(CAROUSEL);
        assertTrue(card instanceof ChatbotGeneralCardCarousel);
        assertEquals(0, ((ChatbotGeneralCardCarousel) card).getCardWidth());
        List<ChatbotContent> contents = card.getContents();
        assertEquals(2, contents.size());

        ChatbotContent first = contents.get(0);
        assertEquals("https://img.invalid/m.jpg", first.getMediaUrl());
        assertEquals(1, first.getHeight());
        ChatbotDialerAction dial = (ChatbotDialerAction) first.getSuggestions().get(0);
        // type codes are the ones ChatbotActionHelper.processActionClicked dispatches on
        assertEquals(1, dial.getType());
        assertEquals("+15550100", dial.getPhoneNumber());
        assertEquals(0, dial.getDialerType());

        ChatbotContent second = contents.get(1);
        assertEquals(51.5, second.getLatitude(), 0.0);
        assertEquals(2, second.getHeight());
        assertTrue(second.getSuggestions().isEmpty());
    }

    @Test
    public void invalidMessagesBecomeErrorCardAndErrorSuggestion() {
        ChatbotGeneralCard card = ChatbotFactory.parseMessage("{\"message\":{}}");
        assertTrue(card instanceof ChatbotGeneralCardSingle);
        assertEquals("Error", card.getContents().get(0).getTitle());

        ChatbotSuggestions suggestions = ChatbotFactory.parseSuggestions("");
        assertEquals(1, suggestions.getSuggestions().size());
        assertEquals("Error", ((ChatbotReply) suggestions.getSuggestions().get(0)).getDisplayText());
    }
}
