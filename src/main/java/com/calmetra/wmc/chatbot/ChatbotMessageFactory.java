package com.calmetra.wmc.chatbot;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatbotMessage;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryID;
import com.calmetra.botcommunication.ChatbotFactory;
import com.calmetra.botcommunication.entities.ChatbotContent;
import com.calmetra.botcommunication.entities.ChatbotGeneralCard;
import com.calmetra.botcommunication.entities.ChatbotGeneralCardCarousel;
import com.calmetra.botcommunication.entities.ChatbotGeneralCardSingle;
import com.calmetra.wmc.chatbots.ChatbotCache;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chats.balloon.MessageEntryText;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.utils.MediaTypeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class responsible to create instances of {@link MessageItem2} for the ChatList
 * Usage: when a new {@link ChatMessage} is received that must be rendered in bot balloon
 */
public final class ChatbotMessageFactory {

    /**
     * Creates a new {@link SuggestionsMessage} instance displayed in the chat list as a message
     * containing chatbot suggestions
     *
     * @param chatFragment The chat fragment associated with the message
     * @return message containing chatbot suggestion(s)
     */
    public static MessageItem2 makeChatbotMessageReplies(@NonNull BaseChatFragment chatFragment) {
        return new SuggestionsMessage(chatFragment);
    }

    /**
     * Creates a new message item displayed in the chat list as a message belonging to the bot
     *
     * @param activity        Activity that creates this message
     * @param ownChatFragment The chat fragment associated with the message
     * @param entry           The cached history entry containing the chat bot data
     * @return instance of {@link MessageItem2} representing a message belonging to the bot
     */
    public static MessageItem2 makeChatbotMessage(@NonNull Activity activity, @NonNull BaseChatFragment ownChatFragment, @NonNull HistoryEntry entry) {
        // The entry must be a HistoryEntryData wrapping a ChatbotMessage; any other entry fails
        // this cast.
        ChatbotMessage msg = (ChatbotMessage) ((HistoryEntryData) entry).getData();
        // Get cached entry
        HistoryEntry content = HistoryEntryUtils.getChatbotMessageContent(entry);

        // The content's entry type picks the balloon. The same numeric types select the fetch in
        // ChatbotMessageCache.loadMediaContent.
        switch (msg.getContent().getEntryType()) {
            case 1: {
                ChatMessage textMessage = (ChatMessage) ((HistoryEntryData) content).getData();
                // Text content with the general card mime type is parsed into a card. Any other
                // text renders as a plain text balloon.
                if (MediaTypeUtils.isChatbotGeneralCardMimeType(textMessage.getContenttype())) {
                    ChatbotGeneralCard generalCard = ChatbotFactory.parseMessage(textMessage.getContent());
                    return buildGeneralCard(activity, ownChatFragment, entry, msg, generalCard);
                } else {
                    return new MessageEntryText(activity, ownChatFragment, content, entry);
                }
            }
            case 2:
                return new ChatbotFileTransferMessage(activity, ownChatFragment, content, entry);
            case 16384:
                return new ChatbotLocationMessage(activity, ownChatFragment, content, entry);
            default:
                // Unsupported types throw rather than yield an empty item.
                throw new RuntimeException("makeChatbotMessage. Unsupported type: " + entry.getHistoryId().getEntryType());
        }
    }

    /**
     * Build and return a general card corresponding for the given content
     *
     * @param activity        Activity that creates this message
     * @param ownChatFragment The chat fragment associated with the message
     * @param entry           The cached history entry containing the chat bot data
     * @param botMessage      The top level wcl bot message
     * @param generalCard     parsed containing the templates to render
     * @return instance of {@link MessageItem2} containing a chatbot general card
     */
    private static MessageItem2 buildGeneralCard(@NonNull Activity activity, @NonNull BaseChatFragment ownChatFragment, @NonNull HistoryEntry entry,
                                                 @NonNull ChatbotMessage botMessage, @NonNull ChatbotGeneralCard generalCard) {
        // One element per card content, kept in the order the card lists them.
        List<ChatbotCardElement> elements = new ArrayList<>();
        List<ChatbotContent> contents = generalCard.getContents();
        // Looked up once and shared by every element of the card.
        String serviceId = ChatbotCache.getInstance().getServiceId(botMessage.getPeer());

        ChatbotContent content;
        HistoryID contentId;
        for (int i = 0; i < contents.size(); i++) {
            content = contents.get(i);
            // Media is resolved through the message's content media map, keyed by the content's
            // media URL.
            contentId = botMessage.getContentMedia().get(content.getMediaUrl());
            // Media or location content without a history id in that map is rendered as a text
            // element instead.
            if ((ChatbotsUtils.isValidCardMedia(content) || ChatbotsUtils.isValidCardLocation(content)) && contentId != null) {
                FileTransferCard fileTransferCard = new FileTransferCard(activity, ownChatFragment, entry, content, serviceId, contentId);
                // Carousels carry a card width. Single cards carry orientation and image alignment
                // instead.
                if (generalCard instanceof ChatbotGeneralCardCarousel) {
                    fileTransferCard.setCardWidth(((ChatbotGeneralCardCarousel) generalCard).getCardWidth());
                } else if (generalCard instanceof ChatbotGeneralCardSingle) {
                    int orientation = ((ChatbotGeneralCardSingle) generalCard).getCardOrientation();
                    int alignment = ((ChatbotGeneralCardSingle) generalCard).getImageAlignment();
                    fileTransferCard.setCardOrientation(orientation);
                    fileTransferCard.setImageAlignment(alignment);
                }
                elements.add(fileTransferCard);
            } else {
                elements.add(new ChatbotContentMessage(activity, ownChatFragment, entry, content, serviceId));
            }
        }
        return new ChatbotGeneralCardMessage(ownChatFragment, entry, elements);
    }
}
