package com.calmetra.wmc.chats;

import android.app.Activity;
import android.widget.ImageView;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.balloon.ParticipantSortItem;

import java.util.List;

/**
 * Chat information provider used internally
 */
public interface ChatInfoProvider {

    /**
     * Gets contact information of a given URI
     *
     * @param contactUri contact URI
     * @return Information of a contact
     */
    public Contact getContactInfo(String contactUri);

    /**
     * Returns the subject of a group chat.
     *
     * @param groupChatId Group chat ID
     * @return String Group Chat Subject
     */
    public String getGroupChatSubject(String groupChatId);

    /**
     * Get the maximum number of chars allowed when trying to send message in a Group Chat
     *
     * @return The maximum number of characters allowed
     */
    public int getGroupChatMaxMessageSize();

    /**
     * Get the maximum number of chars allowed when trying to send message in a Single Chat.
     *
     * @return The maximum number of characters allowed
     */
    public int getSingleChatMaxMessageSize();

    /**
     * Method that obtains the currently configured filter to be applied when retrieving history.
     *
     * @param hideText      true to hide text filter
     * @param hideMedia     true to hide media filter
     * @param hideGroupChat true to hide group chat filter
     * @param hideFailed    true to hide failed filter
     * @param hideSMS       true to hide sms filter
     * @return History filter value as an integer
     */
    public int getHistoryFilter(boolean hideText, boolean hideMedia, boolean hideGroupChat, boolean hideFailed, boolean hideSMS);

    /**
     * The history filter of a chat screen: the same as the five-flag form with chatbot entries
     * included.
     */
    default int getHistoryFilter(boolean withReceived, boolean withSystemEntries, boolean withCallPlusEntries, boolean withCallHistory) {
        return getHistoryFilter(withReceived, withSystemEntries, withCallPlusEntries, withCallHistory, true);
    }

    /**
     * Gets the configured timeout value for messages and file transfers.
     *
     * @return The timeout of a message/file transfer
     */
    public int getServiceProviderTimeout();

    /**
     * Get the list of allowed relation types to show in history recents.
     *
     * @return The List of {@link com.dortatra.wcl.HistoryDefinitions.RelationType} allowed to show
     */
    public List<HistoryDefinitions.RelationType> getRelationTypesHistoryFilter();

    /**
     * This method is used to get the formatted text of a chat message.
     *
     * @param chatMessage Object from which we want to retrieve the formatted text of the body.
     * @return The formatted text of the chat message.
     */
    public String getChatMessageText(ChatMessage chatMessage);

    /**
     * Method that sets the current user chat
     *
     * @param chatUri URI of the current chat
     */
    public void setCurrentChat(URI chatUri);

    /**
     * Checks if single chat messages store and forward is available
     *
     * @return true if store and forward is available, false otherwise
     */
    public boolean isSingleChatStoreAndForwardAvailable();

    /**
     * Gets the participants list as a string
     *
     * @param participantsList List of participants
     * @return String participants order list
     */
    public String getParticipantsList(List<ParticipantSortItem> participantsList);

    /**
     * Gets the contact photo
     *
     * @param activity   parent activity
     * @param id         contact ID
     * @param photo      image view
     * @param contactUri contact uri
     */
    public void getContactPhoto(final Activity activity, final long id, final ImageView photo, final URI contactUri);

    /**
     * Adds the chat part's group (Messages) to the settings list; the older settings screens call
     * it after clearing the list.
     */
    void setChatSettings();
}
