/*
 * Renders the suggestion strip of a chat as a horizontal list that follows the chat's last
 * message. getView reuses or inflates the row, then shows suggestions only when the last message
 * is a history entry of type 256 with card suggestions in ChatbotMessageCache. In every other case
 * the list is hidden. The inner adapter is created on first use and refilled in place after that.
 */
package com.calmetra.wmc.chatbot;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.ChatbotMessage;
import com.dortatra.wcl.HistoryEntryData;
import com.calmetra.botcommunication.entities.IChatbotSuggestion;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.utils.ListUtils;

import java.util.List;

public class SuggestionsMessage extends MessageItem2 {

    /**
     * Stored as the row view's tag so a reused view keeps its configured RecyclerView.
     */
    private class SuggestionsHolder {
        RecyclerView recyclerView;
    }

    public SuggestionsMessage(BaseChatFragment chatAdapter) {
        adapter = chatAdapter;
    }

    @Override
    public View getView(int preview, View reuse, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter) {
        SuggestionsHolder holder;

        // If view is reused and was already set, re-use it
        if (reuse != null && reuse.getTag() != null && (reuse.getTag() instanceof SuggestionsHolder)) {
            holder = (SuggestionsHolder) reuse.getTag();
        } else {
            reuse = inflater.inflate(R.layout.chatbot_message_suggestions, parent, false);

            holder = new SuggestionsHolder();
            holder.recyclerView = (RecyclerView) reuse.findViewById(R.id.rv_quick_replies);
            // This setup runs once per inflated row: fixed size, nested scrolling turned off so
            // scrolls are not passed to the enclosing chat list, and a horizontal layout.
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setNestedScrollingEnabled(false);
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(adapter.getContext(), LinearLayoutManager.HORIZONTAL, false));

            reuse.setTag(holder);
        }

        // Retrieve last entry
        MessageItem2 lastItem = adapter.getLastMessage();
        if (lastItem == null || lastItem.getEntry() == null) {
            holder.recyclerView.setVisibility(View.GONE);
        } else if (lastItem.getEntry().getHistoryId().getEntryType() != 256) {
            holder.recyclerView.setVisibility(View.GONE);
        } else {
            List<IChatbotSuggestion> suggestions = getSuggestions(lastItem);
            if (ListUtils.isEmpty(suggestions)) {
                holder.recyclerView.setVisibility(View.GONE);
            } else {
                // A recycled row already carries an adapter, so setElements replaces its list
                // instead of building a new adapter on every bind.
                ChatbotSuggestionsAdapter replyAdapter = (ChatbotSuggestionsAdapter) holder.recyclerView.getAdapter();
                if (replyAdapter == null) {
                    replyAdapter = new ChatbotSuggestionsAdapter(suggestions, adapter, adapter.getContactUri());
                    holder.recyclerView.setAdapter(replyAdapter);
                } else {
                    replyAdapter.setElements(suggestions);
                }
                holder.recyclerView.setVisibility(View.VISIBLE);
            }
        }

        return reuse;
    }

    @Override
    public int getViewType() {
        return 32;
    }

    @Nullable
    private List<IChatbotSuggestion> getSuggestions(@NonNull MessageItem2 lastItem) {
        // Relies on getView's entry type 256 check, because it casts the entry to HistoryEntryData
        // and its data to ChatbotMessage without testing either one.
        ChatbotMessage chatbotMessage = (ChatbotMessage) ((HistoryEntryData) lastItem.getEntry()).getData();
        return ChatbotMessageCache.getInstance().getCardSuggestions(chatbotMessage);
    }
}
