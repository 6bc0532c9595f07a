package com.calmetra.wmc.chats.controller;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.dortatra.wcl.URI;

import java.util.Set;

/**
 * View interface for the chat.
 */
public interface ChatView {

    /**
     * Set up chat thread.
     *
     * @param contact The contact to chat with.
     */
    void setupChat(URI contact);

    /**
     * Request subject of new group chat from user.
     *
     * @param recipients The recipients of the new group chat.
     */
    void requestSubject(Set<URI> recipients);

    /**
     * Add chat message to thread.
     *
     * @param chatMessage The chat message to add.
     */
    void addChatMessage(ChatMessage chatMessage);

    /**
     * Update chat message in thread.
     *
     * @param chatMessage The chat message to update.
     */
    void updateChatMessage(ChatMessage chatMessage);

    /**
     * Set up group chat.
     */
    public void setupGroupChat(GroupChatInfo groupChatInfo, boolean isBackPressed);

    /**
     * Update group chat info.
     *
     * @param groupChatInfo The group chat info bundle.
     */
    public void updateGroupChatInfo(GroupChatInfo groupChatInfo);

    /**
     * Add group chat message to thread.
     *
     * @param groupChatMessage The group chat message to add.
     */
    void addGroupChatMessage(GroupChatMessage groupChatMessage);

    /**
     * Update group chat message in thread.
     *
     * @param groupChatMessage The group chat message to update.
     */
    void updateGroupChatMessage(GroupChatMessage groupChatMessage);

    /**
     * Update group participants.
     *
     * @param participantsBundle Participants that has been added/remove from the group chat.
     */
    void updateParticipants(GroupChatParticipantsBundle participantsBundle);

    /**
     * Sets top title chat is typing.
     *
     * @param typer Remote chat, which typed.
     */
    void showTyping(URI typer);

    /**
     * Removes typing from top title chat.
     *
     * @param typer Remote chat, which stopped typing.
     */
    void hideTyping(URI typer);



    /**
     * Update participant is typing
     *
     * @param groupChatId   The group that is updated
     * @param participantId The participant that started typing
     * @param isTyping      The is typing flag
     */
    void updateParticipantIsTyping(URI groupChatId, URI participantId, boolean isTyping);

}
