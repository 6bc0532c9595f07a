/*
 * Stand-in (engine): see EngineStandIn. A group chat message made by the stand-in answers as the
 * chat message it is (ShadowChatMessage), its peer being the group; it was sent by this user (no
 * other sender) and has no participant states yet.
 */
package com.dortatra.wcl.standin;

import android.util.Pair;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Implements(value = GroupChatMessage.class, isInAndroidSdk = false)
public class ShadowGroupChatMessage extends ShadowChatMessage {
    @Implementation
    protected URI getGroupChatURI() {
        return getPeer();
    }

    @Implementation
    protected URI getFrom() {
        return null;
    }

    @Implementation
    protected Map<URI, Pair<ChatMessage.State, Date>> getParticipantsStates() {
        return new HashMap<>();
    }
}
