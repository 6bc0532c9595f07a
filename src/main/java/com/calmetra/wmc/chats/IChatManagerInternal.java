/*
 * Declares the internal side of the chat manager. It covers capability and size-limit queries for
 * single and group chat, and text builders for message bodies, participant lists and group
 * subjects. It also has setters for the current chat, settings and notifications, history filter
 * builders, and contact photo loading. The interface holds no state and fixes no call order; all
 * behaviour lives in the implementing class.
 */
package com.calmetra.wmc.chats;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.ImageView;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessageListEntry;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.object.GroupChatParticipantContact;
import com.ixvoza.common_library.contacts.entities.Contact;

import java.util.List;

/**
 * Internal request handled by the Chat Manager 
 */
public interface IChatManagerInternal {

    public boolean isSingleChatAvailableToNonRCSContact();
  
    public boolean shouldSingleChatWarnWhenNonRCSContact();
    
    public boolean isSingleChatAvailable();

    public boolean isSingleChatSmsFallbackAvailable();

    public boolean isSingleChatStoreAndForwardAvailable();

    public boolean shouldSingleChatWarnStoreAndForward();

    public int getSingleChatMaxMessageSize();

    public int getSingleChatStandaloneMaxMessageSize();

    public boolean isGroupChatStoreAndForwardAvailable();

    public int getGroupChatMaxParticipants();
    
    public int getGroupChatMaxMessageSize();

    public boolean canGroupChatInviteOnlyWithStoreAndForward();

    public int getServiceProviderTimeout();
  
    public String getChatMessageText(ChatMessage chatMsg);

    public String getParticipantsList(List<GroupChatParticipantContact> participants);
    
    public String getGroupChatSubject(GroupChatMessageListEntry gcMessageEntry);
    
    public String getGroupChatSubject(String groupUri);

    public Contact getContactInfo(String contactUri);
    
    /**
     * Setter counterpart of getCurrentChat, which IChatManager declares.
     */
    public void setCurrentChat(URI localUri);
    
    public void setChatSettings();
    
    public void setChatNotifications();
    
    /**
     * Takes one flag per history category and returns the whole filter as a single int.
     */
    public int getHistoryFilter(boolean filterSingleChat, boolean filterGroupChat, boolean filterFileTransfer, boolean filterSMS);

    public List<HistoryDefinitions.RelationType> getRelationTypesHistoryFilter();
    
    /**
     * Returns a SpannableStringBuilder rather than a String, so the text can carry styling spans
     * alongside the participant count.
     */
    public SpannableStringBuilder getParticipantsCountWithStatusColor(Context ctx, GroupChatInfo info);

    public SpannableStringBuilder getParticipantsListWithStatusColor(Context ctx, GroupChatInfo info);

    /**
     * Returns nothing, so any loaded photo can reach the caller only through photoView.
     */
    public void getContactPhoto(Activity activity, long cacheTime, ImageView photoView, URI uri);
}
