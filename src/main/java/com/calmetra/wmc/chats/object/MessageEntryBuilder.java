/*
 * Maps a conversation entry to the MessageEntry subclass that displays it in a chat list. The
 * three-argument factory chooses by entry.getType(). For file transfers and locations it also
 * checks whether the peer is a group chat URI, and for files it checks the file type or name. The
 * four-argument overload delegates to it, then sets animation on sticker entries. A null entry
 * yields the typing indicator, while the invalid and unhandled types are logged as warnings and
 * yield null. getMessageTypesCount reports the size of MessageEntry's type enum.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.chats.controllers.PluginController;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.utils.MimeTypeUtils;

/**
 * Message entry builder
 *
 */
public class MessageEntryBuilder {

    private static final String TAG = "MessageEntryBuilder";

    /**
     * Create a message entry representing the given entry
     *
     * @param activity         activity instance
     * @param chatFragment     chat fragment instance
     * @param entry            entry instance
     * @param animateStickeIfExists animate sticker
     * @return a message entry instance, null in case the entry type is invalid
     */
    public static MessageEntry createMessageEntry(final Activity activity,
                                                  final BaseChatFragment chatFragment,
                                                  final Entry entry,
                                                  final boolean animateStickeIfExists) {
        // The animation flag reaches only results that are instances of
        // MessageEntryFileTransferSticker. The result, possibly null, is returned unchanged.
        MessageEntry messageEntry = createMessageEntry(activity, chatFragment, entry);
        if (messageEntry != null && messageEntry instanceof MessageEntryFileTransferSticker) {
            ((MessageEntryFileTransferSticker) messageEntry).setAnimate(animateStickeIfExists);
        }
        return messageEntry;
    }

    /**
     * Create a message entry representing the given entry
     *
     * @param activity     activity instance
     * @param chatFragment chat fragment instance
     * @param entry        entry instance
     * @return a message entry instance, null in case the entry type is invalid
     */
    public static MessageEntry createMessageEntry(final Activity activity,
                                                  final BaseChatFragment chatFragment,
                                                  final Entry entry) {

        // Checked before the switch, because entry.getType() would throw on a null entry.
        if (entry == null) {
            // A null entry stands for the "is typing..." label
            return new MessageEntryIsTyping();
        }
        switch (entry.getType()) {
            // Two type values share MessageEntryCall, and the type value itself is passed on as a
            // constructor argument.
            case 4:
            case 65536:
                return new MessageEntryCall(activity, entry, entry.getType());
            case 8192:
                return new MessageEntryCallComposer(activity, chatFragment, entry);
            case 1:
                return new MessageEntryChatSingle(activity, chatFragment, entry);
            case 8:
                // The entry's peer is passed as the fourth argument, whereas the group file
                // transfer and location entries below pass the sender from getFrom().
                return new MessageEntryGroupChat(activity, chatFragment, entry, entry.getPeer());
            // The order of checks decides the class. For a group peer, the sticker file type wins
            // over the vCard file name, and any other file becomes a group file transfer. For a
            // 1-1 peer, the order is sticker, then plugin, then vCard, with plain file transfer as
            // the fallback. Example: a 1-1 file that is both a plugin transfer and named as a
            // vCard becomes MessageEntryPluginEntry.
            case 2: {
                FileTransferInfo fileTransferInfo = ((FileTransferEntry) entry).getData();

                // Group detection uses the transfer info's peer, not entry.getPeer().
                if (GroupChatUtils.isGroupChatURI(fileTransferInfo.getPeer())) {
                    // Stickers are detected from getFileType, vCards from getFileName.
                    if (MimeTypeUtils.isStickerType(fileTransferInfo.getFileType())) {
                        return new MessageEntryGroupFileTransferSticker(activity, chatFragment, entry, fileTransferInfo.getFrom());
                    } else if (MimeTypeUtils.isVCardType(fileTransferInfo.getFileName())) {
                        return new MessageEntryGroupVCard(activity, chatFragment, entry, fileTransferInfo.getFrom());
                    }

                    return new MessageEntryGroupFileTransfer(activity, chatFragment, entry, fileTransferInfo.getFrom());
                }

                if (MimeTypeUtils.isStickerType(fileTransferInfo.getFileType())) {
                    return new MessageEntryFileTransferSticker(activity, chatFragment, entry);
                }

                // Reached only for 1-1 peers, because the group branch above always returns first.
                // The plugin check needs the application context.
                if (PluginController.isPluginFileTransfer(activity.getApplicationContext(), fileTransferInfo)) {
                    return new MessageEntryPluginEntry(activity, chatFragment, entry);
                }

                if (MimeTypeUtils.isVCardType(fileTransferInfo.getFileName())) {
                    return new MessageEntryVCard(activity, chatFragment, entry);
                }

                return new MessageEntryFileTransfer(activity, chatFragment, entry);
            }
            // This type value skips the group-URI, sticker and vCard checks and always builds a
            // group file transfer entry with the sender.
            case 128: {
                FileTransferInfo fileTransferInfo = ((FileTransferEntry) entry).getData();
                return new MessageEntryGroupFileTransfer(activity, chatFragment, entry, fileTransferInfo.getFrom());
            }
            case 16: {
                Location location = ((LocationEntry) entry).getData();

                // The location's own peer chooses group or 1-1 display, and group display also
                // gets the sender from getFrom().
                if (GroupChatUtils.isGroupChatURI(location.getPeer())) {
                    return new MessageEntryGroupLocation(activity, chatFragment, entry, location.getFrom());
                }

                return new MessageEntryLocationSingle(activity, chatFragment, entry);
            }
            case 64:
                return new MessageEntryParticipant(activity, chatFragment, entry);
            // This case logs a fixed message and breaks to the final null return. The default case
            // instead logs the numeric type, also ending in null.
            case -1:
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MessageEntryBuilder",
                    "ENTRY_INVALID");
                break;
            default:
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MessageEntryBuilder",
                    "Unhandled entry type " + entry.getType());
        }

        return null;
    }

    /**
     * Return the number of possible MessageEntry item types
     *
     * @return number of message entry types
     */
    public static int getMessageTypesCount() {
        // The count comes from the enum constants, not from the classes built above. A new view
        // kind changes this count only if a constant is added to MESSAGE_ENTRY_TYPE.
        return MessageEntry.MESSAGE_ENTRY_TYPE.values().length;
    }
}
