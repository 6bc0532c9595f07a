package com.calmetra.wmc.chatlist;

import android.util.Pair;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ConversationAPI;
import com.dortatra.wcl.api.GroupChatAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The {@link IsTypingManager} centralize is typing information for all chats
 */
public class IsTypingManager implements
        ConversationAPI.EventUserIsTypingCallback,
        GroupChatAPI.EventParticipantIsTypingCallback {

    /**
     * The field is volatile so the double-checked locking in getInstance never hands out a partly
     * built instance.
     */
    private static volatile IsTypingManager instance = null;
    private List<URI> singleChatTypingUsers;                //is typing status for single chats
    private List<Pair<URI, URI>> groupChatTypingUsers;      //is typing status for gc chats
    private EventSubscription eventSubscription;

    private IsTypingManager() {
        singleChatTypingUsers = new ArrayList<>();
        groupChatTypingUsers = new ArrayList<>();
    }

    /**
     * Returns a IsTypingManager instance
     *
     * @return IsTypingManager
     */
    public static IsTypingManager getInstance() {
        if(instance == null) {
            synchronized (IsTypingManager.class) {
                if(instance == null) {
                    instance = new IsTypingManager();
                }
            }
        }

        return instance;
    }

    /**
     * Call this to have the IsTypingManager ready to receive UserTyping Events
     */
    public void start() {
        eventSubscription = COMLibApp.comLibInstance().apis().conversation().subscribeEventUserIsTyping(this);
        COMLibApp.comLibInstance().apis().groupChat().subscribeEventParticipantIsTyping(this);
    }

    /**
     * This is the live list, not a copy. Callback updates change what callers hold.
     */
    public List<Pair<URI,URI>> getIsTypingUsersGroupChat() {
        return groupChatTypingUsers;
    }

    public List<URI> getIsTypingUsersSingleChat() {
        return singleChatTypingUsers;
    }

    /**
     * This builds a new list of the participants typing in the given chat. It is empty for a null
     * uri or when nobody is typing.
     */
    public List<URI> getIsTypingUsersGroupChat(URI uri) {
        List<URI> uris = new ArrayList<>();
        if(uri != null) {
            for (Pair<URI, URI> pair : groupChatTypingUsers) {
                if(uri.equals(pair.first)) {
                    uris.add(pair.second);
                }
            }
        }
        return uris;
    }

    /**
     * This removes every participant entry for the chat. A null uri leaves the list unchanged.
     */
    public void removeGroupChat(URI uri) {
        if(uri != null) {
            Iterator<Pair<URI, URI>> iterator = groupChatTypingUsers.iterator();
            while (iterator.hasNext()) {
                Pair<URI, URI> pair = iterator.next();
                if(uri.equals(pair.first)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The check is an equality lookup in the single-chat list, so it is false for any contact not
     * currently marked as typing.
     */
    public boolean isTypingUserSingleChat(URI uri) {
        return singleChatTypingUsers.contains(uri);
    }

    /**
     * {@link ConversationAPI.EventUserIsTypingCallback} callback that notifies to the application that the given contact is typing.
     * @param uri URI of the contact
     * @param isTyping True if the user is typing, false if not
     */
    @Override
    public void onEventUserIsTyping(URI uri, boolean isTyping) {
        Logger.debug("IsTypingManager", "onEventUserIsTyping contact=" + uri + ";typing=" + isTyping);
        if(isTyping) {
            // Duplicates are never added, so a single remove is enough to clear the contact.
            if(!singleChatTypingUsers.contains(uri)) {
                singleChatTypingUsers.add(uri);
            }
        } else {
            if(singleChatTypingUsers.contains(uri)) {
                singleChatTypingUsers.remove(uri);
            }
        }
    }

    /**
     * {@link GroupChatAPI.EventParticipantIsTypingCallback} callback that notifies when the user is typing an message into the chat.
     *
     * @param chatId   Chat identifier
     * @param uri      URI of the participant
     * @param isTyping True if the user is typing, false if not
     */
    @Override
    public void onEventParticipantIsTyping(URI chatId, URI uri, boolean isTyping) {
        Logger.debug("IsTypingManager", "onEventParticipantIsTyping chatUri=" + chatId +"; contact=" + uri +"; typing=" + isTyping);
        // Pair equality compares both the chat and the participant, so one participant can appear
        // once per chat in several chats.
        Pair<URI,URI> pair = new Pair<>(chatId, uri);
        if(isTyping) {
            if(!groupChatTypingUsers.contains(pair)) {
                groupChatTypingUsers.add(pair);
            }
        } else {
            if(groupChatTypingUsers.contains(pair)) {
                groupChatTypingUsers.remove(pair);
            }
        }
    }
}
