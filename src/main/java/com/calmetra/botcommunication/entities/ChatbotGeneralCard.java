package com.calmetra.botcommunication.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed general purpose card: a single card or a carousel, holding its contents in order.
 */
public abstract class ChatbotGeneralCard {

    private List<ChatbotContent> mContents = new ArrayList<>();

    public List<ChatbotContent> getContents() {
        return mContents;
    }

    public void setContents(List<ChatbotContent> contents) {
        mContents = contents;
    }
}
