package com.calmetra.botcommunication.entities;

/**
 * A single general card. Orientation is 0 horizontal or 1 vertical; image alignment is 0 default,
 * 1 left or 2 right.
 */
public class ChatbotGeneralCardSingle extends ChatbotGeneralCard {

    private int mCardOrientation;
    private int mImageAlignment;

    public int getCardOrientation() {
        return mCardOrientation;
    }

    public void setCardOrientation(int cardOrientation) {
        mCardOrientation = cardOrientation;
    }

    public int getImageAlignment() {
        return mImageAlignment;
    }

    public void setImageAlignment(int imageAlignment) {
        mImageAlignment = imageAlignment;
    }
}
