/*
 * Declares what a chat host supplies: the hosting fragment and activity, the contact URI and its
 * availability, the current technology and whether it can be switched, plus callbacks for sharing,
 * forwarding, file-transfer progress and state, chat background, video loading and sticker
 * updates.
 */
package com.calmetra.wmc.chats.controller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.URI;

/**
 * Interface to communicate with the chat host.
 */
public interface ChatHost {

    Fragment getFragment();

    FragmentActivity getActivity();

    URI getContactUri();

    String getTechType();

    boolean isContactAvailable();

    void setTechType(String techType);

    void startShare(int share);

    void setMessageForward(HistoryEntry entry);

    void onEventFileTransferProgress(int notificationId, int percentage);

    void onEventFileTransferStateChanged(FileTransferInfo fileTransfer);

    void handleSelectedChatBackground(String fileName);

    void onVideoLoadingFinished();

    void onVideoLoadingStarted();

    void updateRecentSticker(String selectedStickerFileName);

    boolean isTechSwitchAvailable();

    String getPluginMessageReceiver();

}
