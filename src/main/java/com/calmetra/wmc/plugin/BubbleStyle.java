package com.calmetra.wmc.plugin;

/**
 * Used to store extension style information.
 */
public class BubbleStyle {

    // Used to detect the message regex. Can be null.
    private String messageRegex;

    // Message bubble image. Can be null.
    private String bubbleImage;

    // Message bubble colour. Can be null.
    private String bubbleColour;

    // Message bubble text. Can be null.
    private String bubbleText;

    /**
     * Stores the values as given, with no validation. Any of them may be null, so callers must
     * check each getter.
     */
    public BubbleStyle(String messageRegex, String bubbleImage, String bubbleColour, String bubbleText) {
        this.messageRegex = messageRegex;
        this.bubbleImage = bubbleImage;
        this.bubbleColour = bubbleColour;
        this.bubbleText = bubbleText;
    }

    public String getMessageRegex() {
        return messageRegex;
    }

    public String getBubbleImage() {
        return bubbleImage;
    }

    public String getBubbleColour() {
        return bubbleColour;
    }

    public String getBubbleText() {
        return bubbleText;
    }
}
