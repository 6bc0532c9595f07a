package com.calmetra.wmc.webaccess.listeners;

import android.util.Pair;

import com.calmetra.wmc.webaccess.objects.WebCapabilities;
import com.calmetra.wmc.webaccess.objects.WebConversation;
import com.calmetra.wmc.webaccess.objects.WebState;
import com.calmetra.wmc.webaccess.objects.WebUri;

import java.util.List;

/**
 * Events from the chat component, delivered to the listener given to IWebAccessChat.subscribe.
 */
public interface WebAccessChatEventsListener
{

    void onGroupChatMuted(String groupUri, long muteTime);

    void onGroupChatUnmuted(String groupUri);

    void onCurrentActiveChat(String activeChat);

    /**
     * Each participant is paired with its WebState, the same pairing used by delivery states.
     */
    void onEventGroupChatParticipantsUpdated(String groupUri, List<Pair<WebUri, WebState>> participants);

    void onEventUserIsTyping(long contactId, String contactNumber, boolean isTyping);

    /**
     * Group counterpart of onEventUserIsTyping, with the groupUri added.
     */
    void onEventParticipantIsTyping(String groupUri, long contactId, String contactNumber, boolean isTyping);

    /**
     * Called when a group chat is updated(subject,icon,icon url).
     *
     * @param groupChat groupChat to be updated.
     */
    void onEventGroupChatUpdated(WebConversation groupChat);

    /**
     * Called updated capabilities of a destination.
     *
     * @param capabilities capabilities.
     */
    void onCapabilitiesUpdate(WebCapabilities capabilities);
}
