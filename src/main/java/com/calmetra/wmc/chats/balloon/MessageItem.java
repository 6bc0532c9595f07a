/*
 * Wraps one of four message sources, a 1:1 chat message, a group chat message, an enriched-calling
 * post-call or a file transfer with caller-supplied text, behind one set of accessors. The
 * constructor used fixes a private type tag and fills only the matching field. The other getters
 * switch on that tag to read the right source and convert its values into shared forms: text as a
 * String, a Date, an int delivery code, an int tech code and a ChatMessage timeout state.
 */
package com.calmetra.wmc.chats.balloon;

import android.text.SpannableString;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCall;
import com.calmetra.wmc.chats.ChatUtils;

import java.util.Date;

public class MessageItem {

    private static final int CHAT_TYPE = 0;
    private static final int GROUP_CHAT_TYPE = 1;
    private static final int FRESCO_TYPE = 2;
    private static final int FT_TYPE = 3;

    /**
     * The tag decides which single source field is set; the other source fields stay null, and
     * only the constructors assign it.
     */
    private int type;

    private ChatMessage chatMessage;
    private GroupChatMessage groupChatMessage;
    private EnrichedCallingPostCall postCall;
    private FileTransferInfo fileTransfer;
    /**
     * Used only for FT_TYPE, where getText returns this text instead of anything read from the
     * file transfer.
     */
    private SpannableString text;

    public MessageItem(ChatMessage aChatMessage) {
        chatMessage = aChatMessage;
        type = CHAT_TYPE;
    }

    public MessageItem(GroupChatMessage aGroupChatMessage) {
        groupChatMessage = aGroupChatMessage;
        type = GROUP_CHAT_TYPE;
    }

    public MessageItem(EnrichedCallingPostCall aPostCall) {
        postCall = aPostCall;
        type = FRESCO_TYPE;
    }

    public MessageItem(FileTransferInfo aFileTransfer, SpannableString aText) {
        fileTransfer = aFileTransfer;
        type = FT_TYPE;
        text = aText;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        String messageText;

        switch (type) {
            case CHAT_TYPE:
                messageText = ChatUtils.getChatMessageContent(chatMessage);
                break;
            case GROUP_CHAT_TYPE:
                messageText = groupChatMessage.getContent();
                break;
            case FRESCO_TYPE:
                messageText = postCall.getReason();
                break;
            case FT_TYPE:
                messageText = text.toString();
                break;
            default:
                messageText = "";
        }

        return messageText;
    }

    public Date getTimestamp() {
        Date timestamp;

        switch (type) {
            case CHAT_TYPE:
                timestamp = chatMessage.getTimestamp();
                break;
            case GROUP_CHAT_TYPE:
                timestamp = groupChatMessage.getTimestamp();
                break;
            case FRESCO_TYPE:
                timestamp = postCall.getTimestamp();
                break;
            case FT_TYPE:
                timestamp = fileTransfer.getTimestamp();
                break;
            default:
                timestamp = new Date();
        }

        return timestamp;
    }

    public int getState() {
        // Stays null when a post-call has no state or reports a state not listed below; null then
        // maps to code 5, like STATE_NONE.
        ChatMessage.State state = null;

        switch (type) {
            case CHAT_TYPE:
                state = chatMessage.getState();
                break;
            case GROUP_CHAT_TYPE:
                state = groupChatMessage.getState();
                break;
            case FRESCO_TYPE:
                EnrichedCallingPostCall.State postCallState = postCall.getState();
                if (postCallState != null) {
                    switch (postCallState) {
                        case STATE_IDLE:
                            state = ChatMessage.State.STATE_NONE;
                            break;
                        case STATE_PENDING:
                            state = ChatMessage.State.STATE_PENDING;
                            break;
                        case STATE_TRANSFERRING:
                            state = ChatMessage.State.STATE_SENDING;
                            break;
                        case STATE_SENT:
                            state = ChatMessage.State.STATE_SENT;
                            break;
                        case STATE_RECEIVED:
                            state = ChatMessage.State.STATE_RECEIVED;
                            break;
                        case STATE_FAILED:
                            state = ChatMessage.State.STATE_FAILED;
                            break;
                    }
                }
                break;
            case FT_TYPE:
                // All in-progress transfer states, from idle and queued through processing and
                // sending, count as sending.
                switch (fileTransfer.getState()) {
                    case FT_STATE_IDLE:
                    case FT_STATE_CONNECTING:
                    case FT_STATE_TRANSFERRING:
                    case FT_STATE_PENDING_ACCEPT:
                    case FT_STATE_TRANSFER_QUEUE:
                    case FT_STATE_PRE_PROCESSING:
                    case FT_STATE_SENDING:
                        state = ChatMessage.State.STATE_SENDING;
                        break;
                    case FT_STATE_TRANSFERRED:
                    case FT_STATE_POST_PROCESSING:
                        // A finished transfer reports delivery from its disposition: delivered and
                        // displayed map across, any other disposition counts as sent. Example:
                        // FT_STATE_TRANSFERRED with DISPOSITION_STATE_DISPLAYED gives
                        // STATE_DISPLAYED, so getState returns 2.
                        FileTransferInfo.DispositionState dispositionState = fileTransfer.getDispositionState();
                        switch (dispositionState) {
                            case DISPOSITION_STATE_DELIVERED:
                                state = ChatMessage.State.STATE_DELIVERED;
                                break;
                            case DISPOSITION_STATE_DISPLAYED:
                                state = ChatMessage.State.STATE_DISPLAYED;
                                break;
                            default:
                                state = ChatMessage.State.STATE_SENT;
                                break;
                        }
                        break;
                    // Pending resume, cancellation on either side and expiry all count as failed.
                    case FT_STATE_PENDING_RESUME:
                    case FT_STATE_CANCELLED_LOCALLY:
                    case FT_STATE_CANCELLED_REMOTELY:
                    case FT_STATE_EXPIRED:
                    case FT_STATE_FAILED:
                        state = ChatMessage.State.STATE_FAILED;
                        break;
                    default:
                        state = ChatMessage.State.STATE_NONE;
                        break;
                }
                break;
        }
        // Delivery status codes shown by the message bubble
        if (state != null) {
            // STATE_RECEIVED, STATE_NONE, any unlisted state and a null state all share code 5.
            // Example: a 1:1 message in STATE_SENDING returns 6.
            switch (state) {
                case STATE_SENT:
                    return 0;
                case STATE_DELIVERED:
                    return 1;
                case STATE_DISPLAYED:
                    return 2;
                case STATE_FAILED:
                    return 3;
                case STATE_PENDING:
                    return 4;
                case STATE_RECEIVED:
                    return 5;
                case STATE_SENDING:
                    return 6;
                case STATE_NONE:
                default:
                    return 5;
            }
        } else {
            return 5;
        }
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    // 0: IM, 1: SMS, 2: standalone, 3: unknown
    public int getTech() {
        switch (type) {
            case CHAT_TYPE:
                // IM and NAMEK both give IM, and XMS and the SMS plugin both give SMS; the group
                // chat switch below lists only IM, XMS and standalone, so any other group tech
                // gives 3.
                switch (chatMessage.getTech()) {
                    case TECH_IM:
                    case TECH_NAMEK:
                        return 0;
                    case TECH_XMS:
                    case TECH_SMSPLUGIN:
                        return 1;
                    case TECH_STDALONE:
                        return 2;
                    case TECH_NONE:
                    default:
                        return 3;
                }
            case GROUP_CHAT_TYPE:
                switch (groupChatMessage.getTech()) {
                    case TECH_IM:
                        return 0;
                    case TECH_XMS:
                        return 1;
                    case TECH_STDALONE:
                        return 2;
                    case TECH_NONE:
                    default:
                        return 3;
                }
            case FRESCO_TYPE:
                // A post-call counts as SMS when its peer URI scheme parses to SCHEMA_SMS,
                // otherwise as IM.
                if (URI.Schema.fromString(postCall.getPeer().getScheme()) == URI.Schema.SCHEMA_SMS) {
                    return 1;
                } else {
                    return 0;
                }
            case FT_TYPE:
                // File transfer items always report SMS tech, whatever the transfer.
                return 1;
        }
        return 3;
    }

    public ChatMessage.TimeoutState getTimeoutState() {
        switch (type) {
            case CHAT_TYPE:
                return chatMessage.getTimeoutState();
            case GROUP_CHAT_TYPE:
                return groupChatMessage.getTimeoutState();
            case FT_TYPE:
                // File transfer timeout states map one to one onto chat message timeout states; an
                // unlisted value falls out of the switch and, like every post-call item, gets
                // TIMEOUT_STATE_NONE.
                switch (fileTransfer.getTimeoutState()) {
                    case FT_TIMEOUT_STATE_IGNORE:
                        return ChatMessage.TimeoutState.TIMEOUT_STATE_IGNORE;
                    case FT_TIMEOUT_STATE_NONE:
                        return ChatMessage.TimeoutState.TIMEOUT_STATE_NONE;
                    case FT_TIMEOUT_STATE_TIMEOUT:
                        return ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT;
                }
        }
        return ChatMessage.TimeoutState.TIMEOUT_STATE_NONE;
    }
}
