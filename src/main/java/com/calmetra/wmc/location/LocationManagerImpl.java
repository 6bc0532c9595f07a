/*
 * Turns location events from the messaging library into chat heads, system notifications, in-call
 * UX reports and follow-up actions. setLocationNotifications registers two subscriptions: incoming
 * locations are handled on a new background thread, and state changes run on the callback's own
 * thread. showLocationNotification looks at direction, state, group mute and the user's
 * notification settings. It then plays an in-chat sound, posts a location notification with a
 * static map picture, or posts an unsent-location failure notification. Group notifications fetch
 * group info asynchronously, and the group avatar path reruns itself whenever a participant photo
 * finishes loading, until every shown slot has a photo.
 */
package com.calmetra.wmc.location;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.GeolocationAPI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.alias.AliasManagerHolder;
import com.calmetra.wmc.chatheads.ChatHead;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.Participant;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.database.entities.PeerMute;
import com.calmetra.wmc.database.adapters.GroupChatMuteNotificationDatabaseAdapter;
import com.calmetra.wmc.incall.CallManager;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.notifications.NotificationInfo;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactSettings;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.Values;
import com.calmetra.wmc.uxreport.ApdexReportManager;
import com.calmetra.wmc.uxreport.UxReportEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stateless implementation of ILocationManager; every decision is made from the Location object
 * and the settings read at the moment the event arrives.
 */
public class LocationManagerImpl implements ILocationManager {

    /**
     * Must be called for any location notification to appear, since both event flows start from
     * these subscriptions; the trailing argument 3 is passed unchanged to both.
     */
    @Override
    public void setLocationNotifications() {
        // Location Shares
        COMLibApp.comLibInstance().apis().geolocation().subscribeIncomingLocationEvent(new GeolocationAPI.EventIncomingLocationCallback() {

            @Override
            public void onEventIncomingLocation(int subReq, final Location location, int errCode) {
                // Work moves off the callback thread because the notification path downloads a
                // static map image over the network, which Android forbids on the main thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        // Only this path passes true, so incoming location notifications and chat
                        // heads come only from the incoming event, never from later state changes.
                        showLocationNotification(location, true);
                        reportLocationShareInCall(location);

                        // Pending locations are accepted automatically, after the notification has
                        // been queued, so the user never has to confirm a location transfer.
                        if (location.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT)
                            COMLibApp.comLibInstance().apis().conversation().acceptFile(location.getId());

                        if (NamekUtils.isNamekContact(location.getPeer())) {
                            NamekUtils.sendPromotionContentReceivedEvent(location);
                        }

                        AliasManagerHolder.getInstance().updateAlias(location);

                    }
                }).start();
            }
        }, 3);

        COMLibApp.comLibInstance().apis().geolocation().subscribeLocationStateChangedEvent(new GeolocationAPI.EventLocationStateChangedCallback() {
            @Override
            public void onEventLocationStateChanged(int subReq, final Location location) {
                // Passing false skips the incoming branch, so a state change can at most produce
                // the unsent-location notification for an outgoing location that failed.
                showLocationNotification(location, false);
                // Outgoing shares are reported to the in-call UX report once they reach the
                // transfer queue; incoming ones were already reported when they arrived.
                if (!location.isIncoming() && location.getState() == FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE) {
                    reportLocationShareInCall(location);
                }
                // Bit test on the special flags: flags 6 (binary 110) gives 6 & 2 == 2 and ends
                // the measurement, while flags 5 (binary 101) gives 0 and does nothing.
                if (location.isIncoming() && (location.getSpecialFlags() & 2) == 2) {
                    ApdexReportManager.getInstance().endReceiveStoreAndForwardAfterReconnect();
                }
            }
        }, 3);
    }

    /**
     * Method that shows a notification when there is a location share
     *
     * @param locationShare Location share object
     * @param showNotification true to show notification
     */
    private void showLocationNotification(Location locationShare, boolean showNotification) {
        Logger.debug("LocationManagerImpl", "showNotification | LocationShare: incoming=" + locationShare.isIncoming() + "; state=" + locationShare.getState()
                + "; displayed=" + locationShare.isDisplayed());

        // Resolved once up front because both the incoming and the failed-outgoing branches use it
        // for one-to-one chats.
        String contactName = ContactUtils.getContactName(locationShare.getPeer());
        final Context context = WmcApplication.getContext();

        // Incoming
        if (locationShare.isIncoming() && showNotification) {

            // Mute is only looked up for group chat peers; a missing mute record counts as not
            // muted.
            boolean shouldMute = false;
            if (GroupChatUtils.isGroupChatURI(locationShare.getPeer())) {
                PeerMute peerMute = GroupChatMuteNotificationDatabaseAdapter.getInstance().read(locationShare.getPeer().toString());
                shouldMute = peerMute != null && peerMute.shouldMute();
            }

            // A muted group returns before the chat head, the sound and the notification, so
            // nothing at all is shown.
            if (shouldMute) {
                return;
            }

            // Create chat heads
            if (GroupChatUtils.isGroupChatURI(locationShare.getPeer())) {
                // The group subject arrives asynchronously; an empty subject falls back to the
                // generic group chat label, both here and in the later group callbacks.
                COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                    @Override
                    public void onGroupChatInfo(GroupChatInfo groupInfo) {
                        String subject = TextUtils.isEmpty(groupInfo.getSubject()) ? context.getString(R.string.recent_start_group_chat) : groupInfo.getSubject();
                        String message = context.getString(R.string.notification_unread_new_location);
                        NotificationHelper.addChatHead(context, new ChatHead(locationShare.getPeer(), subject, message));
                    }
                }, locationShare.getPeer(), false);
            } else {
                String message = context.getString(R.string.notification_unread_new_location);
                NotificationHelper.addChatHead(context, new ChatHead(locationShare.getPeer(), contactName, message));
            }

            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // Reads as: if the app is in the background the background setting must be on, and if
            // it is in the foreground the foreground setting must be on. Example: app in
            // foreground, foreground setting off → the second clause is false and neither sound
            // nor notification happens.
            if ((ContactSettings.hasNotificationInBackground(context) || !AppUtils.isApplicationSentToBackground(context))
                    && (ContactSettings.hasNotificationInForeground(context) || AppUtils.isApplicationSentToBackground(context))) {
                if (ContactSettings.hasNotificationInChat(context)) {
                    // The open chat is matched to the peer by hash code; when it matches and the
                    // screen is not locked, the user is already looking at this chat, so only the
                    // in-chat sound plays.
                    if (ChatManager.getInstance().getCurrentChat() != null
                            && ChatManager.getInstance().getCurrentChat().hashCode() == locationShare.getPeer().hashCode() && !myKM.inKeyguardRestrictedInputMode()) {
                        // Start chat sound
                        NotificationHelper.playInChatNotificationSound(context);
                    } else {
                        boolean isGroupChat = GroupChatUtils.isGroupChatURI(locationShare.getPeer());
                        if (isGroupChat) {
                            // Group notifications need their own setting in addition to the
                            // general ones above; one-to-one chats have no such check.
                            if (ContactSettings.hasNotificationInGroupChat(context)) {
                                COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {

                                    @Override
                                    public void onGroupChatInfo(GroupChatInfo groupInfo) {
                                        String subject = TextUtils.isEmpty(groupInfo.getSubject()) ? context.getString(R.string.recent_start_group_chat) : groupInfo.getSubject();
                                        List<Long> participantsIds = ChatUtils.getParticipantsIds(groupInfo.getParticipants());
                                        List<URI> participantsURIs = ChatUtils.getParticipantsURIs(groupInfo.getParticipants());
                                        showLocationShareNotification(locationShare, subject, true, participantsIds, participantsURIs);

                                    }
                                }, locationShare.getPeer(), false);
                            }
                        } else {
                            showLocationShareNotification(locationShare, contactName, false, null, null);
                        }
                    }
                }
            }

        } else if (!locationShare.isIncoming() && locationShare.getState() == FileTransferInfo.State.FT_STATE_FAILED) {
            boolean isGroupChat = GroupChatUtils.isGroupChatURI(locationShare.getPeer());
            if (isGroupChat) {
                if (ContactSettings.hasNotificationInGroupChat(context)) {
                    COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {

                        @Override
                        public void onGroupChatInfo(GroupChatInfo groupInfo) {
                            String subject = TextUtils.isEmpty(groupInfo.getSubject()) ? context.getString(R.string.recent_start_group_chat) : groupInfo.getSubject();
                            showUnsentLocationNotification(locationShare, subject);

                        }
                    }, locationShare.getPeer(), false);
                }
            } else {
                showUnsentLocationNotification(locationShare, contactName);
            }

        }
    }

    /**
     * Method that shows an unsent message failure notification
     *
     * @param locationShare Location share object
     * @param subject Location share notification subject
     */
    private void showUnsentLocationNotification(Location locationShare, String subject) {
        // Create notification
        final Context context = WmcApplication.getContext();
        // Groups pass the group subject and one-to-one chats pass the contact name, and the tap
        // intent opens the matching chat type.
        String message = context.getString(R.string.chat_unsent_messages_location);
        // The fixed id NOTIFICATION_FAILED_MESSAGE is shared by every peer, unlike location
        // notifications, which are keyed by peer hash code.
        NotificationHelper.createNotification(context, new NotificationInfo(Values.NOTIFICATION_FAILED_MESSAGE, 6,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon), context.getString(R.string.chat_unsent_message), message, subject, message, 0,
                GroupChatUtils.isGroupChatURI(locationShare.getPeer()) ? IntentUtils.openGroupChatNotification(context, locationShare.getPeer()) : IntentUtils.openChatNotification(context, locationShare.getPeer()), -1, locationShare.getPeer()));
    }

    /**
     * Method that shows a location share notification
     *
     * @param locationShare Location share object
     * @param contactName Name of the contact
     * @param isGroupChat true to indicate that this is a group chat
     * @param participantsIds List with participants IDs
     * @param participantsURIs List with participants URIs
     */
    private void showLocationShareNotification(final Location locationShare, String contactName, boolean isGroupChat, final List<Long> participantsIds, final List<URI> participantsURIs) {
        final Context context = WmcApplication.getContext();
        Contact contact = ContactUtils.getCachedContact(locationShare.getPeer().getUsername());
        // The ticker is built before the sender prefix is added below, so the ticker never names
        // the group member who sent the location.
        String subject = contactName, message = context.getString(R.string.notification_unread_new_location), ticker = contactName + ": " + message;
        // With notification privacy off, group messages are prefixed with the sender's name, e.g.
        // "<sender name>: " followed by the new-location text.
        if (isGroupChat && !ContactSettings.getNotificationPrivacy(context)) {
            message = ContactUtils.getContactName(locationShare.getFrom()) + ": " + message;
        }

        // Create notification
        final NotificationInfo notificationInfo = new NotificationInfo(locationShare.getPeer().hashCode(), 2,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon), subject, message, ticker, COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(
                locationShare.getPeer(), AppUtils.getEntryFilterUnreadCount()), isGroupChat ? IntentUtils
                .openGroupChatNotification(context, locationShare.getPeer()) : IntentUtils.openChatNotification(context, locationShare.getPeer()), -1,
                locationShare.getPeer());
        // Blocking download of a 640x480 map at the default zoom; getGoogleStaticMap returns null
        // when the download fails.
        notificationInfo.setBigPicture(StaticMapUtils.getGoogleStaticMap(locationShare, 640, 480, -1));
        notificationInfo.addExtra("EXTRA_LATITUDE", locationShare.getLatitude());
        notificationInfo.addExtra("EXTRA_LONGITUDE", locationShare.getLongitude());

        // First check if there is a contact photo on cache
        if (contact != null) {
            // Does this contact photo exist in the contact manager cache?

            ContactPhotoBitmap photoRendered = ContactManager.getInstanceInternal().getContactPhoto(contact.getId(), true, new IContactLoadedCallback() {
                @Override
                public void onPhotoLoaded(final long contactId, final ContactPhotoBitmap photoRendered) {
                    if (notificationInfo.getLargeIcon() == null && photoRendered != null && !photoRendered.isDefault()) {
                        notificationInfo.setLargeIcon(RoundedImageView.convertToRoundedBitmap(photoRendered.getAvatar(), true));
                        NotificationHelper.createNotification(context, notificationInfo);
                    }
                }

                @Override
                public void onDetailsLoaded(Contact contact) {
                    //nothing
                }
            }, true, true);

            if (photoRendered != null) {
                // A default placeholder photo leaves the large icon empty rather than showing a
                // generic avatar.
                notificationInfo.setLargeIcon(!photoRendered.isDefault() ? RoundedImageView.convertToRoundedBitmap(photoRendered.getAvatar(), true) : null);
                NotificationHelper.createNotification(context, notificationInfo);
            }
        } else {
            // With no cached contact, group chats get a composite participant avatar, and
            // one-to-one chats post without a large icon.
            if (isGroupChat) {
                showGroupAvatarNotification(context, notificationInfo, participantsIds, participantsURIs);
            } else {
                NotificationHelper.createNotification(context, notificationInfo);
            }
        }

    }

    /**
     * Method that shows a group avatar
     *
     * @param context Context object
     * @param notificationInfo Notification object
     * @param participantsIds List with participants IDs
     * @param participantsURIs List with participants URIs
     */
    private void showGroupAvatarNotification(final Context context, final NotificationInfo notificationInfo, List<Long> participantsIds, final List<URI> participantsURIs) {
        // Pairs ids and URIs by position, so participantsURIs must be at least as long as
        // participantsIds or get(i) throws.
        final List<Participant> participants = new ArrayList<>(participantsIds.size());
        for (int i = 0; i < participantsIds.size(); i++) {
            participants.add(new Participant(participantsIds.get(i), participantsURIs.get(i)));
        }

        renderGroupAvatarNotification(context, notificationInfo, participants);
    }

    /**
     * Method that shows a group avatar
     *
     * @param context Context object
     * @param notificationInfo Notification object
     * @param participants List with participants
     */
    private void renderGroupAvatarNotification(final Context context, final NotificationInfo notificationInfo, final List<Participant> participants) {
        // A fresh view is inflated on every render, including each rerun from a photo callback, so
        // earlier partial renders leave no state behind.
        View view = LayoutInflater.from(context).inflate(R.layout.group_chat_notification_avatar, null, false);
        final ImageView[] icons = new ImageView[]{(ImageView) view.findViewById(R.id.iv_contact_picture_1), (ImageView) view.findViewById(R.id.iv_contact_picture_2),
                (ImageView) view.findViewById(R.id.iv_contact_picture_3), (ImageView) view.findViewById(R.id.iv_contact_picture_4)};
        // Sorting keeps participants in the same slots across reruns, so each rerun asks for the
        // same photos in the same order.
        Collections.sort(participants);

        int index = 0;
        for (Participant entry : participants) {
            // Stops before the last of the four slots, so at most three photos are drawn. With
            // five participants, slots 0 to 2 are filled and index ends at 3; with two
            // participants, index ends at 2.
            if (index == icons.length - 1) {
                // The last slot is not filled with a participant photo
                break;
            }

            icons[index].setVisibility(View.VISIBLE);
            // On a cache miss the callback reruns the whole render once the photo arrives, and
            // that rerun then finds this photo in the cache.
            ContactPhotoBitmap photoRendered = ContactManager.getInstanceInternal().getContactPhoto(entry.getParticipantId(), true, new IContactLoadedCallback() {
                @Override
                public void onPhotoLoaded(final long contactId, final ContactPhotoBitmap photoRendered) {
                    renderGroupAvatarNotification(context, notificationInfo, participants);
                }

                @Override
                public void onDetailsLoaded(Contact contact) {
                    //nothing
                }
            }, true, false);
            // Returns without posting; nothing is shown until a later callback rerun finds every
            // needed photo cached.
            if (photoRendered == null) {
                Logger.info("LocationManagerImpl", "Photo cache miss - waiting for photo loaded callback");
                return;
            } else if (photoRendered.isDefault()) {
                // Contact is not quite there yet
                int color = ChatUtils.getContactBackgroundColor(entry.getParticipantUri());
                photoRendered = ContactManager.getInstanceInternal().getDefaultPhotoRendered(context, color);
            }
            icons[index++].setImageBitmap(photoRendered.getAvatar());
        }

        // Receives both the number of filled slots and the full participant count, so the layout
        // can reflect members beyond the three drawn.
        ChatUtils.setGroupNotificationAvatar(context, index, icons, view, participants.size(), notificationInfo);
        NotificationHelper.createNotification(context, notificationInfo);
    }

    /**
     * Sends a UX report only while a call is active with the location's peer; shares made outside
     * a call are not reported.
     */
    private void reportLocationShareInCall(Location locationShare) {
        if (CallManager.getInstance().isInCallWith(locationShare.getPeer())) {
            String direction = "unknown";
            // Call direction 0 maps to outgoing and 1 to incoming; any other value keeps
            // "unknown".
            switch (CallManager.getInstance().getCallDirection()) {
                case 0:
                    direction = "outgoing";
                    break;
                case 1:
                    direction = "incoming";
                    break;
                default:
                    break;
            }

            String messageDirection = locationShare.isIncoming() ? "incoming" : "outgoing";
            URI.Schema schema = URI.Schema.fromString(locationShare.getPeer().getScheme());
            boolean isSMS = schema == URI.Schema.SCHEMA_SMS;
            boolean isMMS = schema == URI.Schema.SCHEMA_MMS;
            // SMS and MMS peers both report mode "sms", but the SMS flag sent below is "true" only
            // for SMS; MMS reports mode "sms" with flag "false", and every other scheme reports
            // "rcs".
            String mode = isSMS || isMMS ? "sms" : "rcs";

            UxReportEvents.sendIncallShareEvent("location", direction, messageDirection, mode, "false", isSMS ? "true" : "false", "", "");
        }
    }

}
