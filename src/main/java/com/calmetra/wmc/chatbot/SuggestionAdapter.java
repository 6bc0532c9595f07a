/*
 * Lists a chatbot's suggestions as tappable rows and sends or performs the one tapped. A reply row
 * sends its response text back to the bot. An action row is first carried out through
 * ChatbotActionHelper, and its response, if any, is sent afterwards. Rows take the chatbot's theme
 * colour when one is set, and setSuggestions swaps in a whole new list and redraws it.
 */
package com.calmetra.wmc.chatbot;

import android.content.res.ColorStateList;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortatra.wcl.URI;
import com.calmetra.botcommunication.ChatbotFactory;
import com.calmetra.botcommunication.entities.ChatbotActionBase;
import com.calmetra.botcommunication.entities.ChatbotReply;
import com.calmetra.botcommunication.entities.IChatbotSuggestion;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chatbots.ChatbotCache;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.utils.MediaTypeUtils;

import java.util.List;

public final class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder> {

    /**
     * Chat screen
     */
    private BaseChatFragment mChatScreen;

    /**
     * List of suggestions
     */
    private List<IChatbotSuggestion> mSuggestions;

    /**
     * Uri of the chatbot
     */
    private URI mUri;

    /**
     * Initialize a new SuggestionAdapter
     *
     * @param chatScreen chat screen that sends the selected suggestions
     * @param elements   suggestions to show
     * @param chatbotUri uri of the chatbot
     */
    SuggestionAdapter(@NonNull BaseChatFragment chatScreen, @NonNull List<IChatbotSuggestion> elements, @NonNull URI chatbotUri) {
        mChatScreen = chatScreen;
        mUri = chatbotUri;
        // The caller's list is kept as given, not copied.
        mSuggestions = elements;
    }

    @Override
    public SuggestionAdapter.SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatbot_message_general_card_suggestion_item, parent, false);
        // The chatbot URI goes to each holder so the theme colour is looked up once per created
        // row rather than on every bind.
        return new SuggestionViewHolder(v, mUri);
    }

    @Override
    public void onBindViewHolder(SuggestionViewHolder holder, int position) {
        IChatbotSuggestion element = mSuggestions.get(position);
        // Only the last row hides its separator: with three suggestions, positions 0 and 1 show
        // one and position 2 does not.
        holder.mSeparator.setVisibility(position == (mSuggestions.size() - 1) ? View.GONE : View.VISIBLE);
        switch (element.getSuggestionType()) {
            case 0:
                // reply
                bindReplyItem(holder, (ChatbotReply) element);
                break;
            case 1:
                // action
                bindActionItem(holder, (ChatbotActionBase) element);
                break;
            default:
                // Any suggestion type other than 0 or 1 fails the bind with an exception instead
                // of showing an empty row.
                throw new IllegalArgumentException("Unsupported suggestion type: " + element.getSuggestionType());
        }
    }

    @Override
    public int getItemCount() {
        return mSuggestions.size();
    }

    /**
     * Update the suggestions list
     *
     * @param suggestions new suggestions to show
     */
    void setSuggestions(@NonNull List<IChatbotSuggestion> suggestions) {
        mSuggestions = suggestions;
        notifyDataSetChanged();
    }

    @UiThread
    private void bindReplyItem(@NonNull SuggestionViewHolder holder, @NonNull final ChatbotReply item) {
        // Reply rows never show an icon; hiding it here also clears an icon left by an action row
        // that used this recycled holder.
        holder.mImage.setVisibility(View.GONE);

        holder.mText.setText(item.getDisplayText());
        holder.mText.setEnabled(true);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChatScreen.sendChatbotMessage(ChatbotFactory.getResponse(item), MediaTypeUtils.getChatbotSuggestionsMimeType(), true);
            }
        });
    }

    @UiThread
    private void bindActionItem(@NonNull SuggestionViewHolder holder, @NonNull final ChatbotActionBase item) {
        holder.mText.setText(item.getDisplayText());
        holder.mText.setEnabled(true);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs before any message is sent, and the service id is looked up in
                // the chatbot cache by URI at tap time. If ChatbotFactory gives an empty response,
                // nothing is sent.
                ChatbotActionHelper.processActionClicked(mChatScreen, ChatbotCache.getInstance().getServiceId(mUri), item);
                String response = ChatbotFactory.getResponse(item);
                if (!TextUtils.isEmpty(response)) {
                    mChatScreen.sendChatbotMessage(response, MediaTypeUtils.getChatbotSuggestionsMimeType(), false);
                }
            }
        });

        // Every branch sets the icon's visibility, so a recycled holder never keeps a previous
        // row's icon. Types 0, 4 and 6 take calendar, location and web icons from theme
        // attributes, and all other actions hide the icon.
        switch (item.getType()) {
            case 0:
                holder.mImage.setImageResource(WmcApplication.getAttributeId(R.attr.imageViewIconActionCalendar));
                holder.mImage.setVisibility(View.VISIBLE);
                break;
            case 4:
                holder.mImage.setImageResource(WmcApplication.getAttributeId(R.attr.imageViewIconActionLocation));
                holder.mImage.setVisibility(View.VISIBLE);
                break;
            case 6:
                holder.mImage.setImageResource(WmcApplication.getAttributeId(R.attr.imageViewIconActionWeb));
                holder.mImage.setVisibility(View.VISIBLE);
                break;
            default:
                holder.mImage.setVisibility(View.GONE);
        }
    }

    /**
     * ViewHolder
     */
    static class SuggestionViewHolder extends RecyclerView.ViewHolder {

        private FontTextView mText;

        private ImageView mImage;

        private View mSeparator;

        SuggestionViewHolder(View v, URI chatbotUri) {
            super(v);
            mText = (FontTextView) v.findViewById(R.id.display_text);
            mImage = (ImageView) v.findViewById(R.id.iv_reply_image);
            mSeparator = v.findViewById(R.id.v_separator);

            // The colour is applied only when the chatbot is known and its theme colour is not -1;
            // otherwise the text and icon keep the layout's default colours.
            Chatbot chatbot = ChatbotsUtils.getChatbot(chatbotUri);
            if (chatbot != null) {
                int color = ChatbotsUtils.getChatbotThemeColor(chatbot);
                if (color != -1) {
                    mText.setTextColor(color);
                    ImageViewCompat.setImageTintList(mImage, ColorStateList.valueOf(color));
                }
            }
        }
    }
}
