/*
 * Shows a chatbot introduction row in the chat list. getView reuses convertView only when its tag
 * is a ChatbotInfoHolder; otherwise it inflates chatbot_info and builds the holder. The avatar is
 * loaded with Glide from the welcome image or, when that is empty, from the icon, with a
 * placeholder shown meanwhile. The description is shown only when non-empty. Tapping the avatar
 * asks a BaseChatActivity host to show shared content.
 */
package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortatra.wcl.URI;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatActivity;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.RoundedImageView;

public class ChatbotInfoItem extends MessageItem2 {

    protected final Activity activity;
    private final Chatbot chatbot;
    private final URI uri;

    public ChatbotInfoItem(Activity activity, BaseChatFragment adapter, Chatbot chatbot, URI uri) {
        this.chatbot = chatbot;
        this.activity = activity;
        this.adapter = adapter;
        this.uri = uri;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent,
                        LayoutInflater inflater, ChatAdapter adapter) {

        ChatbotInfoHolder chatbotInfoHolder;
        // Any other tag means the view belongs to another row kind, so a fresh layout is inflated.
        if (convertView == null ||
                convertView.getTag() == null ||
                !(convertView.getTag() instanceof ChatbotInfoHolder)) {
            convertView = inflater.inflate(R.layout.chatbot_info, parent,
                    false);

            chatbotInfoHolder = new ChatbotInfoHolder();
            chatbotInfoHolder.avatar = (RoundedImageView)convertView.findViewById(R.id.iv_file_transfer_preview);
            chatbotInfoHolder.text = (TextView) convertView.findViewById(R.id.tv_text);
            chatbotInfoHolder.container = convertView.findViewById(R.id.v_chatbot_info_container);
            // Rounding is set only once, at inflation; reused avatars keep it.
            chatbotInfoHolder.avatar.setRoundedEnabled(true);
            convertView.setTag(chatbotInfoHolder);
        } else
            chatbotInfoHolder = (ChatbotInfoHolder) convertView.getTag();

        Glide.with(this.adapter)
                .load(!TextUtils.isEmpty(chatbot.getWelcomeImage()) ? chatbot.getWelcomeImage() : chatbot.getIcon())
                .placeholder(R.drawable.ic_bot_welcome_avatar)
                .into(chatbotInfoHolder.avatar);

        chatbotInfoHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the hosting activity is not a BaseChatActivity.
                if (activity instanceof BaseChatActivity)
                    ((BaseChatActivity)activity).showSharedContent(true);
            }
        });

        // Hidden rather than left empty when there is no description, which also clears a
        // description left on a reused view.
        if (!TextUtils.isEmpty(chatbot.getDescription())) {
            chatbotInfoHolder.text.setVisibility(View.VISIBLE);
            chatbotInfoHolder.text.setText(chatbot.getDescription());
        } else {
            chatbotInfoHolder.text.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getViewType() {
        return 30;
    }

    public static class ChatbotInfoHolder {
        public RoundedImageView avatar;
        public TextView text;
        public View container;
    }
}
