/*
 * Conversation summary that bundles its address, type, preview text, unread count, subject, state,
 * tech value, per-participant states and the last entry. It is built with the nested Builder and
 * read back through getters only.
 */
package com.calmetra.wmc.webaccess.objects;

import android.util.Pair;

import java.util.List;

public class WebConversation {

    /**
     * Address of the conversation as a WebUri, carrying peer, alias and contact id.
     */
    private WebUri uri;
    private String type;
    private String textPreview;
    private Integer unreadCount;
    private Long timestamp;
    private String subject;
    private String state;
    private String tech;
    /**
     * Each pair links a participant's WebUri to that participant's WebState, which holds a state
     * string and a timestamp. The list reference is kept as given.
     */
    private List<Pair<WebUri, WebState>> participants;
    /**
     * Full WebEntry for the last item. It sits beside textPreview, which is set separately and not
     * derived from it.
     */
    private WebEntry lastMessage;

    public WebConversation(Builder builder) {
        uri = builder.uri;
        type = builder.type;
        textPreview = builder.textPreview;
        unreadCount = builder.unreadCount;
        timestamp = builder.timestamp;
        subject = builder.subject;
        state = builder.state;
        tech = builder.tech;
        participants = builder.participants;
        lastMessage = builder.lastMessage;
    }

    public WebUri getUri() {
        return uri;
    }

    public String getType() {
        return type;
    }

    public String getTextPreview() {
        return textPreview;
    }

    /**
     * Boxed, so null when unset, and unboxing it to int without a check would throw.
     */
    public Integer getUnreadCount() {
        return unreadCount;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getSubject() {
        return subject;
    }

    public String getState() {
        return state;
    }

    public String getTech() {
        return tech;
    }

    public List<Pair<WebUri, WebState>> getParticipants() {
        return participants;
    }

    public WebEntry getLastMessage() {
        return lastMessage;
    }

    /**
     * Setters may be called in any order and any number of times, and the last value wins. Fields
     * that are never set reach the conversation as null.
     */
    public static class Builder {

        private WebUri uri;
        private String type;
        private String textPreview;
        private Integer unreadCount;
        private Long timestamp;
        private String subject;
        private String state;
        private String tech;
        private List<Pair<WebUri, WebState>> participants;
        private WebEntry lastMessage;

        public WebConversation build() {
            return new WebConversation(this);
        }

        public Builder setUri(WebUri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setTextPreview(String textPreview) {
            this.textPreview = textPreview;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setUnreadCount(Integer unreadCount) {
            this.unreadCount = unreadCount;
            return this;
        }

        public Builder setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public Builder setTech(String tech) {
            this.tech = tech;
            return this;
        }

        public Builder setParticipants(List<Pair<WebUri, WebState>> participants) {
            this.participants = participants;
            return this;
        }

        public Builder setLastMessage(WebEntry lastMessage) {
            this.lastMessage = lastMessage;
            return this;
        }

    }

}
