package com.calmetra.wmc.chatbot;

import android.app.Activity;

import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.api.ConversationAPI;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.balloon.MessageEntryFileTransfer;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.utils.UiThreadUtils;

/**
 * This {@link MessageEntryFileTransfer} item represents a File Transfer sent by a chat bot.
 */
public class ChatbotFileTransferMessage extends MessageEntryFileTransfer implements ConversationAPI.EventFileTransferStateChangedCallback {

    /**
     * Set once per instance; subscribeFileTransferEvents does nothing if it is already set.
     */
    private EventSubscription subscription;

    /**
     * Constructor of the class
     */
    public ChatbotFileTransferMessage(Activity activity, BaseChatFragment ownChatFragment, HistoryEntry ftEntry, HistoryEntry botEntry) {
        super(activity, ownChatFragment, ftEntry, botEntry);

        subscribeFileTransferEvents();
    }

    private void subscribeFileTransferEvents() {
        if (subscription == null) {
            // The subscription is filtered by contact only, so onEventFileTransferStateChanged
            // still compares transfer ids.
            subscription = COMLibApp.comLibInstance().apis().conversation().subscribeFilteredFileTransferStateChangedEvent(this, adapter.getContactUri());
        }
    }

    /**
     * The chat list has dropped this item, so it stops following the contact's file transfers.
     */
    @Override
    public void release() {
        COMLibApp.comLibInstance().apis().conversation().unsubscribe(subscription);
        subscription = null;
    }

    @Override
    public void onEventFileTransferStateChanged(final FileTransferInfo fileTransferInfo) {
        FileTransferInfo ownFileTransferInfo = getFileTransferInfo();
        if (fileTransferInfo.getId() == ownFileTransferInfo.getId()) {
            // Cache and adapter updates run on the UI thread. The chatbot cache is updated first,
            // so the content entry read back next reflects the new state.
            UiThreadUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    //Use WMC utility to store the updated File Transfer into ChatbotChat cache
                    ChatUtils.updateChatbotMessageContent(getBotEntry(), fileTransferInfo);

                    //Refresh entry value (EntryData) and inform adapter
                    HistoryEntry historyEntry = HistoryEntryUtils.getChatbotMessageContent(getBotEntry());
                    chatEntry.setEntry(historyEntry);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
