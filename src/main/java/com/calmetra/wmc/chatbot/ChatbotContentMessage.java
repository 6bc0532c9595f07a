package com.calmetra.wmc.chatbot;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.dortatra.wcl.HistoryEntry;
import com.calmetra.botcommunication.entities.ChatbotContent;
import com.calmetra.wmc.chats.ui.BaseChatFragment;

/**
 * Bot Chat Card holder and renderer.
 */
final class ChatbotContentMessage extends ChatbotCardElement<ChatbotContentMessage.ContentViewHolder> {

    /**
     * Initialize the chat card element.
     *
     * @param activity  The activity hosting this card.
     * @param adapter   The chat screen.
     * @param followUp  The history entry of the message.
     * @param element   Card content.
     * @param serviceId Service id of the chatbot (not used).
     */
    ChatbotContentMessage(@NonNull Activity activity, @NonNull BaseChatFragment adapter, @NonNull HistoryEntry followUp,
                          @NonNull ChatbotContent element, @NonNull String serviceId) {
        super(activity, adapter, followUp, element);
    }

    /**
     * Content cards need no fields beyond those of the base card holder.
     */
    static class ContentViewHolder extends ChatbotCardElement.CardElementHolder {

        ContentViewHolder(View v) {
            super(v);
        }
    }

    /**
     * View type 0 identifies content cards to the list adapter. SuggestionsMessage uses 32.
     */
    @Override
    public int getViewType() {
        return 0;
    }
}
