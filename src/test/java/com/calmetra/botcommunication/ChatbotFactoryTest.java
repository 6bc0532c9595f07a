package com.calmetra.botcommunication;


import com.calmetra.botcommunication.entities.ChatbotActionBase;
import com.calmetra.botcommunication.entities.ChatbotCalendarAction;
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
 * Rich chatbot messages: cards and carousels with their suggested replies and actions, and the
 * postbacks sent back when one is chosen.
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
    public void chosenSuggestionsGoBackAsPostbacks() {
        ChatbotReply reply = new ChatbotReply("Order", "order_margherita");
        String replyJson = ChatbotFactory.getResponse(reply);
        assertEquals("{\"response\":{\"reply\":{\"displayText\":\"Order\",\"postback\":{\"data\":\"order_margherita\"}}}}", replyJson);
        assertEquals("order_margherita", ChatbotFactory.parseResponse(replyJson).getPostback());
        assertEquals("Order", ChatbotFactory.getOutgoingChatbotMessage(replyJson));

        ChatbotActionBase calendar = new ChatbotCalendarAction("Book", "book_table",
                "2030-01-01T19:00:00", "2030-01-01T21:00:00", "Dinner", null, "https://pizza.invalid/book");
        assertEquals(0, calendar.getType());
        String actionJson = ChatbotFactory.getResponse(calendar);
        assertEquals("{\"response\":{\"action\":{\"displayText\":\"Book\",\"postback\":{\"data\":\"book_table\"}}}}", actionJson);
        assertEquals("Book", ChatbotFactory.getOutgoingChatbotMessage(actionJson));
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
