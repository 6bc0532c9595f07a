package com.calmetra.botcommunication.entities;

/**
 * A carousel of general cards. Card width is 0 small or 1 medium.
 */
public class ChatbotGeneralCardCarousel extends ChatbotGeneralCard {

    private int mCardWidth;

    public int getCardWidth() {
        return mCardWidth;
    }

    public void setCardWidth(int cardWidth) {
        mCardWidth = cardWidth;
    }
}
