/*
 * Renders a chatbot general card as one chat-list row holding a horizontal RecyclerView of card
 * elements, and keeps each card's horizontal scroll position when rows are reused. getView
 * inflates or reuses the row and binds a GeneralCardAdapter that forwards each inner bind to the
 * matching ChatbotCardElement. It then binds the delete checkbox and restores the scroll position
 * saved in the fragment under the entry ID. An idle-scroll listener writes the position back
 * through saveScrollPosition. The row holder's owner field tracks which message currently drives a
 * reused view. The height passed to every element is computed once in the constructor from the
 * largest suggestion count.
 */
package com.calmetra.wmc.chatbot;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.dortatra.wcl.HistoryEntry;
import com.calmetra.botcommunication.entities.IChatbotSuggestion;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;

import java.util.List;

public class ChatbotGeneralCardMessage extends MessageItem2 {

    /**
     * Elements in display order; GeneralCardAdapter binds each one at its own index.
     */
    private List<ChatbotCardElement> elements;
    /**
     * Minimum suggestion-list height for every element, fixed at construction by getBubbleMargins.
     */
    private int cardHeight;
    /**
     * Key under which the fragment stores this card's scroll position, so the position outlives
     * the row view.
     */
    private int entryId;
    /**
     * Set after the first scroll restore for this message. The scroll listener also checks it, so
     * scrolling during the initial layout cannot overwrite the stored position.
     */
    private boolean scrolledToPosition;
    private int scrollPosition;
    private int scrollOffset;
    /**
     * Set when a reused row changes owner, so a later bind scrolls again even though
     * scrolledToPosition is already true.
     */
    private boolean needsScrollRestore;

    ChatbotGeneralCardMessage(BaseChatFragment baseChatFragment, HistoryEntry message, List<ChatbotCardElement> elements) {
        super(message);
        this.adapter = baseChatFragment;
        this.elements = elements;
        // getBubbleMargins iterates elements, so elements must be assigned before this call.
        cardHeight = getBubbleMargins();
        entryId = message.getHistoryId().getEntryId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent, LayoutInflater inflater, final ChatAdapter adapter) {
        final GeneralCardHolder holder;
        // A view with no GeneralCardHolder tag belongs to another row type, so a fresh row is
        // inflated instead of reused.
        if (view == null || view.getTag() == null || !(view.getTag() instanceof GeneralCardHolder)) {
            holder = new GeneralCardHolder();
            view = inflater.inflate(R.layout.chatbot_message_general_card, parent, false);
            holder.deleteCheckBox = view.findViewById(R.id.cb_delete);
            holder.recyclerView = view.findViewById(R.id.rv_generic_template);
            holder.container = view.findViewById(R.id.rl_container);
            holder.owner = this;
            setupRecycler(holder);
            view.setTag(holder);
        } else {
            holder = (GeneralCardHolder) view.getTag();
            // The row was last bound by another card message. Taking ownership makes the scroll
            // listener save into this message, and the flag forces a scroll restore below.
            if (holder.owner != this) {
                holder.owner = this;
                needsScrollRestore = true;
            }
        }

        // The inner adapter survives row reuse. Its row position and height are swapped in, and
        // setElements notifies a data change so every inner item rebinds with this card's
        // elements.
        GeneralCardAdapter cardAdapter = (GeneralCardAdapter) holder.recyclerView.getAdapter();
        if (cardAdapter == null) {
            cardAdapter = new GeneralCardAdapter(elements, position, cardHeight, holder.recyclerView);
            holder.recyclerView.setAdapter(cardAdapter);
        } else {
            cardAdapter.setItemPosition(position);
            cardAdapter.setCardHeight(cardHeight);
            cardAdapter.setElements(this.elements);
        }

        bindDeleteCheckBox(holder);

        //Try to restore the scroll position for this message
        Pair<Integer, Integer> entryScrollPos = this.adapter.getItemScrollPosition(entryId);
        // first is the element index and second the pixel left edge recorded by
        // saveScrollPosition.
        scrollPosition = entryScrollPos.first;
        scrollOffset = entryScrollPos.second;
        // A saved left edge is reduced by the list's left padding and the balloon's extra margin
        // before scrolling. Example: saved -120, padding 16 and margin 8 give -144. An offset of 0
        // is left as is, so a card shown from its start is not shifted.
        if (scrollOffset != 0) {
            int padding = holder.recyclerView.getPaddingLeft();
            int balloonExtraMargin = WmcApplication.getContext().getResources().getDimensionPixelSize(R.dimen.bot_balloon_left_padding);

            scrollOffset -= (padding + balloonExtraMargin);
        }

        // Only the first bind of this message scrolls and installs the listener; later binds by
        // the same owner keep the user's current scroll.
        if (!scrolledToPosition) {
            ((LinearLayoutManager) holder.recyclerView.getLayoutManager()).scrollToPositionWithOffset(scrollPosition, scrollOffset);
            scrolledToPosition = true;

            // The listener reads holder.owner rather than this, so after the row is reused it
            // saves into whichever message owns the row at that moment.
            holder.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    //Save the current scroll position if the view was already inflated and the scroll has stopped
                    if (holder.owner.scrolledToPosition && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        holder.owner.saveScrollPosition(holder);
                    }
                }
            });
        } else if (needsScrollRestore) {
            ((LinearLayoutManager) holder.recyclerView.getLayoutManager()).scrollToPositionWithOffset(scrollPosition, scrollOffset);
            needsScrollRestore = false;
        }

        return view;
    }

    /**
     * Records the first visible element and its left edge, then stores both in the fragment under
     * entryId. With no children both become 0. If no view is found for the first visible position,
     * or its position is NO_POSITION, that first visible position is kept with offset 0.
     */
    private void saveScrollPosition(GeneralCardHolder holder) {
        if (holder.recyclerView.getLayoutManager().getChildCount() > 0) {
            int firstVisibleItemPosition = ((LinearLayoutManager) holder.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            View view = holder.recyclerView.getLayoutManager().findViewByPosition(firstVisibleItemPosition);
            if (view != null) {
                scrollPosition = holder.recyclerView.getLayoutManager().getPosition(view);
            }

            if (scrollPosition != RecyclerView.NO_POSITION && view != null) {
                scrollOffset = view.getLeft();
            } else {
                scrollPosition = firstVisibleItemPosition;
                scrollOffset = 0;
            }
        } else {
            scrollOffset = 0;
            scrollPosition = 0;
        }

        adapter.setItemScrollPosition(entryId, new Pair<Integer, Integer>(scrollPosition, scrollOffset));
    }

    private void bindDeleteCheckBox(final GeneralCardHolder holder) {
        // The listener is removed before setChecked so restoring the stored selection does not
        // fire a toggle back into the fragment.
        if (adapter.isInDeleteMode()) {
            holder.deleteCheckBox.setOnCheckedChangeListener(null);
            holder.deleteCheckBox.setChecked(isSelectedForDeletion());
            holder.deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean deleteCheckboxChecked) {
                    setIsSelectedForDeletion(deleteCheckboxChecked);
                    adapter.toggleMessageFromSelectedForDeletion(ChatbotGeneralCardMessage.this, deleteCheckboxChecked);
                }
            });
            holder.deleteCheckBox.setVisibility(View.VISIBLE);
        } else {
            // Outside delete mode the listener is removed too, so a hidden checkbox on a reused
            // row cannot change any message's selection.
            holder.deleteCheckBox.setOnCheckedChangeListener(null);
            holder.deleteCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getViewType() {
        return 31;
    }

    private void setupRecycler(GeneralCardHolder holder) {
        holder.recyclerView.setNestedScrollingEnabled(true);
        // Horizontal and not reversed, so element 0 sits at the left and saved offsets are
        // measured from the left edge.
        LinearLayoutManager layoutManager = new LinearLayoutManager(adapter.getContext(), LinearLayoutManager.HORIZONTAL, false);
        holder.recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Example: elements with 1, 3 and 2 suggestions give 3 button heights plus 2 extra spacings.
     * With no suggestions anywhere, only the 2 spacings remain.
     */
    private int getBubbleMargins() {
        int maxNumberButtons = 0;
        for (ChatbotCardElement element : elements) {
            List<IChatbotSuggestion> suggestions = element.getContent().getSuggestions();
            int buttons = suggestions != null ? suggestions.size() : 0;
            maxNumberButtons = Math.max(maxNumberButtons, buttons);
        }

        //Height of the largest suggestions list plus twice the element extra spacing
        return (maxNumberButtons * WmcApplication.getContext().getResources().getDimensionPixelSize(R.dimen.bot_generic_template_element_button_height))
                + (2 * WmcApplication.getContext().getResources().getDimensionPixelSize(R.dimen.bot_generic_template_element_extra));
    }

    /**
     * Inner list adapter. Holders are created from each element's view type, and binding is
     * delegated to the element at each index.
     */
    public static class GeneralCardAdapter extends RecyclerView.Adapter<ChatbotCardElement.CardElementHolder> {

        private List<ChatbotCardElement> elements;
        private int itemPosition;

        private int cardHeight;

        private RecyclerView recyclerView;

        GeneralCardAdapter(List<ChatbotCardElement> elements, int itemPosition, int cardHeight, RecyclerView recyclerView) {
            this.elements = elements;
            this.itemPosition = itemPosition;
            this.cardHeight = cardHeight;
            this.recyclerView = recyclerView;
        }

        @Override
        public ChatbotCardElement.CardElementHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            ChatbotCardElement.CardElementHolder holder;
            // Each element's getViewType picks the layout here; any type other than 0 or 1 throws.
            switch (viewType) {
                case 1: //File Transfer
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatbot_message_general_card_file_transfer_item, parent, false);
                    holder = new FileTransferCard.FileTransferViewHolder(view);
                    break;
                case 0: //Text content
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatbot_message_general_card_text_item, parent, false);
                    holder = new ChatbotContentMessage.ContentViewHolder(view);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported general card type: " + viewType);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ChatbotCardElement.CardElementHolder holder, int position) {
            ChatbotCardElement element = elements.get(position);
            // itemPosition is the card's chat-list row and is passed as entryPosition. cardHeight
            // becomes the element's minimum suggestion height, and elements.size() decides the
            // line caps.
            element.onBindViewHolder(holder, position, itemPosition, cardHeight, elements.size(), recyclerView);
        }

        @Override
        public void onViewRecycled(ChatbotCardElement.CardElementHolder holder) {
            super.onViewRecycled(holder);
            // If the holder no longer has an adapter position, no element is reset, and that
            // element keeps its holder reference.
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                elements.get(position).resetHolder(holder, position);
        }

        @Override
        public int getItemViewType(int position) {
            return elements.get(position).getViewType();
        }

        @Override
        public int getItemCount() {
            return elements.size();
        }

        void setElements(List<ChatbotCardElement> elements) {
            // Replacing the list and notifying rebinds all visible elements, which matters when a
            // reused row now belongs to another card.
            this.elements = elements;
            notifyDataSetChanged();
        }

        void setItemPosition(int itemPosition) {
            this.itemPosition = itemPosition;
        }

        void setCardHeight(int cardHeight) {
            this.cardHeight = cardHeight;
        }
    }

    /**
     * Stored as the row view's tag. owner names the message currently bound to the row and is read
     * by the scroll listener.
     */
    public static class GeneralCardHolder {
        public CheckBox deleteCheckBox;
        RecyclerView recyclerView;
        RelativeLayout container;

        ChatbotGeneralCardMessage owner;
    }
}
