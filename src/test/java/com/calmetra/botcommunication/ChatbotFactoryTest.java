package com.calmetra.botcommunication;


import com.calmetra.botcommunication.entities.ChatbotContent;
import com.calmetra.botcommunication.entities.ChatbotDialerAction;
import com.calmetra.botcommunication.entities.ChatbotGeneralCard;
import com.calmetra.botcommunication.entities.ChatbotGeneralCardCarousel;
import com.calmetra.botcommunication.entities.ChatbotGeneralCardSingle;
import com.calmetra.botcommunication.entities.ChatbotReply;
import com.calmetra.botcommunication.entities.ChatbotSuggestions;
import com.calmetra.botcommunication.entities.ChatbotUrlAction;
import com.calmetra.botcommunication.entities.IChatbotSuggestion;
import com.calmetra.logger.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rich chatbot messages: cards and carousels with their suggested replies and actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatbotFactoryTest {

    private static final String CAROUSEL = "{\"message\":{\"generalPurposeCardCarousel\":{"
            + "\"layout\":{\"cardWidth\":\"SMALL_WIDTH\"},"
            + "\"content\":["
            + "{\"title\":\"Margherita\",\"description\":\"Tomato and mozzarella\","
            + "\"media\":{\"mediaUrl\":\"https://img.invalid/m.jpg\",\"mediaContentType\":\"image/jpeg\",\"height\":\"MEDIUM_HEIGHT\"},"
            + "\"suggestions\":["
            + "{\"reply\":{\"displayText\":\"Order\",\"postback\":{\"data\":\"order_margherita\"}}},"
            + "{\"action\":{\"displayText\":\"Call us\",\"postback\":{\"data\":\"call\"},"
            + "\"dialerAction\":{\"dialPhoneNumber\":{\"phoneNumber\":\"+15550100\",\"fallbackUrl\":\"https://pizza.invalid/call\"}}}},"
            + "{\"action\":{\"displayText\":\"Menu\",\"postback\":{\"data\":\"menu\"},"
            + "\"urlAction\":{\"openUrl\":{\"url\":\"https://pizza.invalid/menu\"}}}}]},"
            + "{\"title\":\"Opening hours\",\"location\":{\"latitude\":51.5,\"longitude\":-0.12,\"height\":\"TALL_HEIGHT\"}}"
            + "]}}}";

    @Before
    public void setUp() {
        Logger.set(com.calmetra.botmanagement.ChatbotDirectoryTest.QUIET_LOGGER());
    }

    @Test
    public void carouselIsParsedWithItsSuggestionsAndActions() {
        ChatbotGeneralCard card = ChatbotFactory.parseMessage(CAROUSEL);
        assertTrue(card instanceof ChatbotGeneralCardCarousel);
        assertEquals(0, ((ChatbotGeneralCardCarousel) card).getCardWidth());
        List<ChatbotContent> contents = card.getContents();
        assertEquals(2, contents.size());

        ChatbotContent first = contents.get(0);
        assertEquals("Margherita", first.getTitle());
        assertEquals("https://img.invalid/m.jpg", first.getMediaUrl());
        assertEquals(1, first.getHeight());
        List<IChatbotSuggestion> suggestions = first.getSuggestions();
        assertEquals(3, suggestions.size());
        assertEquals(IChatbotSuggestion.SuggestionType.REPLY, suggestions.get(0).getSuggestionType());
        ChatbotDialerAction dial = (ChatbotDialerAction) suggestions.get(1);
        assertEquals(IChatbotSuggestion.SuggestionType.ACTION, dial.getSuggestionType());
        // type codes are the ones ChatbotActionHelper.processActionClicked dispatches on
        assertEquals(1, dial.getType());
        assertEquals("+15550100", dial.getPhoneNumber());
        assertEquals(0, dial.getDialerType());
        ChatbotUrlAction url = (ChatbotUrlAction) suggestions.get(2);
        assertEquals(6, url.getType());
        assertEquals("https://pizza.invalid/menu", url.getUrl());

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
