package com.calmetra.wmc.database.entities;

/**
 * Mute state of a conversation under the name some callers use; the members stand in
 * {@link GroupChatMuteNotification}.
 */
public class PeerMute extends GroupChatMuteNotification {

    private String peer;

    public PeerMute(String peer, long timestamp, long muteDuration) {
        super(peer, timestamp, muteDuration);
        this.peer = peer;
    }

    public PeerMute(String peer, long muteDuration) {
        super(peer, muteDuration);
        this.peer = peer;
    }

    @Override
    public String getPeer() {
        return peer;
    }

    public void setPeer(String peer) {
        this.peer = peer;
    }
}
