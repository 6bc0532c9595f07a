package com.calmetra.wmc.chats.controllers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;

/**
 * Bridge from file transfer handling to the chat screen. It carries transfer state and progress
 * events, exposes the hosting support-library Fragment and FragmentActivity, reports composer
 * state (current input composer, cleared text, contact availability, tech type) and triggers
 * screen actions such as sending, sharing, previews and dismissing dialogs. Progress events report
 * currentValue against maxValue alongside the progress figure.
 */
public interface FileTransferControllerCallback {

    /**
     * Notifies the reception of FileTransfer info
     *
     * @param fileTransferInfo FileTransfer info object
     */
    void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo);

    /**
     * Notifies the progress of a FileTransfer
     *
     * @param progress       progress
     * @param currentValue   current value
     * @param maxValue       max value
     */
    void onEventFileTransferProgress(int progress, long currentValue, long maxValue);

    /**
     * Gets fragment
     *
     * @return fragment
     */
    Fragment getFragment();

    /**
     * Gets activity
     *
     * @return activity
     */
    FragmentActivity getActivity();

    /**
     * Sets message forward entry
     *
     * @param forwardEntry entry
     */
    void setMessageForward(Entry forwardEntry);

    /**
     * Gets separator line position
     *
     * @return separator position
     */
    float getSeparatorPosition();

    /**
     * Sends file transfer message
     */
    void sendComposerFileTransfer();

    /**
     * Gets technology type to be used in the message
     *
     * @return technology
     */
    ChatUtils.TECH_TYPE getTechType();

    /**
     * Hides file transfer input composer view
     */
    void hideFileTransferInputComposer();

    /**
     * Handles bitmap path of selected chat background
     *
     * @param path bitmap path
     */
    void handleSelectedChatBackground(String path);

    /**
     * Gets chat selected option
     *
     * @return selected option
     */
    BaseChatFragment.InputComposer getCurrentInputComposerType();

    /**
     * Share action
     * @param shareAction share action
     */
    void startShare(BaseChatFragment.ShareAction shareAction);

    /**
     * Add file preview image
     *
     * @param absoluteImagePath absolute image path
     * @param isPending         true if message ia pending, false otherwise
     */
    void addFilePreview(String absoluteImagePath, boolean isPending);

    /**
     * Check if contact is available
     *
     * @return true if contact is available, false otherwise
     */
    boolean isContactAvailable();

    /**
     * Check if input text is cleared
     *
     * @return true if input text is cleared, false otherwise
     */
    boolean isInputTextCleared();

    /**
     * Dismiss other options dialog
     */
    void dismissDialog();
}
