/*
 * Builds and refreshes one row of the recent-conversations list for a group chat or broadcast
 * list. The row holds the subject, the sorted participant names, the last-message preview, the
 * mute flag and a composed avatar bitmap. Each constructor records the chat URI and then runs the
 * matching updateEntry overload. That overload fills the participant lists, subject and preview,
 * then calls updateMuteState and loadParticipantImages. loadParticipantImages draws an offscreen
 * four-slot layout into a bitmap cached in RecentManager under the chat URI's username, and
 * getView reads that cache, the stored spannables and mEntryType to fill the broadcast or group
 * layout.
 */
package com.calmetra.wmc.recent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatInfoParticipantsEntry;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatMessageListEntry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupDraftEntry;
import com.dortatra.wcl.GroupFileTransferListEntry;
import com.dortatra.wcl.GroupLocationListEntry;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.TemplatedEntry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.components.MultipleBitmapImageView;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.database.dao.GroupChatMuteNotificationDatabaseAdapter;
import com.calmetra.wmc.database.entities.GroupChatMuteNotification;
import com.calmetra.wmc.emoticons.EmoticonManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Groupchat recent entry.
 */
public class RecentEntryGroupChat
    extends RecentEntry
{
    /**
     * Chat kind. It picks the broadcast or group layout in getView and getViewType, decides
     * canLeave, and decides whether the mute state is read. It is assigned only by the list, draft
     * and participants entry kinds and by the GroupChatInfo overload, so plain message, file or
     * location entries leave the earlier value.
     */
    private GroupChatInfo.GroupChatType mType;

    /**
     * The type of the last entry (8 text, 128 file, 2048 location)
     */
    private int mEntryType;

    /**
     * Indicates that the Group chat is muted by the user.
     */
    private boolean mIsMuted;

    /**
     * The group chat state.
     */
    private GroupChatInfo.GroupChatState mState = GroupChatInfo.GroupChatState.GC_STATE_NONE;

    /**
     * The group chat subject.
     */
    private SpannableString mSubject;

    /**
     * The group chat participants names.
     */
    private SpannableStringBuilder mParticipants;

    /**
     * The group chat participants ids.
     */
    private List<Long> mParticipantsIds;

    /**
     * The list of participants uris.
     */
    private List<URI> mParticipantsURIs;

    /**
     * Latest message registered in the Group Chat
     */
    private SpannableString mLatestMessage;

    /**
     * Group Chat URI
     */
    private URI mGcUri;

    /**
     * Count of participants
     */
    private int mParticipantsCount = 0;

    /**
     * Original subject
     */
    private SpannableString mOriginalSubject;

    /**
     * Original last message
     */
    private SpannableString mOriginalLastMessage;

    /**
     * True when getDraftMessage returned a preview on the last update. getView then leaves the
     * timestamp alone and passes true to setDraftMessageNotificationLayout.
     */
    private boolean mHasDraft = false;

    /**
     * Content icon
     */
    private Drawable mIcon;

    /**
     * The {@link TypedValue} object used to resolve the group chat image holder attribute
     */
    private TypedValue mTypedValue = new TypedValue();

    /**
     * Comparator to sort the participants list
     */
    private Comparator<GroupChatParticipant> participantComparatorByGroupChatParticipant = new Comparator<GroupChatParticipant>() {
        // Orders participants by the display name of the contact ChatManager returns, falling back
        // to the URI username when there is none. String.compareTo is case-sensitive, so for
        // example "bob" sorts after "Zoe", because 'Z' is 90 and 'b' is 98.
        @Override
        public int compare(GroupChatParticipant participant1, GroupChatParticipant participant2) {
            Contact participant1Contact = ChatManager.getInstanceInternal()
                                                     .getContactInfo(participant1.getUri()
                                                                                 .getUsername());
            Contact participant2Contact = ChatManager.getInstanceInternal()
                                                     .getContactInfo(participant2.getUri()
                                                                                 .getUsername());
            String participant1Name = participant1Contact != null
                                      ? participant1Contact.getDisplayName()
                                      : participant1.getUri().getUsername();
            String participant2Name = participant2Contact != null
                                      ? participant2Contact.getDisplayName()
                                      : participant2.getUri().getUsername();
            return participant1Name.compareTo(participant2Name);
        }
    };

    /**
     * Comparator to sort the participants list
     */
    private Comparator<URI> participantComparatorByURI = new Comparator<URI>() {
        // Same ordering rule as the participant comparator, applied directly to URIs for the
        // list-based updateParticipants overload.
        @Override
        public int compare(URI participant1, URI participant2) {
            Contact participant1Contact = ChatManager.getInstanceInternal()
                                                     .getContactInfo(participant1.getUsername());
            Contact participant2Contact = ChatManager.getInstanceInternal()
                                                     .getContactInfo(participant2.getUsername());
            String participant1Name = participant1Contact != null
                                      ? participant1Contact.getDisplayName()
                                      : participant1.getUsername();
            String participant2Name = participant2Contact != null
                                      ? participant2Contact.getDisplayName()
                                      : participant2.getUsername();
            return participant1Name.compareTo(participant2Name);
        }
    };

    /**
     * Constructor of a {@link RecentEntryGroupChat}.
     *
     * @param context The parent activity
     * @param groupChatEntry The group chat entry
     * @param highlight Filter used to highlight text in the item
     */
    public RecentEntryGroupChat(Activity context, Entry groupChatEntry, String highlight) {
        super(context);
        // mGcUri must be set before updateEntry runs, because updateMuteState and the avatar cache
        // key inside it both read mGcUri.getUsername().
        this.mGcUri = groupChatEntry.getPeer();
        // isNewer is true here, so the unread count is taken from this first entry.
        updateEntry(groupChatEntry, true, highlight);
    }

    /**
     * Constructor of a {@link RecentEntryGroupChat}.
     *
     * @param context The parent activity.
     * @param groupChatInfo The group chat info
     * @param highlight Filter used to highlight text in the item
     */
    public RecentEntryGroupChat(Activity context, GroupChatInfo groupChatInfo, String highlight) {
        super(context);
        // Same ordering as the other constructor: the info overload of updateEntry reads mGcUri
        // for the mute lookup and the avatar cache key.
        this.mGcUri = groupChatInfo.getUri();
        updateEntry(groupChatInfo, highlight);
    }

    /**
     * Gets the GroupChat subject
     *
     * @return The Group Chat subject
     */
    public SpannableString getSubject() {
        return mSubject;
    }

    /**
     * Get participants names
     *
     * @return Participants names
     */
    public String getParticipantsString() {
        // Returns the plain comma-separated names, without the highlight spans. mParticipants is
        // only built by updateParticipants.
        return mParticipants.toString();
    }

    /**
     * Copies the timestamps and highlight text from the entry, then branches on the entry kind.
     * List, draft and participants entries also carry subject, chat type and participants; all of
     * these except the participants entry also carry the state. Plain message, file and location
     * entries only set mEntryType and keep the earlier subject and participants. After the subject
     * and preview are rebuilt, the mute state and cached avatar are refreshed.
     */
    @Override
    public void updateEntry(Entry updatedEntry, boolean isNewer, String highlight) {
        lastEntry = updatedEntry;
        mLastMessageHistoryTimestamp = updatedEntry.getHistoryTimestamp();
        mLastMessageHistoryTimestampText = Utils.getSimpleFormattedTime(mContext,
                                                                        this.mLastMessageHistoryTimestamp);
        mLastMessageTimestamp = updatedEntry.getTimestamp();
        mHighlightText = highlight;
        // The unread count is replaced only when the caller marks the entry as newer, so
        // refreshing with an older entry leaves the current count unchanged.
        if (isNewer) {
            mUnreadMessagesCount = updatedEntry.getUnreadCount();
        }

        // onItemAction opens the chat through mNumber. It is only taken from entry kinds that
        // carry the group peer; message, file and location entries keep the earlier value.
        if (updatedEntry instanceof GroupChatMessageListEntry
            || updatedEntry instanceof GroupFileTransferListEntry
            || updatedEntry instanceof GroupLocationListEntry
            || updatedEntry instanceof GroupDraftEntry
            || updatedEntry instanceof GroupChatInfoParticipantsEntry) {
            mNumber = updatedEntry.getPeer();
        }

        String subject = null;
        // Each branch sets mEntryType to the code of the last item's kind. The list, draft and
        // participants branches also capture a subject candidate and rebuild the participants.
        if (updatedEntry instanceof GroupChatMessageListEntry) {
            GroupChatMessageListEntry groupEntry = (GroupChatMessageListEntry) updatedEntry;
            subject = groupEntry.getSubject();
            mType = groupEntry.getGroupChatType();
            mState = groupEntry.getState();
            mEntryType = 8;
            updateParticipants(groupEntry.getParticipants());
        }
        else {
            if (updatedEntry instanceof GroupChatMessageEntry) {
                mEntryType = 8;
            }
            else {
                if (updatedEntry instanceof GroupFileTransferListEntry) {
                    GroupFileTransferListEntry groupEntry = (GroupFileTransferListEntry) updatedEntry;
                    subject = groupEntry.getSubject();
                    mType = groupEntry.getGroupChatType();
                    mState = groupEntry.getState();
                    mEntryType = 128;
                    updateParticipants(groupEntry.getParticipants());
                }
                else {
                    if (updatedEntry instanceof FileTransferEntry) {
                        mEntryType = 128;
                    }
                    else {
                        if (updatedEntry instanceof GroupLocationListEntry) {
                            GroupLocationListEntry groupEntry = (GroupLocationListEntry) updatedEntry;
                            subject = groupEntry.getSubject();
                            mType = groupEntry.getGroupChatType();
                            mState = groupEntry.getState();
                            mEntryType = 2048;
                            updateParticipants(groupEntry.getParticipants());
                        }
                        else {
                            if (updatedEntry instanceof LocationEntry) {
                                mEntryType = 2048;
                            }
                            else {
                                if (updatedEntry instanceof GroupChatInfoParticipantsEntry) {
                                    GroupChatInfoParticipantsEntry groupEntry = (GroupChatInfoParticipantsEntry) updatedEntry;
                                    // For a participants entry, the text preview serves as the
                                    // subject, and further down its last message is passed as an
                                    // empty string.
                                    subject = groupEntry.getTextPreview();
                                    mType = groupEntry.getGroupChatType();
                                    mEntryType = 8;
                                    updateParticipants(groupEntry.getParticipants());
                                }
                                else {
                                    if (updatedEntry instanceof GroupDraftEntry) {
                                        GroupDraftEntry groupEntry = (GroupDraftEntry) updatedEntry;
                                        subject = groupEntry.getTextPreview();
                                        mType = groupEntry.getGroupChatType();
                                        mState = groupEntry.getState();
                                        mEntryType = 8;
                                        updateParticipants(groupEntry.getParticipants());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The subject is rebuilt only when this entry kind supplied one. A message, file or
        // location update therefore keeps the current subject.
        if (subject != null) {
            updateGroupChatSubject(subject);
        }

        // A participants entry has mEntryType 8, so the empty string here gives an empty message
        // line unless a draft exists.
        if (updatedEntry instanceof GroupChatInfoParticipantsEntry) {
            updateGroupChatLastMessage(updatedEntry, "");
        }
        else {
            updateGroupChatLastMessage(updatedEntry, updatedEntry.getTextPreview());
        }

        // Mute state is re-read on every update, so a change stored in the database shows after
        // the next refresh.
        updateMuteState();

        // The avatar is recomposed with no target view. getView reads the resulting bitmap from
        // the RecentManager cache.
        loadParticipantImages(mActivity, null);
    }

    /**
     * Update the entry with the given group chat info.
     *
     * @param groupChatInfo Group Chat Info
     * @param highlightText Text used in the filter of the item
     */
    public void updateEntry(GroupChatInfo groupChatInfo, String highlightText) {
        // Update peer name
        mNumber = groupChatInfo.getUri();
        // An info object carries no item kind, so mEntryType and the preview fields keep whatever
        // an earlier entry set.
        mType = groupChatInfo.getType();

        // Update the highlight text
        mHighlightText = highlightText;

        // If no entry has set the timestamps yet, the current date fills them so the row has a
        // time to show. An existing timestamp from an entry is kept.
        if (mLastMessageHistoryTimestamp == null) {
            mLastMessageHistoryTimestamp = Utils.getCurrentDate();
            mLastMessageHistoryTimestampText = Utils.getSimpleFormattedTime(mContext,
                                                                            this.mLastMessageHistoryTimestamp);
        }

        if (mLastMessageTimestamp == null) {
            mLastMessageTimestamp = Utils.getCurrentDate();
        }

        // Update group chat state
        mState = groupChatInfo.getState();

        // Update participants
        updateParticipants(groupChatInfo.getParticipants());

        // Update subject
        updateGroupChatSubject(groupChatInfo.getSubject());

        // Mute state and avatar are refreshed exactly as in the entry overload, after the
        // participants they depend on have been rebuilt.
        updateMuteState();

        loadParticipantImages(mActivity, null);
    }

    /**
     * Update the last message displayed in the Group Chat List Item
     *
     * @param lastEntry The Group Chat Entry
     * @param messagePreview The last message preview
     */
    private void updateGroupChatLastMessage(Entry lastEntry, String messagePreview) {
        EmoticonManager emoticonManager = EmoticonManager.getInstance(mContext);
        // The icon is cleared first so a text or draft preview never keeps a file or location icon
        // from an earlier update.
        mIcon = null;
        // A draft takes priority over the last item. When getDraftMessage returns a preview, the
        // type switch is skipped entirely.
        SpannableString draftMessage = getDraftMessage(lastEntry);
        if (draftMessage != null) {
            mLatestMessage = draftMessage;
            mHasDraft = true;
        }
        else {
            mHasDraft = false;
            // mEntryType chooses the preview. Code 8 uses the given text with emoticons drawn as
            // images. Code 128 uses a file-transfer notification text and icon. Code 2048 uses a
            // fixed location string and a themed icon. Any other value leaves mLatestMessage as it
            // was.
            switch (mEntryType) {
                case 8: {
                    mLatestMessage = emoticonManager.replaceEmoticonsWithImages(mContext,
                                                                                messagePreview,
                                                                                R.dimen.emoticon_default,
                                                                                false);
                    break;
                }
                case 128: {
                    // Only file-transfer entries set mEntryType to 128, so the entry is read here
                    // as a template holding FileTransferInfo.
                    TemplatedEntry<FileTransferInfo> fileTransfer = (TemplatedEntry) lastEntry;
                    // An incoming item that is not yet displayed gets the unread wording. For
                    // example, a received file that has not been opened yet is treated as unread.
                    boolean hasUnreadFile = lastEntry.isIncoming() && !lastEntry.isDisplayed();
                    mLatestMessage = new SpannableString(
                        FileTransferUtils.getNotificationMessageFromFile(mContext,
                                                                         fileTransfer.getData(),
                                                                         hasUnreadFile));
                    mIcon = mContext.getResources()
                                    .getDrawable(FileTransferUtils.getNotificationResourceFromFile(
                                        mContext,
                                        fileTransfer.getData()));
                    break;
                }
                case 2048: {
                    if (lastEntry.isIncoming() && !lastEntry.isDisplayed()) {
                        mLatestMessage = new SpannableString(mContext.getString(R.string.notification_unread_new_location));
                    }
                    else {
                        mLatestMessage = new SpannableString(mContext.getString(R.string.notification_new_location));
                    }

                    // Get the attribute pointing to the location icon
                    TypedValue typedValue = new TypedValue();
                    // The icon is resolved through a theme attribute, so it follows the activity's
                    // current theme.
                    mContext.getTheme().resolveAttribute(R.attr.imageChatListLocation, typedValue,
                                                         true);

                    mIcon = mContext.getResources().getDrawable(typedValue.resourceId);
                    break;
                }
            }
        }
        // Stored separately because getView shows mOriginalLastMessage, not mLatestMessage.
        mOriginalLastMessage = mLatestMessage;
    }

    /**
     * Rebuilds the preview when the draft text changes, using the same rules as
     * updateGroupChatLastMessage but reading the message text from the stored lastEntry. The
     * mediaType argument is not read.
     */
    @Override
    public void updateDraft(String draftText, MediaType mediaType) {
        mIcon = null;
        // Unlike updateGroupChatLastMessage, the draft preview here comes from the given text
        // rather than from the entry.
        SpannableString draftMessage = getDraftMessage(draftText);
        if (draftMessage != null) {
            mLatestMessage = draftMessage;
            mHasDraft = true;
        }
        else {
            mHasDraft = false;
            switch (mEntryType) {
                case 8: {
                    EmoticonManager emoticonManager = EmoticonManager.getInstance(mContext);
                    // Here the text comes from lastEntry.getTextPreview() even for a participants
                    // entry. updateEntry instead passed an empty string for that kind.
                    mLatestMessage = emoticonManager.replaceEmoticonsWithImages(mContext,
                                                                                lastEntry.getTextPreview(),
                                                                                R.dimen.emoticon_default,
                                                                                false);
                    break;
                }
                case 128: {
                    // Same cast as in updateGroupChatLastMessage; mEntryType 128 is only set by
                    // file-transfer entries.
                    TemplatedEntry<FileTransferInfo> fileTransfer = (TemplatedEntry) lastEntry;
                    boolean hasUnreadFile = lastEntry.isIncoming() && !lastEntry.isDisplayed();
                    mLatestMessage = new SpannableString(
                        FileTransferUtils.getNotificationMessageFromFile(mContext,
                                                                         fileTransfer.getData(),
                                                                         hasUnreadFile));
                    mIcon = mContext.getResources()
                                    .getDrawable(FileTransferUtils.getNotificationResourceFromFile(
                                        mContext,
                                        fileTransfer.getData()));
                    break;
                }
                case 2048: {
                    if (lastEntry.isIncoming() && !lastEntry.isDisplayed()) {
                        mLatestMessage = new SpannableString(mContext.getString(R.string.notification_unread_new_location));
                    }
                    else {
                        mLatestMessage = new SpannableString(mContext.getString(R.string.notification_new_location));
                    }

                    // Get the attribute pointing to the location icon
                    TypedValue typedValue = new TypedValue();
                    // Same themed location icon lookup as in updateGroupChatLastMessage.
                    mContext.getTheme().resolveAttribute(R.attr.imageChatListLocation, typedValue,
                                                         true);

                    mIcon = mContext.getResources().getDrawable(typedValue.resourceId);
                    break;
                }
            }

        }
        // Updating mOriginalLastMessage is what makes the new preview appear on the next getView.
        mOriginalLastMessage = mLatestMessage;
    }

    /**
     * Update the Group Chat subject
     *
     * @param subject New subject
     */
    private void updateGroupChatSubject(String subject) {
        EmoticonManager emoticonManager = EmoticonManager.getInstance(mContext);
        // ChatManager turns the raw subject into the text to show, and emoticons in that text are
        // then replaced with images sized by emoticon_default.
        String finalSubject = ChatManager.getInstanceInternal().getGroupChatSubject(subject);

        mSubject = emoticonManager.replaceEmoticonsWithImages(mContext, finalSubject,
                                                              R.dimen.emoticon_default, false);
        // getView shows mOriginalSubject, so both fields point at the same spannable after each
        // update.
        mOriginalSubject = mSubject;
    }

    /**
     * Whether if the current group chat can be left or not
     *
     * @return True if can be left. Otherwise it returns false
     */
    public boolean canLeave() {
        // Only RCS group chats that are not closed can be left. Broadcast lists, closed chats and
        // a null type all return false.
        return mType == GroupChatInfo.GroupChatType.GC_TYPE_RCS
               && mState != GroupChatInfo.GroupChatState.GC_STATE_CLOSED;
    }

    /**
     * Reuses the recycled row when one is given; otherwise it inflates the broadcast or group
     * layout based on mType, which is also what getViewType reports. It then fills the
     * type-specific parts, followed by the shared last-message line, timestamp, unread count,
     * draft and edit-mode layouts, and the attachment and location icons.
     */
    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup group,
                        final Activity parentActivity, final BaseFragment parentFragment,
                        final BaseAdapter parentAdapter) {

        final View view;
        if (convertView != null) {
            view = convertView;
        }
        else {
            if (mType == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST) {
                view = inflater.inflate(R.layout.recent_sms_broadcast_list_item, group, false);
            }
            else {
                view = inflater.inflate(R.layout.recent_group_chat_list_item, group, false);
            }
        }
        switch (mType) {
            case GC_TYPE_BROADCAST:
                final MultipleBitmapImageView multiPhoto = (MultipleBitmapImageView) RecentEntryViewHolder.get(
                    view, R.id.mbiv_group_picture);

                // Resolve the themed group picture holder
                mContext.getTheme().resolveAttribute(R.attr.groupChatImageHolder, mTypedValue,
                                                     true);

                // A theme without a holder image leaves resourceId at 0. In that case the
                // participant count is rendered as a 90dp text bitmap on a worker thread and set
                // on the view on the UI thread, for example "5" for five participants.
                if (mTypedValue.resourceId == 0) {
                    multiPhoto.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // mParticipantsCount is read from the worker thread when it runs, so
                            // it reflects the latest update at that moment.
                            String participants = "" + mParticipantsCount;
                            final Bitmap avatar = ChatUtils.getRenderedText(mContext, participants,
                                                                      android.R.color.transparent,
                                                                      (int) Utils.convertDpToPixel(
                                                                          mContext, 90),
                                                                      (int) Utils.convertDpToPixel(
                                                                          mContext, 90), 0.7f);
                            parentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    multiPhoto.setImageBitmap(avatar);
                                }
                            });

                        }
                    }).start();
                }
                else {
                    // With a themed holder, the count picture is hidden and the theme's drawable
                    // is shown in its own image view.
                    multiPhoto.setVisibility(View.GONE);
                    ImageView photo = (ImageView) RecentEntryViewHolder.get(view,
                                                                            R.id.iv_group_picture_holder);
                    photo.setImageResource(mTypedValue.resourceId);
                }

                TextView tvSmsParticipants = (TextView) RecentEntryViewHolder.get(view,
                                                                                  R.id.tv_sms_participants);
                tvSmsParticipants.setText(mParticipants);
                break;
            default:
                final RoundedImageView ivPhoto = (RoundedImageView) RecentEntryViewHolder.get(view,
                                                                                             R.id.iv_avatar);
                // The avatar comes from the memory cache keyed by the chat username. On a miss,
                // the composition runs with this view as the target and the cache is read again; a
                // photo that finishes loading later is also pushed to this view.
                Bitmap recentEntryImage = RecentManager.getInstance()
                                                       .getBitmapFromMemCache(mGcUri.getUsername());
                if (recentEntryImage == null) {
                    loadParticipantImages(mActivity, ivPhoto);
                    recentEntryImage = RecentManager.getInstance()
                                                    .getBitmapFromMemCache(mGcUri.getUsername());
                }
                ivPhoto.setImageBitmap(recentEntryImage);
                ivPhoto.setRoundedEnabled(true);
                ivPhoto.roundedBottomRightEnabled(false);

                TextView tvSubject = (TextView) RecentEntryViewHolder.get(view, R.id.tv_subject);
                tvSubject.setText(mOriginalSubject);

                TextView tvParticipants = (TextView) RecentEntryViewHolder.get(view,
                                                                               R.id.tv_participants);
                tvParticipants.setText(mParticipants);

                ImageView muteImage = (ImageView) RecentEntryViewHolder.get(view, R.id.iv_mute);
                // The mute icon follows mIsMuted, which updateMuteState only sets for
                // non-broadcast chats.
                if (mIsMuted) {
                    muteImage.setVisibility(View.VISIBLE);
                }
                else {
                    muteImage.setVisibility(View.GONE);
                }

                break;
        }

        TextView tvLastMessage = (TextView) RecentEntryViewHolder.get(view, R.id.tv_last_message);
        tvLastMessage.setText(mOriginalLastMessage);

        // While a draft is shown, setLastTimestamp is not called, so the timestamp part of the row
        // is left as it was.
        if (!mHasDraft) {
            setLastTimestamp(view);
        }
        setUnreadCount(view);
        setDraftMessageNotificationLayout(view, mHasDraft);
        setEditModeLayout(view, parentFragment);

        ImageView ivAttachment = (ImageView) RecentEntryViewHolder.get(view, R.id.iv_attachment);
        ImageView ivLocation = (ImageView) RecentEntryViewHolder.get(view, R.id.iv_location);

        // Show or hide the attachment or location icon
        switch (mEntryType) {
            // For a text item, the attachment icon is GONE when an unread count or a visible mute
            // icon is present, and INVISIBLE otherwise so it keeps its space. For example, 0
            // unread and not muted gives INVISIBLE.
            case 8: {
                if (ivLocation != null) {
                    ivLocation.setVisibility(View.GONE);
                }
                ImageView muteImage = (ImageView) RecentEntryViewHolder.get(view, R.id.iv_mute);
                if (mUnreadMessagesCount > 0 || (muteImage != null && muteImage.getVisibility() == View.VISIBLE)) {
                    ivAttachment.setVisibility(View.GONE);
                }
                else {
                    ivAttachment.setVisibility(View.INVISIBLE);
                }
                break;
            }
            // The file and location cases use both icons without null checks, so the inflated
            // layout must contain iv_attachment and iv_location.
            case 128: {
                ivAttachment.setVisibility(View.VISIBLE);
                ivLocation.setVisibility(View.GONE);
                break;
            }
            case 2048: {
                ivAttachment.setVisibility(View.GONE);
                ivLocation.setVisibility(View.VISIBLE);
                break;
            }
            // Any other code, including 0 when no entry ever set mEntryType, hides both icons
            // where they exist.
            default: {
                if (ivAttachment != null) {
                    ivAttachment.setVisibility(View.GONE);
                }
                if (ivLocation != null) {
                    ivLocation.setVisibility(View.GONE);
                }
                break;
            }
        }

        // The file icon shows mIcon when the preview set one (file or location) and is hidden
        // otherwise.
        ImageView fileIcon = (ImageView) RecentEntryViewHolder.get(view, R.id.iv_file_icon);
        if (fileIcon != null) {
            if (mIcon == null) {
                fileIcon.setVisibility(View.GONE);
            }
            else {
                fileIcon.setVisibility(View.VISIBLE);
                fileIcon.setImageDrawable(mIcon);
            }
        }
        return view;
    }

    /**
     * Draw participants images
     *
     * @param parentActivity Parent activity
     * @param imageView Image view to use if the view has been already drawn
     */
    private void loadParticipantImages(final Activity parentActivity, final ImageView imageView) {

        // Inflate the view
        final View view;
        // Each call inflates a fresh offscreen layout with four slots: up to three participant
        // photos and a fourth slot for the participant count. The result is drawn into a 52dp
        // bitmap and cached under the chat username.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        view = inflater.inflate(R.layout.group_chat_notification_avatar, null, false);

        final ImageView[] avatars = new ImageView[]{(ImageView) view.findViewById(R.id.iv_contact_picture_1),
                                              (ImageView) view.findViewById(R.id.iv_contact_picture_2),
                                              (ImageView) view.findViewById(R.id.iv_contact_picture_3),
                                              (ImageView) view.findViewById(R.id.iv_contact_picture_4)
        };

        ArrayList<URI> tempParticipantsURIs;
        ArrayList<Long> tempParticipantsIds;

        // The lists are copied under the same lock that updateParticipants holds. This keeps ids
        // and URIs aligned by index even if the participants change while photos load.
        synchronized (this) {
            tempParticipantsURIs = new ArrayList<>(mParticipantsURIs);
            tempParticipantsIds = new ArrayList<>(mParticipantsIds);
        }

        int arrayIndex = 0;
        for (URI uri : tempParticipantsURIs) {
            // The last avatar slot is reserved for the participants count
            if (arrayIndex == avatars.length - 1) {
                break;
            }
            avatars[arrayIndex].setVisibility(View.VISIBLE);
            // The photo lookup uses the contact id at the same index as the URI; participants
            // without a cached contact have id -1. When a photo finishes loading later, the
            // callback reruns the whole composition and, if a target view was given, sets the
            // refreshed cached bitmap on it on the UI thread.
            ContactPhotoBitmap contactAvatar = ContactManager.getInstanceInternal()
                    .getContactPhoto(tempParticipantsIds.get(arrayIndex), true, new IContactLoadedCallback() {
                @Override
                public void onDetailsLoaded(Contact contact) {
                }

                @Override
                public void onPhotoLoaded(final long contactId) {
                    loadParticipantImages(parentActivity, imageView);
                    if (imageView != null && parentActivity != null) {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(RecentManager.getInstance()
                                        .getBitmapFromMemCache(mGcUri.getUsername()));
                            }
                        });
                    }
                }
            }, false, false);


            // A missing or default photo is replaced by a rendered default avatar coloured from
            // the participant's URI, so each unknown participant gets a colour tied to its
            // address.
            if (contactAvatar == null || contactAvatar.isDefault()) {
                int contactBackgroundColor = ChatUtils.getContactBackgroundColor(uri);
                contactAvatar = ContactManager.getInstanceInternal().getDefaultPhotoRendered(parentActivity,
                                                                                             contactBackgroundColor);
            }
            avatars[arrayIndex++].setImageBitmap(contactAvatar.getAvatar());
        }

        TypedValue typedValue = new TypedValue();
        parentActivity.getTheme().resolveAttribute(
            R.attr.imageViewContactBackgroundDefaultColor, typedValue, true);

        // Slots not filled by participants get a default photo on the theme's default colour. For
        // example, with one participant the loop leaves arrayIndex at 1, so slots 1 and 2 are
        // filled here.
        while (arrayIndex < 3) {
            int averageColorResource = typedValue.resourceId;
            Bitmap image = ChatUtils.getRenderedDefaultPhoto(parentActivity, null, averageColorResource);
            avatars[arrayIndex++].setImageBitmap(image);
        }

        // Adapt the view to the number of participants
        if (mParticipantsCount == 2) {
            // With two participants, the bottom separator is hidden and the count slot is widened
            // by one avatar width plus one margin.
            int bottomParticipantSize = (int) (parentActivity.getResources()
                                                             .getDimension(R.dimen.group_chat_participant_avatar_width)
                                               + parentActivity.getResources()
                                                               .getDimension(R.dimen.group_chat_participant_avatar_margin));
            view.findViewById(R.id.fl_bottom_contacts_separator).setVisibility(View.GONE);
            avatars[3].getLayoutParams().width = bottomParticipantSize;
        }
        else if (mParticipantsCount < 2) {
            // With fewer than two participants, the middle and bottom separators are hidden and
            // the count slot and third slot are enlarged. With zero participants, the second slot
            // also widens and the top separator is hidden; with one, the second slot grows taller
            // and the first slot gets a bottom margin.
            int topParticipantSize = (int) (parentActivity.getResources()
                                                          .getDimension(R.dimen.group_chat_participant_avatar_width)
                                            + parentActivity.getResources()
                                                            .getDimension(R.dimen.group_chat_participant_avatar_margin));
            view.findViewById(R.id.fl_bottom_contacts_separator).setVisibility(View.GONE);
            view.findViewById(R.id.fl_middle_contacts_separator).setVisibility(View.GONE);
            avatars[3].getLayoutParams().width = topParticipantSize;
            avatars[3].getLayoutParams().height = topParticipantSize;
            avatars[2].getLayoutParams().height = topParticipantSize;

            if (mParticipantsCount == 0) {
                avatars[1].getLayoutParams().width = topParticipantSize;
                view.findViewById(R.id.fl_top_contacts_separator).setVisibility(View.GONE);
            }
            else {
                avatars[1].getLayoutParams().height = topParticipantSize;
                LinearLayout.LayoutParams bottomOne = (LinearLayout.LayoutParams) avatars[0].getLayoutParams();
                bottomOne.setMargins(0, 0, 0, (int) parentActivity.getResources()
                                                                  .getDimension(
                                                                      R.dimen.group_chat_participant_avatar_margin));
                avatars[0].setLayoutParams(bottomOne);
            }
        }

        // The badge shows the total participant count, not the number of photos drawn. For
        // example, seven participants show three photos and "7".
        String participants = "" + mParticipantsCount;

        final Bitmap bmp = ChatUtils.getRenderedText(mContext, participants,
                                                     Color.WHITE, (int) Utils.convertDpToPixel(mContext, 40),
                                               (int) Utils.convertDpToPixel(mContext, 40),
                                               0.5f);

        // Render the composed avatar into a bitmap and cache it
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                avatars[3].setImageBitmap(bmp);

                // The layout is forced to a 52dp square: measured with UNSPECIFIED and then laid
                // out at exact bounds, so it can be drawn without being attached to a window.
                int dimensions = (int) Utils.convertDpToPixel(mContext, 52);
                int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(dimensions, dimensions);
                view.setLayoutParams(layoutParams);

                view.measure(measureSpec, measureSpec);
                view.layout(0, 0, dimensions, dimensions);

                // ARGB_4444 stores two bytes per pixel, half of ARGB_8888, at lower colour depth.
                Bitmap bmpAvatar = Bitmap.createBitmap(dimensions, dimensions,
                                                       Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bmpAvatar);
                view.draw(canvas);

                // The cache write happens inside the UI-thread task and replaces any earlier
                // avatar for this chat. This is the bitmap getView and the photo callback read
                // back.
                RecentManager.getInstance().addBitmapToMemoryCache(mGcUri.getUsername(), bmpAvatar);
            }
        });
    }

    @Override
    public int getViewType() {
        // Uses the same mType test as getView's inflation, so each view type maps to one layout.
        return (mType == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST)
               ? RECENT_ENTRY_TYPE.RECENT_SMS_BROADCAST.ordinal()
               : RECENT_ENTRY_TYPE.RECENT_GROUP_CHAT.ordinal();
    }

    @Override
    public void onItemAction(final BaseFragment parentFragment, BaseAdapter parentAdapter) {
        // Opens the chat through mNumber, which holds the peer of the last list-type entry or the
        // info URI.
        parentFragment.startActivity(
            IntentCreator.openGroupChat(parentFragment.getActivity(), mNumber));
        // The custom open and close animations are applied only when Utils allows activity
        // animation.
        if (Utils.canAnimateActivity()) {
            parentFragment.getActivity()
                          .overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        }
    }

    /**
     * Sets the participants names, ids and uris, ordered by name.
     *
     * @param participants The set of participants to update
     */
    private synchronized void updateParticipants(Set<GroupChatParticipant> participants) {
        // All three lists and the count are rebuilt together under the object's lock. Index i in
        // mParticipantsIds and mParticipantsURIs refers to the same participant, which
        // loadParticipantImages relies on. Names use the cached contact's first name, otherwise a
        // name from ContactUtils, with id -1 marking no contact, and are joined by a comma and a
        // space.
        mParticipants = new SpannableStringBuilder();
        mParticipantsIds = new ArrayList<>();
        mParticipantsURIs = new ArrayList<>();
        mParticipantsCount = participants.size();

        // Order the participants by their name
        List<GroupChatParticipant> orderedParticipants = new ArrayList<>(participants);
        // Sorting uses display names while the shown text uses first names, so the shown order can
        // differ from an alphabetical reading of the names.
        Collections.sort(orderedParticipants, participantComparatorByGroupChatParticipant);

        for (GroupChatParticipant participant : orderedParticipants) {
            Contact contact = ContactUtils.getCachedContact(participant.getUri().getUsername());

            if (mParticipants.length() > 0) {
                mParticipants.append(", ");
            }

            if (contact != null) {
                mParticipants.append(highlightText(contact.getFirstName(), mHighlightText));
                mParticipantsIds.add(contact.getId());
            }
            else {
                mParticipantsIds.add(-1L);
                String participantName = ContactUtils.getContactName(participant.getUri());
                mParticipants.append(highlightText(participantName, mHighlightText));
            }
            mParticipantsURIs.add(participant.getUri());
        }
    }

    /**
     * Sets the participants names, ids and uris, ordered by name.
     *
     * @param participants The List of participants to update
     */
    private synchronized void updateParticipants(List<URI> participants) {
        // Same rebuild as the set overload, but the caller's list is sorted in place and so is
        // reordered.
        mParticipants = new SpannableStringBuilder();
        mParticipantsIds = new ArrayList<>();
        mParticipantsURIs = new ArrayList<>();
        mParticipantsCount = participants.size();

        // Order the participants by their name
        Collections.sort(participants, participantComparatorByURI);

        for (URI participant : participants) {

            // When several cached contacts share the number, the first one supplies the name and
            // id.
            List<Contact> contacts = ContactManager.getInstance().getCachedContactsByNumber(participant.getUsername());

            if (mParticipants.length() > 0) {
                mParticipants.append(", ");
            }

            if (contacts != null && contacts.size() > 0) {
                mParticipants.append(highlightText(contacts.get(0).getFirstName(), mHighlightText));
                mParticipantsIds.add(contacts.get(0).getId());
            }
            else {
                mParticipantsIds.add(-1L);
                String participantName = ContactUtils.getContactName(participant);
                mParticipants.append(highlightText(participantName, mHighlightText));
            }
            mParticipantsURIs.add(participant);
        }
    }

    /**
     * Determines if the group chat is muted or not. This is obtained from the database. If this is
     * not broadcast.
     */
    private void updateMuteState() {
        // Broadcast lists never read the mute table, so mIsMuted keeps its earlier value, which
        // starts as false.
        if (mType != GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST) {
            GroupChatMuteNotification muteNotif = GroupChatMuteNotificationDatabaseAdapter.getInstance()
                                                                                          .read(mGcUri.getUsername());
            // No stored row counts as not muted; otherwise the stored shouldMute decides.
            mIsMuted = muteNotif != null && muteNotif.shouldMute();
        }
    }
}
