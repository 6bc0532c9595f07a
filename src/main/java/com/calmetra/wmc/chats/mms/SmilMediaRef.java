package com.calmetra.wmc.chats.mms;

/**
 * A media file of a SMIL slide with the region it is shown in. Files sort by priority (the top of
 * their region), so a slide reads from top to bottom.
 */
public class SmilMediaRef implements Comparable<SmilMediaRef> {

    private final String regionId;
    private final String src;
    private final int priority;

    public SmilMediaRef(String regionId, String src, int priority) {
        this.regionId = regionId;
        this.src = src;
        this.priority = priority;
    }

    public String getSrc() {
        return src;
    }

    @Override
    public int compareTo(SmilMediaRef other) {
        return priority < other.priority ? -1 : (priority == other.priority ? 0 : 1);
    }
}
