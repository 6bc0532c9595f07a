package com.calmetra.wmc.chats.mms;

/**
 * A region of a SMIL layout: where on the slide a media part is drawn.
 */
public class SmilRegion {

    private final String id;
    private final int top;
    private final int left;
    private final int height;
    private final int width;
    private final String fit;

    public SmilRegion(String id, int top, int left, int height, int width, String fit) {
        this.id = id;
        this.top = top;
        this.left = left;
        this.height = height;
        this.width = width;
        this.fit = fit;
    }

    public int getTop() {
        return top;
    }
}
