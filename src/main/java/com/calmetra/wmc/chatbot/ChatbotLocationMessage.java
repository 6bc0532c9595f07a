/*
 * Renders a chatbot location message and keeps it current by listening for location state changes
 * of the chat's contact. The constructor subscribes once and release drops the subscription. Each
 * callback for this balloon's own location rewrites the stored bot message and then refreshes the
 * list on the UI thread.
 */
package com.calmetra.wmc.chatbot;

import android.app.Activity;

import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.api.ConversationAPI;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.balloon.PlainLocationRenderer;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.utils.UiThreadUtils;

public class ChatbotLocationMessage extends PlainLocationRenderer implements ConversationAPI.EventLocationStateChangedCallback {

    /**
     * Held from construction until release; null means not subscribed, which lets getBubbleMargins
     * skip a second subscribe.
     */
    private EventSubscription subscription;

    public ChatbotLocationMessage(Activity activity, BaseChatFragment baseChatFragment, HistoryEntry mainEntry, HistoryEntry followUpEntry) {
        super(activity, baseChatFragment, mainEntry, followUpEntry);

        getBubbleMargins();
    }

    // Subscribes once to location state changes of the chat's contact
    private void getBubbleMargins() {
        if (subscription == null) {
            subscription = COMLibApp.comLibInstance().apis().conversation().subscribeLocationStateChangedEventByURI(this, 3, adapter.getContactUri());
        }
    }

    // The chat list has dropped this balloon, so it stops following the contact's locations
    @Override
    public void release() {
        COMLibApp.comLibInstance().apis().conversation().unsubscribe(subscription);
        subscription = null;
    }

    @Override
    public void onEventLocationStateChanged(int locationID, final Location location) {
        Location base = getLocation();
        // Events for other locations of the same contact are ignored by comparing their ids with
        // the location this balloon shows.
        if (location.getId() == base.getId()) {
            UiThreadUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The stored bot message is updated first, then its content entry is read back
                    // and set into the balloon, and only then does the adapter redraw.
                    ChatUtils.updateChatbotMessageContent(getBotEntry(), location);
                    HistoryEntry content = HistoryEntryUtils.getChatbotMessageContent(getBotEntry());
                    chatEntry.setEntry(content);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
