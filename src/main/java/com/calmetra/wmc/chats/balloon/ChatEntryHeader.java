/*
 * Holds display-ready header text for one chat entry: the contact name resolved from a URI, plus
 * date and time strings formatted once from a single Date. One constructor records a chat message
 * state and the other a file transfer disposition state, so one of the two state getters returns
 * null.
 */
package com.calmetra.wmc.chats.balloon;

import android.support.annotation.NonNull;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.Date;

public class ChatEntryHeader implements Comparable<ChatEntryHeader> {

    private String contactName;
    private String formattedDate;
    private String formattedTime;
    private ChatMessage.State state;
    private FileTransferInfo.DispositionState ftState;

    /**
     * Name, date and time are computed here and never change afterwards; ftState stays null for
     * headers built this way.
     */
    public ChatEntryHeader(URI aUri, ChatMessage.State aState, Date aDate) {
        contactName = ContactUtils.getContactName(aUri);
        formattedDate = AppUtils.getSimpleFormattedDate(AppContextHolder.getContext(), aDate);
        formattedTime = AppUtils.getFormattedTime(aDate);
        state = aState;
    }

    public ChatEntryHeader(URI aUri, FileTransferInfo.DispositionState aState, Date aDate) {
        contactName = ContactUtils.getContactName(aUri);
        formattedDate = AppUtils.getSimpleFormattedDate(AppContextHolder.getContext(), aDate);
        formattedTime = AppUtils.getFormattedTime(aDate);
        ftState = aState;
    }

    public String getName() {
        return contactName;
    }

    public String getDate() {
        return formattedDate;
    }

    public String getTime() {
        return formattedTime;
    }

    public ChatMessage.State getState() {
        return state;
    }

    public FileTransferInfo.DispositionState getFtState() {
        return ftState;
    }

    /**
     * Orders by String.compareTo on the resolved names alone, so it is case-sensitive, and two
     * headers for the same contact compare as equal whatever their dates.
     */
    @Override
    public int compareTo(@NonNull ChatEntryHeader aChatEntryHeader) {
        return contactName.compareTo(aChatEntryHeader.getName());
    }

}
