package com.calmetra.wmc.contacts.b;

import com.dortatra.wcl.URI;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.wmc.chatbots.ChatbotCache;

/**
 * Class that describes a chatbot item
 */
public class ChatbotItem extends ListItem {

    private Chatbot chatbot;
    private URI uri;

    public ChatbotItem(Chatbot chatbot) {
        // item type 6: chatbot
        super(6);
        this.chatbot = chatbot;
        // The URI is resolved once, at construction, through ChatbotCache and then stored. chatbot
        // must be non-null because getServiceId is called on it here.
        this.uri = ChatbotCache.getInstance().getURI(chatbot.getServiceId());
    }

    /**
     * Returns the chatbot object
     *
     * @return chatbot
     */
    public Chatbot getChatbot() {
        return chatbot;
    }

    /**
     * Returns the chatbot uri
     *
     * @return chatbot uri
     */
    public URI getUri() {
        return uri;
    }
}
