/*
 * Stand-in (engine): see EngineStandIn. The engine's group chats: a group started with its
 * participants and subject is kept (URI sip:groupN@conference.standin.invalid;user=conference,
 * connected, the caller its owner) and handed back through the caller's callback; its info is
 * answered for a kept group (an unknown group gets no answer); invited participants are added,
 * and leaving closes the group; a message sent to a group is kept in its history (queued) and
 * handed back through the caller's callback. Each operation is kept in EngineStandIn.events()
 * ("group-create:<uri>:<subject>:<participants>", "group-invite:<uri>:<participants>",
 * "group-leave:<uri>", "group-send:<uri>:<content>"). Answers come on the engine's thread; nothing
 * is sent.
 */
package com.dortatra.wcl.standin;

import android.os.Handler;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.GroupChatAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = GroupChatAPI.class, isInAndroidSdk = false)
public class ShadowGroupChatAPI {
    private static final AtomicInteger sNextGroup = new AtomicInteger(1);
    private static final Map<String, GroupChatInfo> sGroups = new LinkedHashMap<>();

    /** Runs an answer on the engine's thread, as the engine calls back. */
    static void answer(Runnable answer) {
        new Handler(COMLibApp.getLooper()).post(answer);
    }

    /** A new kept group with the given participants and subject. */
    static GroupChatInfo start(GroupChatInfo.GroupChatType type, Set<URI> participants, byte[] subject) {
        int id = sNextGroup.getAndIncrement();
        GroupChatInfo info = new GroupChatInfo();
        info.setId(id);
        info.setAccId(1);
        info.setUri(COMLibApp.comLibInstance().uri()
                .builder("sip:group" + id + "@conference.standin.invalid;user=conference").build());
        info.setType(type);
        info.setSubject(subject != null ? new String(subject, StandardCharsets.UTF_8) : "");
        info.setState(GroupChatInfo.GroupChatState.GC_STATE_CONNECTED);
        info.setHistoryTimestamp(new Date());
        info.setParticipants(new LinkedHashSet<GroupChatParticipant>());
        info.setSupportedMediaTypes(new LinkedHashSet<MediaType>());
        info.setSupportedFeatures(new LinkedHashSet<String>());
        ReflectionHelpers.setField(info, "m_owner", true);
        add(info, participants, GroupChatParticipant.GroupChatParticipantState.GCP_STATE_CONNECTED);
        synchronized (sGroups) {
            sGroups.put(info.getUri().toString(), info);
        }
        EngineStandIn.event("group-create", info.getUri() + ":" + info.getSubject() + ":" + participants);
        return info;
    }

    /** The kept group with this URI, or null. */
    static GroupChatInfo group(URI uri) {
        synchronized (sGroups) {
            return uri != null ? sGroups.get(uri.toString()) : null;
        }
    }

    /** Adds invited participants to a kept group; false for an unknown group. */
    static boolean invite(URI uri, Collection<URI> participants) {
        EngineStandIn.event("group-invite", uri + ":" + participants);
        GroupChatInfo info = group(uri);
        if (info != null) {
            add(info, participants, GroupChatParticipant.GroupChatParticipantState.GCP_STATE_INVITED);
        }
        return info != null;
    }

    /** Closes a kept group; false for an unknown group. */
    static boolean leave(URI uri) {
        EngineStandIn.event("group-leave", uri);
        GroupChatInfo info = group(uri);
        if (info != null) {
            info.setState(GroupChatInfo.GroupChatState.GC_STATE_CLOSED);
        }
        return info != null;
    }

    /** Keeps a message sent to a group in the group's history (event and entry); the message. */
    static GroupChatMessage keepSent(URI group, byte[] content, MediaType contentType, ChatMessage.Tech tech) {
        String text = content != null ? new String(content, StandardCharsets.UTF_8) : "";
        EngineStandIn.event("group-send", group + ":" + text);
        GroupChatMessage message = ShadowChatMessage.make(GroupChatMessage.class, group, text, contentType, tech,
                "", false, ChatMessage.State.STATE_PENDING);
        HistoryEntry header = new HistoryEntryData<GroupChatMessage>(group, new HistoryID(HistoryDefinitions.HISTORY_ENTRY_CHAT,
                message.getId()), true, String.valueOf(message.getTimestamp().getTime()), message.getTimestamp());
        EngineStandIn.keepHistory(new HistoryEntryData<GroupChatMessage>(header, message));
        return message;
    }

    private static void add(GroupChatInfo info, Collection<URI> participants,
                            GroupChatParticipant.GroupChatParticipantState state) {
        for (URI uri : participants) {
            GroupChatParticipant participant = new GroupChatParticipant();
            participant.setUri(uri);
            participant.setState(state);
            info.getParticipants().add(participant);
        }
    }

    @Implementation
    protected void sendMessage(GroupChatAPI.SendMessageCallback callback, URI groupChat, byte[] content,
                               MediaType contentType, ChatMessage.Tech tech, String opaqueTag) {
        GroupChatMessage message = keepSent(groupChat, content, contentType, tech);
        if (callback != null) {
            callback.onMessageSent(message);
        }
    }

    @Implementation
    protected void startGroupChat(final GroupChatAPI.GroupChatUpdatedCallback callback, GroupChatInfo.GroupChatType type,
                                  Set<URI> participants, byte[] subject, String opaqueTag) {
        final GroupChatInfo info = start(type, participants, subject);
        answer(new Runnable() {
            @Override
            public void run() {
                callback.onGroupChatUpdated(info);
            }
        });
    }

    @Implementation
    protected void getGroupChatInfo(final GroupChatAPI.GroupChatInfoCallback callback, URI groupChat, boolean refresh) {
        final GroupChatInfo info = group(groupChat);
        if (info != null) {
            answer(new Runnable() {
                @Override
                public void run() {
                    callback.onGroupChatInfo(info);
                }
            });
        }
    }

    @Implementation
    protected void inviteParticipants(final GroupChatAPI.GroupChatParticipantActionCallback callback, URI groupChat,
                                      java.util.List<URI> toInvite) {
        final boolean done = invite(groupChat, toInvite);
        answer(new Runnable() {
            @Override
            public void run() {
                callback.onGroupChatParticipantAction(done);
            }
        });
    }

    @Implementation
    protected void leaveGroupChat(final GroupChatAPI.GroupChatLeaveCallback callback, URI groupChat) {
        final boolean done = leave(groupChat);
        answer(new Runnable() {
            @Override
            public void run() {
                callback.onGroupChatLeft(done);
            }
        });
    }
}
