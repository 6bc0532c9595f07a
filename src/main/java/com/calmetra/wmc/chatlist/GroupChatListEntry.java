/*
 * Builds and binds a chat list row for a group chat or SMS broadcast, filled either from a
 * GroupChatInfo or from a history entry. The update methods store the peer, subject, participant
 * lists, last message text and icon, unread count and mute flag in fields. onBindViewHolder later
 * copies these fields into a ViewHolder, with the layout picked by chat type. The group avatar is
 * a 52dp bitmap drawn off-screen from up to three participant photos plus a participant count
 * tile, and it is cached under the chat username, where binding reads it back. updateParticipants
 * and loadGroupAvatar lock on the entry, so the participant ID and URI lists stay aligned.
 */
package com.calmetra.wmc.chatlist;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryChatListEntryContextData;
import com.dortatra.wcl.HistoryChatListEntryData;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.ui.BlackListFragment;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.FileTransferUtils2;
import com.calmetra.wmc.chats.Participant;
import com.calmetra.wmc.chats.controller.PluginFileTransferHelper;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.database.adapters.GroupChatMuteNotificationDatabaseAdapter;
import com.calmetra.wmc.database.entities.PeerMute;
import com.calmetra.wmc.emoticons.EmoticonsManager;
import com.calmetra.wmc.plugin.PluginApi;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.uxreport.ApdexReportManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Extends ChatListEntry; the update methods fill its inherited fields (peer, lastEntry,
 * unreadCount, forceUnreadStyle, hideNotificationIcon) and the bind path reads them.
 */
public class GroupChatListEntry extends ChatListEntry {

    /**
     * Comma-separated participant names in display-name order, with matches for highlightQuery
     * highlighted; rebuilt by updateParticipants and bound only in the broadcast layout.
     */
    private SpannableStringBuilder participantsText;
    /**
     * Working text for the last message or draft; every update path copies it into lastMessageText
     * at the end.
     */
    private SpannableString messageText;
    /**
     * Text actually bound to the row; onBindViewHolder may replace it with a plugin label or
     * append a failure suffix, so it can differ from messageText.
     */
    private SpannableString lastMessageText;
    /**
     * Subject after highlighting or emoticon replacement; subjectDisplay holds the same object and
     * is what the group layout binds.
     */
    private SpannableString subject;
    private SpannableString subjectDisplay;
    /**
     * Type and state both start as NONE, so canLeave is false and getViewType returns 3 until chat
     * info or a history entry with context supplies real values.
     */
    private GroupChatInfo.GroupChatType chatType = GroupChatInfo.GroupChatType.GC_TYPE_NONE;
    private GroupChatInfo.GroupChatState chatState = GroupChatInfo.GroupChatState.GC_STATE_NONE;
    /**
     * Reused to resolve the broadcast placeholder theme attribute while binding.
     */
    TypedValue typedValue;
    /**
     * Size of the participant set, not of the lists; it drives the avatar tile layout and the
     * count tile.
     */
    private int participantCount = 0;
    /**
     * Index-aligned with participantUris: position i holds the contact ID for the URI at position
     * i, or -1 when no cached contact exists.
     */
    private List<Long> participantIds = new ArrayList<>();
    private List<URI> participantUris = new ArrayList<>();
    private boolean muted;
    /**
     * True when the history entry type is 2 or 16384; on failure it selects the file suffix
     * instead of replacing the whole text.
     */
    private boolean isGroupEntry;
    /**
     * Set when the last file transfer belongs to a plugin; pluginMimeType is then used at bind
     * time to look up a label.
     */
    private boolean isPluginFile;
    private String pluginMimeType;

    /**
     * Normalized history type used by the last-message switches: 2 and 16384 are kept, 1, 512 and
     * 32768 become 1, and any other type leaves the previous value.
     */
    private int entryType;

    /**
     * Orders participants by contact display name, falling back to the URI username when
     * ChatManager has no contact; String.compareTo makes the order case sensitive.
     */
    private Comparator<GroupChatParticipant> participantComparator = new Comparator<GroupChatParticipant>() {
        @Override
        public int compare(GroupChatParticipant lhs, GroupChatParticipant rhs) {
            Contact lhsContact = ChatManager.getInstanceInternal().getContactInfo(lhs.getUri().getUsername());
            Contact rhsContact = ChatManager.getInstanceInternal().getContactInfo(rhs.getUri().getUsername());
            String lhsContactString = lhsContact != null ? lhsContact.getDisplayName() : lhs.getUri().getUsername();
            String rhsContactString = rhsContact != null ? rhsContact.getDisplayName() : rhs.getUri().getUsername();

            return lhsContactString.compareTo(rhsContactString);
        }
    };

    /**
     * URI comparator (sort according to contact display name)
     */
    private Comparator<URI> uriComparator = new Comparator<URI>() {
        @Override
        public int compare(URI lhs, URI rhs) {
            Contact lhsContact = ChatManager.getInstanceInternal().getContactInfo(lhs.getUsername());
            Contact rhsContact = ChatManager.getInstanceInternal().getContactInfo(rhs.getUsername());
            // Same fallback as the participant comparator: the username is used when no contact is
            // found.
            String lhsContactString = lhsContact != null ? lhsContact.getDisplayName() : lhs.getUsername();
            String rhsContactString = rhsContact != null ? rhsContact.getDisplayName() : rhs.getUsername();

            return lhsContactString.compareTo(rhsContactString);
        }
    };

    /**
     * Set once by the constructors before the first update; it keys the avatar cache and the mute
     * lookup, while peer is reassigned by every update.
     */
    URI chatUri;

    /**
     * chatUri is assigned before updateEntry because updateMuteState and loadGroupAvatar read it.
     */
    GroupChatListEntry(Activity activity, GroupChatInfo chatInfo, String highlightQuery) {
        super(activity);
        showDeliveryStatus = true;
        typedValue = new TypedValue();
        chatUri = chatInfo.getUri();
        updateEntry(chatInfo, highlightQuery);
    }

    GroupChatListEntry(Activity activity, HistoryEntry historyEntry, String highlightQuery) {
        super(activity);
        showDeliveryStatus = true;
        typedValue = new TypedValue();
        chatUri = historyEntry.getURI();
        // Both branches end in updateEntry(HistoryEntry, ...), which itself checks for
        // HistoryChatListEntry to read drafts and a stored unread count.
        if (historyEntry instanceof HistoryChatListEntry) {
            updateEntry((HistoryChatListEntry) historyEntry, true, highlightQuery);
        } else {
            updateEntry(historyEntry, true, highlightQuery);
        }
    }

    public SpannableString getSubject() {
        return subject;
    }

    /**
     * Requires updateParticipants to have run, since participantsText stays null until then.
     */
    public String getParticipantsString() {
        return participantsText.toString();
    }

    @Override
    public void updateEntry(HistoryChatListEntry historyEntry, boolean loadUnreadCount, String highlightQuery) {
        // Upcast so that every history update shares one implementation.
        updateEntry((HistoryEntry) historyEntry, loadUnreadCount, highlightQuery);
    }

    @Override
    public void updateEntry(HistoryEntry historyEntry, boolean loadUnreadCount, String highlightQuery) {
        // A null entry leaves the row unchanged.
        if (historyEntry == null) {
            return;
        }
        this.lastEntry = historyEntry;
        // entryId and lastEntryId both take the ID of this newest entry.
        this.entryId = historyEntry.getHistoryId().getEntryId();
        this.lastEntryId = historyEntry.getHistoryId().getEntryId();

        // Reset so that a plugin file from an earlier entry does not carry over; updateLastMessage
        // sets it again if the new entry is a plugin transfer.
        isPluginFile = false;
        lastMessageHistoryTimestamp = historyEntry.getHistoryTimestamp();
        lastMessageHistoryPosition = historyEntry.getHistoryPosition();
        lastMessageTimeText = AppUtils.getSimpleFormattedTime(context, lastMessageHistoryTimestamp);
        lastMessageTimestamp = HistoryEntryUtils.getTimestamp(historyEntry);
        this.highlightQuery = highlightQuery;

        // Update unread messages counter
        if (loadUnreadCount) {
            // A HistoryChatListEntry carries its own count; other entries need a history API query
            // filtered by the app's unread entry filter.
            if (historyEntry instanceof HistoryChatListEntry) {
                unreadCount = ((HistoryChatListEntry) historyEntry).getUnreadCount();
            } else {
                unreadCount = COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(historyEntry.getURI(), AppUtils.getEntryFilterUnreadCount());
            }
        }

        peer = historyEntry.getURI();

        // Stays null unless the entry carries GroupChatInfo context; in that case the subject is
        // refreshed, otherwise the earlier subject is kept.
        String subject = null;

        // Search for group chat information
        switch (historyEntry.getHistoryId().getEntryType()) {
            case 1:
            case 2:
            case 512:
            case 16384:
            case 32768:
                // Types 2 and 16384 keep their own type, the others are shown as text messages
                if (historyEntry.getHistoryId().getEntryType() == 2
                        || historyEntry.getHistoryId().getEntryType() == 16384) {
                    entryType = historyEntry.getHistoryId().getEntryType();
                } else {
                    entryType = 1;
                }

                // Only entries with context data refresh type, state and participants; a plain
                // entry keeps the values from earlier updates.
                if (historyEntry instanceof HistoryChatListEntryContextData) {
                    final GroupChatInfo groupChatInfo = (GroupChatInfo) ((HistoryChatListEntryContextData) historyEntry).getContext();
                    subject = groupChatInfo.getSubject();
                    chatType = groupChatInfo.getType();
                    chatState = groupChatInfo.getState();
                    updateParticipants(groupChatInfo.getParticipants());
                }
                break;
            default:
                break;
        }

        isGroupEntry = historyEntry.getHistoryId().getEntryType() == 2
                || historyEntry.getHistoryId().getEntryType() == 16384;

        if (subject != null) {
            updateSubject(subject);
        }

        // Entries of type 1024 show no last message text
        if (historyEntry.getHistoryId().getEntryType() == 1024) {
            // The empty string still passes through updateLastMessage, so drafts and icon resets
            // are handled as for other types.
            updateLastMessage(historyEntry, "");
        } else {
            updateLastMessage(historyEntry, HistoryEntryUtils.getMessage(historyEntry));
        }

        // Mute state and avatar are refreshed on every history update; loadGroupAvatar gets no
        // ImageView here, so it only rebuilds the cached bitmap.
        updateMuteState();
        loadGroupAvatar(activity, null);
    }

    /**
     * Refresh from live chat info; unlike the history path, it does not touch the last message,
     * the entry IDs or the unread count.
     */
    public void updateEntry(GroupChatInfo groupChatInfo, String highlightQuery) {
        peer = groupChatInfo.getUri();
        chatType = groupChatInfo.getType();
        this.highlightQuery = highlightQuery;

        // Chats with no history yet get the current time, so the row has a timestamp and time
        // text; values already set are kept.
        if (lastMessageHistoryTimestamp == null) {
            lastMessageHistoryTimestamp = AppUtils.getCurrentDate();
            lastMessageTimeText = AppUtils.getSimpleFormattedTime(context, lastMessageHistoryTimestamp);
        }

        if (lastMessageTimestamp == null) {
            lastMessageTimestamp = AppUtils.getCurrentDate();
        }

        chatState = groupChatInfo.getState();
        updateParticipants(groupChatInfo.getParticipants());
        updateSubject(groupChatInfo.getSubject());
        updateMuteState();
        loadGroupAvatar(activity, null);
    }

    /**
     * A draft from a HistoryChatListEntry wins and forces the unread style; otherwise the text
     * depends on entryType, and types other than 1, 2 and 16384 leave messageText as it was.
     */
    private void updateLastMessage(HistoryEntry historyEntry, String lastMessage) {
        SpannableString draftText = null;
        if (historyEntry instanceof HistoryChatListEntry) {
            draftText = getDraftMessage((HistoryChatListEntry) historyEntry);
        }

        EmoticonsManager emoticonsMgr = EmoticonsManager.getInstance();

        // Clears the previous icon so that a text message shown after a file does not keep the
        // file icon.
        setIconDrawable(null);
        if (draftText != null) {
            messageText = draftText;
            forceUnreadStyle = true;
        } else {
            forceUnreadStyle = false;
            FileTransferInfo ftInfo;
            Location location;
            switch (entryType) {
                case 1:
                    messageText = emoticonsMgr.replaceEmoticonsWithImages(context, lastMessage, R.dimen.emoticon_default, false);
                    break;
                case 2:
                    // lastEntry is read through whichever data interface it implements; the cast
                    // expects a type-2 entry to carry FileTransferInfo.
                    if (lastEntry instanceof HistoryChatListEntry) {
                        ftInfo = (FileTransferInfo) ((HistoryChatListEntryData) lastEntry).getData();
                    } else {
                        ftInfo = (FileTransferInfo) ((HistoryEntryData) lastEntry).getData();
                    }
                    // The unread form of the notice is used when the transfer is incoming and not
                    // yet displayed.
                    messageText = new SpannableString(FileTransferUtils2.getNotificationMessageFromFile(context, ftInfo,
                            HistoryEntryUtils.isIncoming(lastEntry) && !HistoryEntryUtils.isDisplayed(lastEntry)));
                    if (PluginFileTransferHelper.isPluginFileTransfer(context, ftInfo)) {
                        isPluginFile = true;
                        pluginMimeType = ftInfo.getFileType().toString();
                        // Plugin transfers take their icon from the plugin manager by mime type
                        // instead of the file-type resource.
                        Drawable drawable = PluginsInfoManager.getInstance().getPluginInboxIcon(context, pluginMimeType);
                        setIconDrawable(drawable);
                    } else {
                        setIconDrawable(context.getResources().getDrawable(FileTransferUtils2.getNotificationResourceFromFile(context, ftInfo)));
                    }
                    // Set from the transfer result; onBindViewHolder uses it to append the
                    // not-received or unsent suffix.
                    hideNotificationIcon = FileTransferUtils2.isFileTransferFailed(ftInfo);
                    break;
                case 16384:
                    if (HistoryEntryUtils.isIncoming(lastEntry) && !HistoryEntryUtils.isDisplayed(lastEntry)) {
                        messageText = new SpannableString(context.getString(R.string.notification_unread_new_location));
                    } else {
                        messageText = new SpannableString(context.getString(R.string.notification_new_location));
                    }
                    // This local TypedValue shadows the field, so resolving the location icon here
                    // leaves the broadcast placeholder lookup untouched.
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = context.getTheme();
                    theme.resolveAttribute(R.attr.imageChatListLocation, typedValue, true);
                    if (lastEntry instanceof HistoryChatListEntry) {
                        location = (Location) ((HistoryChatListEntryData) lastEntry).getData();
                    } else {
                        location = (Location) ((HistoryEntryData) lastEntry).getData();
                    }
                    setIconDrawable(context.getResources().getDrawable(typedValue.resourceId));
                    // Failure for a location is judged by the FileTransferUtils2 overload that
                    // takes a Location.
                    hideNotificationIcon = FileTransferUtils2.isFileTransferFailed(location);
                    break;
                default:
                    break;
            }
        }

        lastMessageText = messageText;
    }

    /**
     * Applies a draft typed in the chat: when getDraftMessage returns text, it replaces the last
     * message and forces the unread style; otherwise the last message of lastEntry is rebuilt by
     * entryType, as in updateLastMessage.
     */
    @Override
    public void updateDraft(String draft, MediaType mediaType) {
        SpannableString draftText = getDraftMessage(draft);

        FileTransferInfo ftInfo;
        if (draftText != null) {
            messageText = draftText;
            forceUnreadStyle = true;
        } else {
            forceUnreadStyle = false;
            switch (entryType) {
                case 1:
                    // The text comes from lastEntry because this path receives no history entry.
                    messageText = EmoticonsManager.getInstance().replaceEmoticonsWithImages(context, HistoryEntryUtils.getMessage(lastEntry), R.dimen.emoticon_default, false);
                    break;
                case 2:
                    if (lastEntry instanceof HistoryChatListEntry) {
                        ftInfo = (FileTransferInfo) ((HistoryChatListEntryData) lastEntry).getData();
                    } else {
                        ftInfo = (FileTransferInfo) ((HistoryEntryData) lastEntry).getData();
                    }
                    messageText = new SpannableString(FileTransferUtils2.getNotificationMessageFromFile(context, ftInfo,
                            HistoryEntryUtils.isIncoming(lastEntry) && !HistoryEntryUtils.isDisplayed(lastEntry)));
                    if (PluginFileTransferHelper.isPluginFileTransfer(context, ftInfo)) {
                        isPluginFile = true;
                        pluginMimeType = ftInfo.getFileType().toString();
                        Drawable drawable = PluginsInfoManager.getInstance().getPluginInboxIcon(context, pluginMimeType);
                        setIconDrawable(drawable);
                    } else {
                        setIconDrawable(context.getResources().getDrawable(FileTransferUtils2.getNotificationResourceFromFile(context, ftInfo)));
                    }
                    break;
                case 16384:
                    if (HistoryEntryUtils.isIncoming(lastEntry) && !HistoryEntryUtils.isDisplayed(lastEntry)) {
                        messageText = new SpannableString(context.getString(R.string.notification_unread_new_location));
                    } else {
                        messageText = new SpannableString(context.getString(R.string.notification_new_location));
                    }
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = context.getTheme();
                    theme.resolveAttribute(R.attr.imageChatListLocation, typedValue, true);
                    setIconDrawable(context.getResources().getDrawable(typedValue.resourceId));
                    break;
                default:
                    break;
            }
        }

        lastMessageText = messageText;
    }

    /**
     * The subject is formatted through ChatManager, then either matches for highlightQuery are
     * highlighted or, when there is no query, emoticons are replaced; the two are never combined.
     */
    private void updateSubject(String subject) {
        String highlightSubject;
        EmoticonsManager emoticonsMgr = EmoticonsManager.getInstance();
        highlightSubject = ChatManager.getInstanceInternal().getGroupChatSubject(subject);
        if (!TextUtils.isEmpty(highlightQuery)) {
            int bgColor = context.getResources().getColor(WmcApplication.getAttributeId(R.attr.highlightedTextColor));
            this.subject = new SpannableString(ContactUtils.highlightMatchingText(highlightSubject, highlightQuery, bgColor));
        } else {
            this.subject = emoticonsMgr.replaceEmoticonsWithImages(context, highlightSubject, R.dimen.emoticon_default, false);
        }
        subjectDisplay = this.subject;
    }

    /**
     * Leaving is offered only for RCS group chats that are not closed.
     */
    public boolean canLeave() {
        return this.chatType == GroupChatInfo.GroupChatType.GC_TYPE_RCS &&
                this.chatState != GroupChatInfo.GroupChatState.GC_STATE_CLOSED;
    }

    /**
     * Inflates the broadcast layout for view type 5 and the group layout otherwise, matching
     * getViewType; both go into the same ViewHolder class.
     */
    public static ChatListEntry.EntryViewHolder getViewHolder(ViewGroup parent, int viewType,
                                                       LayoutInflater inflater) {
        View v;
        if (viewType == 5) {
            v = inflater.inflate(R.layout.recent_sms_broadcast_list_item, parent, false);
        } else {
            v = inflater.inflate(R.layout.recent_group_chat_list_item, parent, false);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ChatListEntry.EntryViewHolder holder,
                                 LayoutInflater inflater, final Activity activity,
                                 final BaseFragment fragment,
                                 RecyclerView.Adapter adapter, int position) {
        // Holders of other types are ignored and nothing is bound.
        if (holder instanceof ViewHolder) {
            // Stored in the inherited field; the final local copy below is needed by the
            // background thread and UI runnables.
            viewHolder = holder;
            final ViewHolder viewHolder = (ViewHolder) holder;
            // Show the message from the plugin
            if (isPluginFile && !forceUnreadStyle) {
                ExtensionInfo extensionInfo = PluginApi.getExtensionInfo(pluginMimeType);
                if (extensionInfo != null) {
                    lastMessageText = new SpannableString(extensionInfo.label);
                } else {
                    PluginDetails pluginDetails = PluginsInfoManager.getInstance().getPluginByMimeType(pluginMimeType);
                    if (pluginDetails != null) {
                        lastMessageText = new SpannableString(pluginDetails.getStoreTitle());
                    }
                    // Also reached when a store title exists but is empty.
                    if (TextUtils.isEmpty(lastMessageText)) {
                        if (unreadCount > 0) {
                            lastMessageText = new SpannableString(this.activity.getString(R.string.notification_unread_new_plugin));
                        } else {
                            lastMessageText = new SpannableString(this.activity.getString(R.string.notification_new_plugin));
                        }
                    }
                }
            }

            // Check if chat is group chat or SMS chat
            switch (chatType) {
                case GC_TYPE_BROADCAST:


                    // Set up SMS Broadcast display information
                    context.getTheme().resolveAttribute(R.attr.groupChatImageHolder, typedValue, true);
                    if (typedValue.resourceId == 0) {
                        viewHolder.groupPictureView.setVisibility(View.VISIBLE);

                        // Text rendering runs on a new thread and the bitmap is posted back to the
                        // UI thread. Example: 12 participants gives "12" at scale 0.7, 250 gives
                        // scale 0.5, and 1500 shows "999+" at 0.4.
                        new Thread(new Runnable() {
                            public void run() {
                                String text = ((participantCount + ""));
                                float scale;
                                if (text.length() < 3) {
                                    scale = 0.7f;
                                } else if (text.length() < 4) {
                                    scale = 0.5f;
                                } else {
                                    // Counts of 1000 or more are shown as 999+
                                    text = "999+";
                                    scale = 0.4f;
                                }
                                final Bitmap groupImage = ChatUtils.getRenderedText(context,
                                        text, android.R.color.transparent,
                                        (int) AppUtils.convertDpToPixel(context, 90),
                                        (int) AppUtils.convertDpToPixel(context, 90), scale);
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        viewHolder.groupPictureView.setImageBitmap(groupImage);
                                    }
                                });
                            }
                        }).start();
                    } else {
                        // With a themed placeholder, the rendered picture is hidden and the holder
                        // image shows the resource.
                        viewHolder.groupPictureView.setVisibility(View.GONE);
                        viewHolder.groupPictureHolder.setImageResource(typedValue.resourceId);
                    }
                    viewHolder.participantsView.setText(participantsText);
                    break;
                default:
                    // Group avatar and subject
                    Bitmap groupAvatar = BitmapCache2.getInstance().getBitmapFromMemCache(chatUri.getUsername());
                    if(groupAvatar == null) {
                        loadGroupAvatar(this.activity, viewHolder.avatarView);
                        groupAvatar = BitmapCache2.getInstance().getBitmapFromMemCache(chatUri.getUsername());
                    }
                    viewHolder.avatarView.setImageBitmap(groupAvatar);
                    viewHolder.avatarView.setRoundedEnabled(true);
                    viewHolder.avatarView.roundedBottomRightEnabled(false);
                    viewHolder.subjectView.setText(subjectDisplay);
                    if (muted) {
                        viewHolder.muteIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.muteIcon.setVisibility(View.GONE);
                    }
                    break;
            }

            // Mark failed messages and files as not received or not sent
            if (!forceUnreadStyle && hideNotificationIcon
                    && !lastMessageText.toString().endsWith(activity.getString(R.string.chat_list_not_received_file))
                    && !lastMessageText.toString().endsWith(activity.getString(R.string.chat_list_unsent_file))) {
                // Entries of types 2 and 16384 and plugin files keep their text and get a
                // not-received or unsent suffix; other types have their text replaced by the whole
                // failed-message string.
                if (isGroupEntry || isPluginFile) {
                    lastMessageText = new SpannableString(lastMessageText + " " + activity.getString(HistoryEntryUtils.isIncoming(lastEntry) ? R.string.chat_list_not_received_file : R.string.chat_list_unsent_file));
                } else {
                    lastMessageText = new SpannableString(activity.getString(HistoryEntryUtils.isIncoming(lastEntry) ? R.string.chat_list_not_received_message : R.string.chat_list_unsent_message));
                }
            }

            // Last message
            viewHolder.lastMessageView.setText(lastMessageText);

            // Update animation values
            updateStartAnimationValues();

            // Timestamp
            if (!forceUnreadStyle) {
                setLastTimestamp(viewHolder);
            }

            // Status icon
            if (lastEntry != null && lastEntry.isGC() && lastEntry.getHistoryId().getEntryType() == 1) {
                final GroupChatMessage message;
                if (lastEntry instanceof HistoryChatListEntry) {
                    message = (GroupChatMessage) ((HistoryChatListEntryData) lastEntry).getData();
                } else {
                    message = (GroupChatMessage) ((HistoryEntryData) lastEntry).getData();
                }
                hideNotificationIcon = message.getState() == ChatMessage.State.STATE_FAILED;
            }


            // Show unread messages count
            setUnreadCount();

            // Last message status icon
            setIconNotification(viewHolder, forceUnreadStyle);

            // Message status
            updateLastMessageStatus(viewHolder, lastEntry);

            // Is typing as subtitle
            updateIsTyping();

            // Update file transfer icon
            updateIconFile(viewHolder);

            // Set layout in edit mode if needed
            setEditModeLayout(viewHolder, fragment);

            // Update separator
            updateSeparator(viewHolder, adapter, position);
        }
    }

    /**
     * Builds the group avatar off-screen from a four-tile layout and draws it into a bitmap cached
     * under the chat username. When imageView is given, photo callbacks rebuild the avatar and
     * push the new bitmap into that view.
     */
    void loadGroupAvatar(final Activity activity, final ImageView imageView) {
        //get views
        final View layout = LayoutInflater.from(context).inflate(R.layout.group_chat_notification_avatar, null, false);
        // Tile 3 is reserved for the count, so the loop below fills at most three tiles with
        // photos.
        final ImageView[] contactsAvatars = new ImageView[4];
        contactsAvatars[0] = (ImageView) layout.findViewById(R.id.iv_contact_picture_1);
        contactsAvatars[1] = (ImageView) layout.findViewById(R.id.iv_contact_picture_2);
        contactsAvatars[2] = (ImageView) layout.findViewById(R.id.iv_contact_picture_3);
        contactsAvatars[3] = (ImageView) layout.findViewById(R.id.iv_contact_picture_4);

        List<Participant> list;
        // The parallel lists are copied under the same lock as updateParticipants, so IDs and URIs
        // pair up by index even during a concurrent rebuild.
        synchronized (this) {

            List<URI> participantsUri = new ArrayList<>(participantUris);
            List<Long> participantsIds = new ArrayList<>(participantIds);
            list = new ArrayList<>(participantsIds.size());
            for (int i = 0; i < participantsIds.size(); ++i) {
                list.add(new Participant(participantsIds.get(i), participantsUri.get(i)));
            }
            // Sorted by Participant's own ordering, which decides which three participants get
            // photos.
            Collections.sort(list);
        }

        int i = 0;
        for(final Participant participant : list) {

            // Stops at index 3: with five participants, only the first three in sorted order get a
            // photo.
            if (i == contactsAvatars.length - 1) {
                break;
            }

            contactsAvatars[i].setVisibility(View.VISIBLE);
            // The callback fires when a photo finishes loading and rebuilds the whole avatar; with
            // an ImageView, it then posts the cached bitmap to that view on the UI thread.
            ContactPhotoBitmap contactPhotoBitmap = ContactManager
                    .getInstanceInternal().getContactPhoto(participant.getParticipantId(), true,
                            new IContactLoadedCallback() {
                                @Override
                                public void onPhotoLoaded(long l, ContactPhotoBitmap contactPhotoBitmap) {
                                    loadGroupAvatar(activity, imageView);
                                    if (imageView != null && activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                imageView.setImageBitmap(BitmapCache2.getInstance().getBitmapFromMemCache(chatUri.getUsername()));
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onDetailsLoaded(Contact contact) {

                                }
                            }, false, false);
            // A missing or default photo is replaced by rendered initials in a per-URI color, with
            // a default photo in that color as the fallback.
            if (contactPhotoBitmap == null || contactPhotoBitmap.isDefault()) {
                final int color = ChatUtils.getContactBackgroundColor(participant.getParticipantUri());
                contactPhotoBitmap = ContactManager.getInstanceInternal().getInitialsPhotoRendered(activity, participant.getParticipantUri(), color);
                if (contactPhotoBitmap == null) {
                    contactPhotoBitmap = ContactManager.getInstanceInternal().getDefaultPhotoRendered(activity, color);
                }
            }
            contactsAvatars[i].setImageBitmap(contactPhotoBitmap.getAvatar());

            i++;
        }
        //complete with empty avatars
        TypedValue color = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.imageViewContactBackgroundDefaultColor, color, true);
        while (i < 3) {
            Bitmap defaultBitmap = ChatUtils.getRenderedDefaultPhoto(null, color.resourceId);
            contactsAvatars[i].setImageBitmap(defaultBitmap);
            i++;
        }
        //If participants < 3 edit margins
        if (participantCount == 2) {
            int margin = (int) (activity.getResources().getDimension(R.dimen.group_chat_participant_avatar_width) + activity.getResources().getDimension(R.dimen.group_chat_participant_avatar_margin));
            layout.findViewById(R.id.fl_bottom_contacts_separator).setVisibility(View.GONE);
            contactsAvatars[3].getLayoutParams().width = margin;
        } else if (participantCount < 2) {
            int margin = (int) (activity.getResources().getDimension(R.dimen.group_chat_participant_avatar_width) + activity.getResources().getDimension(R.dimen.group_chat_participant_avatar_margin));
            layout.findViewById(R.id.fl_bottom_contacts_separator).setVisibility(View.GONE);
            layout.findViewById(R.id.fl_middle_contacts_separator).setVisibility(View.GONE);

            contactsAvatars[3].getLayoutParams().width = margin;
            contactsAvatars[3].getLayoutParams().height = margin;
            contactsAvatars[2].getLayoutParams().height = margin;

            if (participantCount == 0) {
                contactsAvatars[1].getLayoutParams().width = margin;
                layout.findViewById(R.id.fl_top_contacts_separator).setVisibility(View.GONE);
            } else {
                contactsAvatars[1].getLayoutParams().height = margin;
                LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams)contactsAvatars[0].getLayoutParams());
                lp.setMargins(0, 0, 0, (int)activity.getResources().getDimension(R.dimen.group_chat_participant_avatar_margin));
                contactsAvatars[0].setLayoutParams(lp);
            }
        }
        //load participants count into last tile
        String text = (participantCount + "");
        final Bitmap groupImage = ChatUtils.getRenderedText(context,
                text, Color.WHITE,
                (int) AppUtils.convertDpToPixel(context, 40),
                (int) AppUtils.convertDpToPixel(context, 40), 0.5f);

        // The tile update, measuring, layout, drawing at 52dp in ARGB_4444 and the cache write all
        // run on the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                contactsAvatars[3].setImageBitmap(groupImage);
                int width = (int) AppUtils.convertDpToPixel(context, 52);
                int height = (int) AppUtils.convertDpToPixel(context, 52);
                // UNSPECIFIED specs let the layout measure freely; layout() then forces the 52dp
                // bounds before drawing.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = widthSpec;
                layout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                layout.measure(widthSpec, heightSpec);
                layout.layout(0, 0, width, height);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                layout.draw(canvas);
                BitmapCache2.getInstance().addBitmapToMemoryCache(chatUri.getUsername(), bitmap);
            }
        });
    }

    @Override
    public int getViewType() {
        // Type 5 selects the broadcast layout in getViewHolder; every other chat type uses 3.
        return this.chatType == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST ? 5 : 3;
    }

    /**
     * Opens the chat and tags the intent with the calling screen: 1 from BlackListFragment, 0 from
     * ChatListFragment, -1 from any other fragment.
     */
    @Override
    public void onItemAction(BaseFragment fragment, RecyclerView.Adapter adapter) {
        int caller = -1;
        if (fragment instanceof BlackListFragment) {
            caller = 1;
        } else if (fragment instanceof ChatListFragment) {
            caller = 0;
        }
        Intent intent = IntentUtils.openGroupChat(fragment.getActivity(), peer);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CALLER_FRAGMENT", caller);
        fragment.startActivity(intent);
        // Starts the ApdexReportManager open-chat report keyed by the peer string, after the
        // activity start has been requested.
        ApdexReportManager.getInstance().startOpenChatFromChatList(peer.toString());
        fragment.getActivity().overridePendingTransition(R.anim.activity_open_translate,
                R.anim.activity_close_scale);
    }

    @Override
    public String getIsTypingText() {
        // One participant
        String name;
        // Example: three typers give the first name of typingUris[2], followed by the plural text
        // with "[1]" replaced by 2.
        if (typingUris.size() == 1) {
            name = getTypingContactFirstName(0) + " " + activity.getString(R.string.chat_is_typing) + "...";
        } else if (typingUris.size() > 1) {
            // More participants: name of the last one plus the count of the others
            name = getTypingContactFirstName(typingUris.size() - 1) + " " + activity
                    .getString(R.string.chat_list_are_typing)
                    .replace("[1]", String.valueOf(typingUris.size() - 1));
        } else {
            // Generic text in case we don't have any info about the typing participant
            name = activity.getString(R.string.chat_is_typing) + "...";
        }
        return name;
    }

    /**
     * Takes the part before the first space, so "Ana Maria" gives "Ana"; a name made only of
     * spaces splits to an empty array and gives an empty string.
     */
    private String getTypingContactFirstName(int pos) {
        String fullName = ContactUtils.getContactName(typingUris.get(pos));
        String[] nameParts = fullName.split(" ");
        String name;
        if (nameParts.length >= 1) {
            name = nameParts[0];
        } else {
            name = "";
        }
        return name;
    }

    /**
     * Rebuild the participant lists and the participants text
     *
     * @param participants Object to update participants from
     */
    private synchronized void updateParticipants(Set<GroupChatParticipant> participants) {
        // New lists replace the old ones rather than being cleared; the method's lock matches the
        // copy made in loadGroupAvatar.
        participantsText = new SpannableStringBuilder();
        participantIds = new ArrayList<>();
        participantUris = new ArrayList<>();
        participantCount = participants.size();

        List<GroupChatParticipant> sortedParticipants = new ArrayList<GroupChatParticipant>(participants);
        // Sorting here sets the order of names in participantsText and the index order of both
        // lists.
        Collections.sort(sortedParticipants, participantComparator);

        for (GroupChatParticipant participant : sortedParticipants) {
            Contact contact = ContactUtils.getCachedContact(participant.getUri().getUsername());
            int bgColor = context.getResources().getColor(WmcApplication.getAttributeId(R.attr.highlightedTextColor));
            if (participantsText.length() > 0) {
                participantsText.append(", ");
            }
            // Known contacts show their first name, highlighted by matching the query against
            // their display name, and add their contact ID. Unknown ones show a name taken from
            // the URI and add -1, which keeps IDs and URIs aligned.
            if (contact != null) {
                participantsText.append(ContactUtils.highlightMatchingText(contact.getFirstName(), contact.getDisplayName(), highlightQuery, bgColor));
                participantIds.add(contact.getId());
            } else {
                participantIds.add(-1L);
                String name = ContactUtils.getContactName(participant.getUri());
                participantsText.append(ContactUtils.highlightMatchingText(name, highlightQuery, bgColor));
            }
            participantUris.add(participant.getUri());
        }
    }

    /**
     * Broadcast chats skip the lookup and keep their previous muted value, false by default; other
     * chats read the stored mute record by chat URI string.
     */
    private void updateMuteState() {
        if (chatType != GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST) {
            PeerMute peerMute = GroupChatMuteNotificationDatabaseAdapter.getInstance().read(chatUri.toString());
            muted = peerMute != null && peerMute.shouldMute();
        }
    }

    /**
     * One holder class serves both the group and broadcast layouts; each view is looked up once
     * when the row is created.
     */
    public static class ViewHolder extends ChatListEntry.EntryViewHolder {
        ImageView groupPictureView;
        TextView subjectView;
        ImageView groupPictureHolder;
        TextView participantsView;
        RoundedImageView avatarView;
        public ImageView muteIcon;

        ViewHolder(View v) {
            super(v);
            groupPictureView = (ImageView) v.findViewById(R.id.mbiv_group_picture);
            subjectView = (TextView) v.findViewById(R.id.tv_subject);
            groupPictureHolder = (ImageView) v.findViewById(R.id.iv_group_picture_holder);
            participantsView = (TextView) v.findViewById(R.id.tv_sms_participants);
            avatarView = (RoundedImageView) v.findViewById(R.id.iv_avatar);
            muteIcon = (ImageView) v.findViewById(R.id.iv_mute);
        }
    }
}
