package com.calmetra.wmc.plugin;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * Helper used to create chat uri's.
 */
public class ChatUriBuilder {

    // Message conversation id
    private String conversationId;
    // List of message participants
    private List<PluginParticipant> participants;

    /**
     * Constructor that receives the conversation id and the participant list of the current message to send.
     *
     * @param conversationId Conversation id.
     * @param participants List of participants.
     */
    public ChatUriBuilder(String conversationId, List<PluginParticipant> participants) {
        this.conversationId = conversationId;
        this.participants = participants;
    }

    /**
     * Uri separated by encoded parameters
     *
     * @return uri as string.
     */
    public String getEncodedMessage() {
        // Each participant is a number with optional alias and self parameters, percent-encoded.
        // The comma-joined list is then encoded again as the users parameter.
        String users = "";
        for (PluginParticipant participant : participants) {
            // The comma is added only when text already exists, so it separates entries and never
            // leads.
            if(!TextUtils.isEmpty(users)) {
                users += ",";
            }
            String user = participant.getNumber();
            boolean firstAttributeWasAdded = false;
            if(!TextUtils.isEmpty(participant.getAlias())) {
                // The alias is encoded here and again with the whole entry below. Alias "A B"
                // becomes A%20B, then A%2520B.
                user += "?alias=" + Uri.encode(participant.getAlias());
                firstAttributeWasAdded = true;
            }
            if(participant.isSelf()) {
                // self uses "&" only when the alias has already opened the query.
                user = user + (firstAttributeWasAdded ? "&" : "?") + "self=true";
            }
            users = users + Uri.encode(user);
        }
        // The commas between entries are encoded here too, as %2C.
        String uri = "rcs-chat:" + Uri.encode(conversationId) + "?users=" + Uri.encode(users);
        return uri;
    }
}
