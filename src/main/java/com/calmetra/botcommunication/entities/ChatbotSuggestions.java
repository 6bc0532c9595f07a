/*
 * Thin holder for a list of IChatbotSuggestion items.
 */
package com.calmetra.botcommunication.entities;

import java.util.List;

public class ChatbotSuggestions {

    private List<IChatbotSuggestion> mSuggestions;

    /**
     * Keeps the caller's list reference without copying, so later changes to that list show
     * through getSuggestions.
     */
    public ChatbotSuggestions(List<IChatbotSuggestion> suggestions) {
        mSuggestions = suggestions;
    }

    public List<IChatbotSuggestion> getSuggestions() {
        return mSuggestions;
    }
}
