package com.calmetra.wmc.chats.controllers;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.URI;

import java.util.Set;

/**
 * Chat controller callback
 */
public interface ChatControllerCallback {

    /**
     * Sets up regular single chat with contact
     *
     * @param recipient recipient contact
     */
    void setupChat(URI recipient);

    /**
     * Starts the process to display a dialog to the user and request a title for the chat
     */
    void requestSubject(Set<URI> sendTo);

    /**
     * Sets up a new group chat from an existing group chat uri
     */
    void setupGroupChat(GroupChatInfo groupChatInfo, boolean shouldLoadHistory);

    /**
     * Updates group chat info
     */
    void updateGroupChatInfo(GroupChatInfo groupChatInfo);

    /**
     * Add chat message
     *
     * @param chatMessage chat message
     */
    void addChatMessage(ChatMessage chatMessage);

    /**
     * Update chat message
     *
     * @param chatMessage chat message
     */
    void updateChatMessage(ChatMessage chatMessage);

    /**
     * Add group chat message
     *
     * @param groupChatMessage   group chat message
     */
    void addGroupChatMessage(GroupChatMessage groupChatMessage);

    /**
     * Update group chat message
     *
     * @param groupChatMessage   group chat message
     */
    void updateGroupChatMessage(GroupChatMessage groupChatMessage);

    /**
     * Show contact is typing
     *
     * @param contact contact
     */
    void showTyping(URI contact);

    /**
     * Hide contact is typing
     *
     * @param contact contact
     */
    void hideTyping(URI contact);

    /**
     * Update group chat participant
     *
     * @param groupChatParticipant group chat participant
     */
    void updateParticipant(GroupChatParticipant groupChatParticipant);
}
