/*
 * Binds one element of a chatbot card into a RecyclerView holder supplied by the card's inner
 * adapter. The element has a title, a description and a list of suggestion buttons.
 * onBindViewHolder first stores the holder, position, shared minimum height, element count and
 * recycler on the instance, then binds the parts. setTitle, bindDescription, bindSuggestions and
 * the long-press listener all read those stored fields, so the stores must happen first.
 * resetHolder clears the holder and position when the inner view is recycled. getView returns
 * null; elements are drawn only through onBindViewHolder.
 */
package com.calmetra.wmc.chatbot;

import android.app.Activity;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dortatra.wcl.HistoryEntry;
import com.calmetra.botcommunication.entities.ChatbotContent;
import com.calmetra.botcommunication.entities.IChatbotSuggestion;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.MessageEntryBalloonContainerView;

import java.util.List;

/**
 * Subclasses choose the holder type T; each instance keeps the last holder bound to it until
 * resetHolder runs.
 */
abstract class ChatbotCardElement<T extends ChatbotCardElement.CardElementHolder> extends MessageItem2 {

    ChatbotContent content;
    T holder;
    Activity activity;
    RecyclerView recyclerView;
    /**
     * Index of this element inside the card's inner list, or RecyclerView.NO_POSITION after
     * resetHolder.
     */
    int position;
    /**
     * Number of elements in the card. When it is 1, title and description have no line cap;
     * otherwise each is capped at two lines.
     */
    int itemCount;
    /**
     * Minimum height given to the suggestion list, so every element in a card is as tall as the
     * one with the most buttons.
     */
    private int minHeight;

    ChatbotCardElement(@NonNull Activity activity, @NonNull BaseChatFragment baseChatFragment, @NonNull HistoryEntry message, @NonNull ChatbotContent content) {
        super(message);
        this.activity = activity;
        // The inherited adapter field holds the chat fragment, which later builds the suggestion
        // adapter and shows the long-press dialog.
        this.adapter = baseChatFragment;

        this.content = content;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter) {
        return null;
    }

    @CallSuper
    @UiThread
    public void onBindViewHolder(@NonNull T holder, int position, final int entryPosition, int minHeight, int itemCount, @NonNull RecyclerView recyclerView) {
        // These fields are stored before any binding because the bind helpers and the long-press
        // callback read them rather than taking parameters.
        this.holder = holder;
        this.position = position;
        this.minHeight = minHeight;
        this.recyclerView = recyclerView;
        this.itemCount = itemCount;

        // Title
        setTitle(this.holder.titleView, content.getTitle());

        // Description
        bindDescription(this.holder.textView, content.getDescription());

        // Suggestions
        bindSuggestions(this.holder.buttonsRecycler, content.getSuggestions(), adapter);

        // entryPosition is the chat-list position of the whole card, not this element's index, so
        // the long-press dialog acts on the card message.
        setLongPressListener(entryPosition);
    }

    @CallSuper
    void resetHolder(T holder, int position) {
        // Subclasses that override this must call super so the recycled holder is no longer
        // referenced by this element.
        this.holder = null;
        this.position = RecyclerView.NO_POSITION;
    }

    @NonNull
    protected ChatbotContent getContent() {
        return content;
    }

    private void bindSuggestions(RecyclerView recyclerView, List<IChatbotSuggestion> suggestions, BaseChatFragment fragment) {
        //Set minimum height to the buttons, to match the element with the tallest suggestions container
        if (recyclerView.getMinimumHeight() != minHeight) recyclerView.setMinimumHeight(minHeight);
        // Null or empty suggestions hide the list with GONE, so it takes no space even though its
        // minimum height was set just above.
        if (suggestions != null && !suggestions.isEmpty()) {
            // The recycler keeps its adapter across rebinds. It is created once with the
            // fragment's contact URI; later binds only swap in the new suggestion list.
            SuggestionAdapter adapter = (SuggestionAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new SuggestionAdapter(this.adapter, suggestions, fragment.getContactUri());
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setSuggestions(suggestions);
            }
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    public void setTitle(FontTextView titleView, String title) {
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            // Example: with itemCount 3 the title is cut to 2 lines; with itemCount 1 it may use
            // any number of lines.
            titleView.setMaxLines(itemCount == 1 ? Integer.MAX_VALUE : 2);
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    private void bindDescription(FontTextView textView, String description) {
        if (TextUtils.isEmpty(description)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setMaxLines(itemCount == 1 ? Integer.MAX_VALUE : 2);
            textView.setText(description);
            textView.setVisibility(View.VISIBLE);
        }
    }

    private void setLongPressListener(final int entryPosition) {
        // A listener is installed on every bind, carrying that bind's entryPosition; onSelect does
        // nothing.
        holder.balloonWrapper.setMessageEntryContainerClickListener(new MessageEntryBalloonContainerView.OnMessageEntryContainerClickEvents() {
            @Override
            public void onSelect() {
            }

            @Override
            public void onLongPress() {
                adapter.showLongClickDialog(entryPosition, recyclerView);
            }
        });
    }

    /**
     * Looks up the views shared by both element layouts. The buttons list gets its layout manager
     * without a null check, so every inflated item layout needs ll_element_buttons.
     */
    static class CardElementHolder extends RecyclerView.ViewHolder {

        public ViewGroup messageContainer;
        public RelativeLayout inflateContainer;
        public MessageEntryBalloonContainerView balloonWrapper;
        public FontTextView titleView;
        public FontTextView textView;
        public RecyclerView buttonsRecycler;

        CardElementHolder(View loadedView) {
            super(loadedView);

            messageContainer = loadedView.findViewById(R.id.ll_message_container);
            inflateContainer = loadedView.findViewById(R.id.ll_message_inflate);
            balloonWrapper = loadedView.findViewById(R.id.ll_message_wrapper);
            titleView = loadedView.findViewById(R.id.tv_title);
            textView = loadedView.findViewById(R.id.tv_text);
            buttonsRecycler = loadedView.findViewById(R.id.ll_element_buttons);

            LinearLayoutManager layoutManager = new LinearLayoutManager(loadedView.getContext());
            layoutManager.setStackFromEnd(true); //Lay out the recycler view items starting from the bottom

            buttonsRecycler.setLayoutManager(layoutManager);
        }
    }
}
