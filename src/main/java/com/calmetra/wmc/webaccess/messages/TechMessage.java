/*
 * Mutable holder pairing a message id and sequence number with a ChatMessage.Tech kind and its
 * text, all assigned by the constructor.
 */
package com.calmetra.wmc.webaccess.messages;

import com.dortatra.wcl.ChatMessage;

public class TechMessage {
    public int id;
    public int sequence;
    public ChatMessage.Tech tech;
    public String text;

    public TechMessage(int id, int sequence, ChatMessage.Tech tech, String text) {
        this.id = id;
        this.sequence = sequence;
        this.tech = tech;
        this.text = text;
    }
}
