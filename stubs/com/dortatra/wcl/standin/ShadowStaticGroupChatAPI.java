/*
 * Stand-in (engine): see EngineStandIn. The static GroupChatAPI of package com.dortatra.wcl: the
 * same group chats as ShadowGroupChatAPI keeps (started, answered, invited to, left, messages sent
 * to them), answered through this API's callbacks.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Set;

@Implements(value = GroupChatAPI.class, isInAndroidSdk = false)
public class ShadowStaticGroupChatAPI {
    @Implementation
    protected static void startGroupChat(final GroupChatAPI.GroupChatUpdatedCallback callback,
                                         GroupChatInfo.GroupChatType type, Set<URI> participants, byte[] content) {
        final GroupChatInfo info = ShadowGroupChatAPI.start(type, participants, content);
        ShadowGroupChatAPI.answer(new Runnable() {
            @Override
            public void run() {
                callback.onGroupChatUpdated(info);
            }
        });
    }

    @Implementation
    protected static void getGroupChatInfo(final GroupChatAPI.GroupChatInfoCallback callback, URI groupChatNodeUri) {
        final GroupChatInfo info = ShadowGroupChatAPI.group(groupChatNodeUri);
        if (info != null) {
            ShadowGroupChatAPI.answer(new Runnable() {
                @Override
                public void run() {
                    callback.onGroupChatInfo(info);
                }
            });
        }
    }

    @Implementation
    protected static void inviteParticipants(final GroupChatAPI.GroupChatParticipantActionCallback callback,
                                             URI groupChatNodeUri, List<URI> participants) {
        final boolean done = ShadowGroupChatAPI.invite(groupChatNodeUri, participants);
        ShadowGroupChatAPI.answer(new Runnable() {
            @Override
            public void run() {
                callback.onGroupChatParticipantAction(done);
            }
        });
    }

    @Implementation
    protected static void sendMessage(GroupChatAPI.SendMessageCallback callback, URI groupChatNodeUri, byte[] content,
                                      MediaType cType, GroupChatMessage.Tech tech) {
        GroupChatMessage message = ShadowGroupChatAPI.keepSent(groupChatNodeUri, content, cType, tech);
        if (callback != null) {
            callback.onMessageSent(message);
        }
    }

    @Implementation
    protected static void leaveGroupChat(URI groupChatNodeUri) {
        ShadowGroupChatAPI.leave(groupChatNodeUri);
    }
}
