/*
 * Picks the MessageItem2 renderer for one history entry, branching first on a null entry and on
 * incoming entries of type 256, then on the entry type from its history id. File transfers are
 * split by whether the peer URI is a group chat, then by content: sticker, plugin, vCard, MMS or
 * generic file. For 1:1 MMS the fragment's MMS cache is filled on first sight and read back, and a
 * message holding a single text part is shown as a plain text bubble. Types with no case yield
 * null after a logged warning, so callers must handle a null result.
 */
package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.text.TextUtils;

import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCall;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCallFT;
import com.calmetra.wmc.chatbot.ChatbotMessageFactory;
import com.calmetra.wmc.chats.controller.PluginFileTransferHelper;
import com.calmetra.wmc.chats.mms.MmsMessage;
import com.calmetra.wmc.chats.mms.MmsPartParser;
import com.calmetra.wmc.chats.mms.TextPart;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.emoticons.StickerManager;
import com.calmetra.wmc.utils.MediaTypeUtils;

public class MessageEntryFactory {

    public static MessageItem2 createMessageEntry(Activity activity, BaseChatFragment adapter, HistoryEntry
            historyEntry) {
        MessageItem2 messageEntry;
        // A null entry produces a TypingIndicatorRenderer rather than an error.
        if (historyEntry == null) {
            messageEntry = new TypingIndicatorRenderer();
        } else if (HistoryEntryUtils.isIncoming(historyEntry) &&
                historyEntry.getHistoryId().getEntryType() == 256) {
            // Checked before the switch, so an incoming entry of type 256 always goes to the
            // chatbot factory; an outgoing one of that type reaches the switch, which has no case
            // for 256 and returns null.
            messageEntry = ChatbotMessageFactory.makeChatbotMessage(activity, adapter, historyEntry);
        } else {
            switch (historyEntry.getHistoryId().getEntryType()) {
                case 1: // chat message
                    if (historyEntry.isGC()) {
                        // The sender taken from the group message data is passed to the renderer.
                        GroupChatMessage data = (GroupChatMessage) ((HistoryEntryData) historyEntry).getData();
                        messageEntry = new InstantMessageView(activity, adapter,
                                historyEntry, data.getFrom());
                    } else {
                        messageEntry = new MessageItem3(activity, adapter, historyEntry);
                    }
                    break;
                case 2: // file transfer
                    FileTransferInfo info = (FileTransferInfo) ((HistoryEntryData) historyEntry).getData();
                    // The peer URI, not historyEntry.isGC(), decides between the group and the 1:1
                    // renderer families for files.
                    if (GroupChatUtils.isGroupChatURI(info.getPeer())) {
                        if (MediaTypeUtils.isStickerType(info.getFileType())) {
                            messageEntry = new StickerMessageRenderer(activity, adapter, historyEntry,
                                    info.getFrom());
                            // A pending animation is consumed once: the entry id is removed right
                            // after the flags are set, so building the same entry again gives a
                            // sticker that does not animate.
                            if (StickerManager.getInstance().containsPendingAnimationSticker(historyEntry
                                     .getHistoryId().getEntryId())) {
                                ((StickerMessageRenderer) messageEntry).setAnimateFadeIn(true);
                                ((StickerMessageRenderer) messageEntry).setAnimate(true);
                                StickerManager.getInstance().removePendingAnimationSticker(historyEntry.getHistoryId()
                                        .getEntryId());
                            }
                        } else if (PluginFileTransferHelper.isPluginFileTransfer(activity.getApplicationContext(),
                                info)) {
                            // The plugin counts as installed when the extensions manager has info
                            // registered under the file type's string form; the renderer receives
                            // this flag.
                            boolean installed = ExtensionsManager.getInstance(activity.getApplicationContext())
                                    .getExtensionInfo(info.getFileType().toString()) != null;
                            messageEntry = new PluginMessageRenderer(activity, adapter, historyEntry, installed);
                        } else if (MediaTypeUtils.isVCardType(info.getFileName())) {
                            messageEntry = new VCardMessageRenderer(activity, adapter, historyEntry, info.getFrom());
                        } else {
                            messageEntry = new FileTransferView(activity, adapter, historyEntry,
                                    info.getFrom());
                        }

                    } else {
                        if (MediaTypeUtils.isStickerType(info.getFileType())) {
                            messageEntry = new FileTransferStickerView(activity, adapter, historyEntry);
                            if (StickerManager.getInstance().containsPendingAnimationSticker(historyEntry
                                    .getHistoryId().getEntryId())) {
                                ((FileTransferStickerView) messageEntry).setAnimateFadeIn(true);
                                ((FileTransferStickerView) messageEntry).setAnimate(true);
                                StickerManager.getInstance().removePendingAnimationSticker(historyEntry.getHistoryId()
                                        .getEntryId());
                            }
                        } else if (PluginFileTransferHelper.isPluginFileTransfer(activity.getApplicationContext(),
                                info)) {
                            boolean installed = ExtensionsManager.getInstance(activity.getApplicationContext())
                                    .getExtensionInfo(info.getFileType().toString()) != null;
                            messageEntry = new PluginBalloon(activity, adapter, historyEntry, installed);
                        } else if (MediaTypeUtils.isVCardType(info.getFileName())) {
                            messageEntry = new MessageEntryVCard(activity, adapter, historyEntry);
                        } else if (MediaTypeUtils.isMmsType(info.getFileName())) {
                            // The cache is filled on first sight and then read back; if adding
                            // still leaves no entry for this id, the generic file transfer
                            // renderer is used.
                            if (adapter.getMmsCache(info.getId()) == null) {
                                adapter.addMmsCache(historyEntry);
                            }

                            MmsMessage mmsMessage = adapter.getMmsCache(info.getId());
                            if (mmsMessage == null) {
                                messageEntry = new MessageEntryFileTransfer(activity, adapter, historyEntry);
                            } else if (mmsMessage.getMmsPartParser() == null ||
                                    mmsMessage.getMmsPartParser().getStatus() == 1) {
                                // No parser yet, or a parser reporting status 1, also falls back
                                // to the generic file transfer view.
                                messageEntry = new MessageEntryFileTransfer(activity, adapter, historyEntry);
                            } else {
                                MmsPartParser parser = mmsMessage.getMmsPartParser();
                                // Only a message with no subject, no multi-slide preview part and
                                // exactly one part that is a TextPart becomes a text bubble.
                                // Example: no subject and parts [TextPart "hi"] gives MessageItem3
                                // with text "hi"; parts [TextPart, image] gives
                                // MessageEntryFileTransfer.
                                if (!TextUtils.isEmpty(parser.getSubject())
                                        || (parser.isMultiSlide() && parser.getMmsPreviewPart() != null)
                                        || (parser.getParts().size() != 1
                                            || !(parser.getParts().get(0) instanceof TextPart))) {
                                    messageEntry = new MessageEntryFileTransfer(activity, adapter,
                                            historyEntry);
                                } else {
                                    TextPart textPart = (TextPart) parser.getParts().get(0);
                                    messageEntry = new MessageItem3(activity, adapter, historyEntry,
                                            textPart.getText());
                                }

                            }
                        } else {
                            messageEntry = new MessageEntryFileTransfer(activity, adapter, historyEntry);
                        }
                    }
                    break;
                case 16:
                case 32:
                    // Types 16 and 32 share one renderer, which is given the actual type.
                    int entryType = historyEntry.getHistoryId().getEntryType();
                    messageEntry = new CallBubble(activity, adapter, historyEntry, entryType);
                    break;
                case 1024:
                    messageEntry = new GroupEventSeparator(activity, adapter, historyEntry);
                    break;
                case 16384: // location
                    Location location = (Location) ((HistoryEntryData) historyEntry).getData();
                    if (GroupChatUtils.isGroupChatURI(location.getPeer())) {
                        messageEntry = new LocationMessageRenderer(activity, adapter, historyEntry,
                                location.getFrom());
                    } else {
                        messageEntry = new PlainLocationRenderer(activity, adapter, historyEntry);
                    }
                    break;
                case 65536:
                    messageEntry = new CallComposerBubble(activity, adapter, historyEntry);
                    break;
                case 131072: // enriched calling post-call
                    EnrichedCallingPostCall postCall =
                            (EnrichedCallingPostCall) ((HistoryEntryData) historyEntry).getData();
                    EnrichedCallingPostCallFT ft =
                            (EnrichedCallingPostCallFT) ((HistoryEntryData) historyEntry).getData();
                    // A post-call whose voice note file id is not -1 is shown as a file transfer;
                    // otherwise a non-empty reason becomes a text bubble, and one with neither is
                    // logged and yields null.
                    if (ft != null && postCall.getVoiceNoteFileId() != -1) {
                        messageEntry = new MessageEntryFileTransfer(activity, adapter, historyEntry);
                    } else if (!TextUtils.isEmpty(postCall.getReason())) {
                        messageEntry = new MessageItem3(activity, adapter, historyEntry);
                    } else {
                        messageEntry = null;
                        Logger.warn("MessageEntryBuilder", "Unhandled entry type "
                                + historyEntry.getHistoryId().getEntryType());
                    }
                    break;
                default:
                    // Any entry type without a case here reaches the caller as null.
                    messageEntry = null;
                    Logger.warn("MessageEntryBuilder", "Unhandled entry type "
                            + historyEntry.getHistoryId().getEntryType());
                    break;
            }
        }

        return messageEntry;
    }

    /**
     * Builds as above, then for 1:1 stickers (FileTransferStickerView) sets both animation flags
     * to the given value, overriding what the pending-animation check set; group stickers keep
     * their flags. Example: animate=false on a pending sticker gives a still sticker whose pending
     * mark has already been removed.
     */
    public static MessageItem2 createMessageEntry(Activity activity, BaseChatFragment adapter,
                                                  HistoryEntry historyEntry, boolean animate) {
        MessageItem2 messageEntry = createMessageEntry(activity, adapter, historyEntry);
        if (messageEntry != null && messageEntry instanceof FileTransferStickerView) {
            ((FileTransferStickerView) messageEntry).setAnimate(animate);
            ((FileTransferStickerView) messageEntry).setAnimateFadeIn(animate);
        }
        return messageEntry;
    }

    public static int getMessageTypesCount() {
        // The number of message view types is taken from MessageItem2's base type value.
        return MessageItem2.getBaseType();
    }
}
