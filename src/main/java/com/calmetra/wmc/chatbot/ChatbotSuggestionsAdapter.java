/*
 * Shows a chatbot's suggested replies and actions as clickable cards in a RecyclerView. Each bind
 * takes the label, click behaviour and optional icon from the suggestion type, and clicks call
 * back into the owning BaseChatFragment to send a message or run the action. The chatbot URI given
 * at construction selects both the service id used for actions and the theme color that each view
 * holder applies when it is created. setElements swaps in a whole new list.
 */
package com.calmetra.wmc.chatbot;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.URI;
import com.calmetra.botcommunication.ChatbotFactory;
import com.calmetra.botcommunication.entities.ChatbotActionBase;
import com.calmetra.botcommunication.entities.ChatbotReply;
import com.calmetra.botcommunication.entities.IChatbotSuggestion;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chatbots.ChatbotCache;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;

import java.util.List;

public class ChatbotSuggestionsAdapter extends RecyclerView.Adapter<ChatbotSuggestionsAdapter.SuggestionViewHolder> {

    private List<IChatbotSuggestion> suggestions;
    private final BaseChatFragment chatScreen;
    private URI chatbotUri;

    /**
     * The list is used as given and must not be null, because getItemCount reads its size.
     */
    ChatbotSuggestionsAdapter(List<IChatbotSuggestion> elements, BaseChatFragment chatScreen, URI uri) {
        suggestions = elements;
        this.chatScreen = chatScreen;
        this.chatbotUri = uri;
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.chatbot_message_suggestions_item,
                parent, false);

        return new SuggestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SuggestionViewHolder holder, int position) {

        IChatbotSuggestion suggestion = suggestions.get(position);

        // Views are recycled, so the icon is hidden first and shown again only for action types
        // that have one; otherwise a reused card could keep an earlier icon.
        holder.icon.setVisibility(View.GONE);

        // Type 0 is cast to ChatbotReply and type 1 to ChatbotActionBase, so an element whose
        // reported type does not match its class fails here at bind time.
        switch (suggestion.getSuggestionType()) {
            // Reply suggestion
            case 0:
                final ChatbotReply reply = (ChatbotReply) suggestion;
                holder.text.setText(reply.getDisplayText());
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the reply's response text with the suggestions MIME type. The flag
                        // passed here is true, unlike the false used for action responses.
                        chatScreen.sendChatbotMessage(ChatbotFactory.getResponse(reply),
                                MediaTypeUtils.getChatbotSuggestionsMimeType(), true);
                    }
                });
                break;

            // Action suggestion
            case 1:
                final ChatbotActionBase action = (ChatbotActionBase) suggestion;
                holder.text.setText(action.getDisplayText());
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action goes to ChatbotActionHelper first, with the service id the
                        // cache holds for this chatbot URI. Only after that is any response text
                        // sent.
                        ChatbotActionHelper.processActionClicked(chatScreen,
                                ChatbotCache.getInstance().getServiceId(chatbotUri), action);

                        // Add the response to the chatbot action to the conversation
                        String response = ChatbotFactory.getResponse(action);
                        // An action whose response is null or empty sends nothing to the
                        // conversation.
                        if (!TextUtils.isEmpty(response)) {
                            chatScreen.sendChatbotMessage(response,
                                    MediaTypeUtils.getChatbotSuggestionsMimeType(), false);
                        }
                    }
                });

                // Action types 0, 6 and 4 get the calendar, web and location icons; every other
                // action type keeps the icon hidden.
                switch (action.getType()) {
                    case 0:
                        holder.icon.setImageResource(
                                WmcApplication.getAttributeId(R.attr.imageViewIconActionCalendar));
                        holder.icon.setVisibility(View.VISIBLE);
                        break;

                    case 6:
                        holder.icon.setImageResource(
                                WmcApplication.getAttributeId(R.attr.imageViewIconActionWeb));
                        holder.icon.setVisibility(View.VISIBLE);
                        break;

                    case 4:
                        holder.icon.setImageResource(
                                WmcApplication.getAttributeId(R.attr.imageViewIconActionLocation));
                        holder.icon.setVisibility(View.VISIBLE);
                        break;

                    default:
                        holder.icon.setVisibility(View.GONE);
                        break;
                }
                break;

            // Any suggestion type other than 0 or 1 stops binding with an IllegalStateException.
            default:
                throw new IllegalStateException("Invalid suggestion type");
        }
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    public void setElements(List<IChatbotSuggestion> elements) {
        // Passing null or the same list object does nothing, so in-place changes to the current
        // list are not shown until a different list is passed.
        if (elements != null && elements != suggestions) {
            suggestions = elements;
            notifyDataSetChanged();
        }
    }

    /**
     * View Holder
     */
    public class SuggestionViewHolder extends RecyclerView.ViewHolder {

        public TextView text;

        public ImageView icon;

        public CardView container;

        /**
         * This is an inner class so it can read the adapter's chatbotUri. The theme color is
         * applied once, when the holder is created, and not on each bind.
         */
        public SuggestionViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.tv_reply_text);
            icon = (ImageView) itemView.findViewById(R.id.iv_reply_image);
            container = (CardView) itemView.findViewById(R.id.rl_quickreply_container);

            Chatbot chatbot = ChatbotsUtils.getChatbot(chatbotUri);
            if (chatbot != null) {
                int color = ChatbotsUtils.getChatbotThemeColor(chatbot);
                // A color of -1 keeps the layout's default text color and icon tint.
                if (color != -1) {
                    text.setTextColor(color);
                    ImageViewCompat.setImageTintList(icon,
                            ColorStateList.valueOf(color));
                }
            }
        }
    }
}
