/*
 * Serves contact data to the web-access layer by converting cached contacts into WebContact
 * objects, paging through a sorted snapshot, resolving avatars and background colors, editing the
 * block list and ranking most-contacted peers from history. subscribe stores one listener and
 * registers for contact-cache and peer-block events, and the contact manager and peer API then
 * call the on... methods, which translate each event for that listener. Subscriptions to contact
 * changes are made only after the contact cache reports it has loaded. The contacts field holds
 * the snapshot shared by successive getContacts pages, and avatars not yet in cache are delivered
 * later through photo loader callbacks.
 */
package com.calmetra.wmc.webaccess.chat;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ixvoza.common_library.contacts.cb.IContactCacheLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IGeneralContactUpdateCallback;
import com.ixvoza.common_library.contacts.cb.ISpecificContactUpdateCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.contacts.entities.ContactReference;
import com.ixvoza.common_library.contacts.entities.Email;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.HistoryMostUsedContactsFilter;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.api.PeerAPI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessContacts;
import com.calmetra.wmc.webaccess.listeners.WebAccessContactsEventsListener;
import com.calmetra.wmc.webaccess.objects.WebContact;
import com.calmetra.wmc.webaccess.objects.WebUri;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the implementation of IWebAccessContacts
 *
 * @see IWebAccessContacts
 */
public class WebAccessContactsImpl implements IGeneralContactUpdateCallback, ISpecificContactUpdateCallback, PeerAPI.EventPeerBlockedStateChangedCallback,
                                              IWebAccessContacts {

    /**
     * Receives translated contact and block events; null between unsubscribe and the next
     * subscribe, and every event handler checks it before use.
     */
    private WebAccessContactsEventsListener listener;
    /**
     * Snapshot of the sorted contact cache, taken on a first-page request and reused for later
     * pages so that offsets stay consistent while paging.
     */
    private List<Contact>                   contacts;
    /**
     * Handle of the peer blocked-state subscription, kept so it can be cancelled on unsubscribe or
     * replaced on a repeated subscribe.
     */
    private EventSubscription               peerSubscription;

    @Override
    public void subscribe(WebAccessContactsEventsListener listener) {
        this.listener = listener;
        // Contact change registration is deferred until the cache has loaded; if it is already
        // loaded, the callback is expected to run right away.
        ContactManager.getInstanceInternal()
                      .subscribeCacheLoaded(new IContactCacheLoadedCallback() {

                          @Override
                          public void onCacheLoaded() {
                              ContactManager.getInstanceInternal().subscribeAllContactsChanges(WebAccessContactsImpl.this);
                              ContactManager.getInstanceInternal().subscribeContactChanges(WebAccessContactsImpl.this);
                          }
                      });
        // A repeated subscribe first cancels the previous peer subscription, so block events are
        // not delivered twice.
        if (peerSubscription != null) {
            COMLibApp.comLibCoreInstance().apis().peer().unsubscribe(peerSubscription);
        }
        peerSubscription = COMLibApp.comLibCoreInstance()
                                    .apis()
                                    .peer()
                                    .subscribePeerBlockedStateChangedEvent(this);
    }

    @Override
    public void unsubscribe() {
        // Unregistration is deferred the same way as registration, so it matches subscriptions
        // that were themselves made only after the cache loaded.
        ContactManager.getInstanceInternal()
                      .subscribeCacheLoaded(new IContactCacheLoadedCallback() {

                          @Override
                          public void onCacheLoaded() {
                              ContactManager.getInstanceInternal()
                                            .unsubscribeAllContactsChanges(WebAccessContactsImpl.this);
                              ContactManager.getInstanceInternal().unsubscribeContactChanges(WebAccessContactsImpl.this);
                          }
                      });
        // The peer subscription and listener are cleared immediately, so block events stop at once
        // even if the contact unsubscription is still waiting for the cache.
        COMLibApp.comLibCoreInstance().apis().peer().unsubscribe(peerSubscription);
        peerSubscription = null;
        listener = null;
    }

    @Override
    public WebContact getContact(String number) {
        // Returns null when no cached contact matches the number, because toWebContact passes null
        // through.
        return toWebContact(ContactUtils.getCachedContact(number));
    }

    @Override
    public String getNumberBackgroundColor(String number) {
        // Masking with 0xFFFFFF drops the alpha byte so the result is a six-digit CSS-style color,
        // for example 0xFF3366CC becomes "#3366CC".
        return String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(WmcApplication.getContext(),
                                                                         ChatUtils.getContactBackgroundColor(number))));
    }

    @Override
    public String getContactBackgroundColor(long contactId) {
        final Contact contact = ContactManager.getInstanceInternal().getCachedContactById(contactId);
        // An id not found in the cache falls back to the number-based color with a null number, so
        // a color string is still returned.
        return (contact != null) ? String.format("#%06X",
                                                 (ContextCompat.getColor(WmcApplication.getContext(), ChatUtils.getContactBackgroundColor(contact)) &
                                                  0xFFFFFF)) : getNumberBackgroundColor(null);
    }

    /**
     * A first-page call (offset 0) refreshes the snapshot; later offsets reuse it. A count of -1
     * returns the whole list, and the end index is clamped to the list size, so with 50 contacts,
     * offset 40 and count 20 the page is items 40 to 49. The second callback argument is always
     * the full snapshot size, which lets the client compute the page count.
     */
    @Override
    public void getContacts(int offset, int count, final ContactsLoadedCallback callback) {
        // Get cached contacts
        if (offset == 0 || contacts == null) {
            contacts = ContactManager.getInstance().getCachedContactsSortedList();
        }

        // Get contacts subset according to requested interval
        List<Contact> contactsSubList = (count != -1)
                ? contacts.subList(offset, (offset + count) > contacts.size() ? contacts.size() : offset + count) : contacts;

        // Create web contacts from subset
        final List<WebContact> webContacts = new ArrayList<>();
        for (Contact contact : contactsSubList) {
            webContacts.add(toWebContact(contact));
        }

        // Send loaded contacts back
        callback.onContacts(webContacts, contacts.size());
    }

    /**
     * Resolves the avatar in one of three ways: by contact id, by group chat URI (a number
     * starting with "<sip"), or by the first cached contact matching a phone number. The result
     * always comes through the callback, either right away from cache or later from a loader.
     */
    @Override
    public void getContactAvatar(long contactId, String number, final AvatarLoadedCallback callback) {
        // Get contact from contact cache
        Contact contact = null;
        if (contactId != -1) {
            contact = ContactManager.getInstanceInternal().getCachedContactById(contactId);
        } else {
            if (number.startsWith("<sip")) {
                // Avatar for group chat
                URI groupUri = COMLibApp.comLibInstance().uri().builder(number).build();
                // The group avatar is built asynchronously from the participants' photos, so the
                // method returns here and the callback is reached through loadGroupAvatar.
                COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                    @Override
                    public void onGroupChatInfo(GroupChatInfo info) {
                        List<Long> ids = ChatUtils.getParticipantsIds(info.getParticipants());
                        List<URI> uris = ChatUtils.getParticipantsURIs(info.getParticipants());
                        loadGroupAvatar(WmcApplication.getContext(), ids, uris, info.getUri().toString(), callback);
                    }
                }, groupUri, false);
                return;
            } else {
                // Avatar for single chat
                List<Contact> contacts = ContactManager.getInstanceInternal().getCachedContactsByNumber(number);
                // With several contacts sharing the number, the first match supplies the avatar.
                if (contacts != null && contacts.size() > 0) {
                    contact = contacts.get(0);
                }
            }

        }
        if (contact != null) {
            // Get cached avatar or load it asynchronously from photo loader
            ContactPhotoBitmap photo = ContactManager.getInstance().getContactPhoto(contact.getId(), true, new IContactLoadedCallback() {
                @Override
                public void onPhotoLoaded(long contactId, ContactPhotoBitmap contactPhoto) {
                    if (contactPhoto != null && !contactPhoto.isDefault()) {
                        callback.onAvatarLoaded(getContactBackgroundColor(contactId), contactPhoto.getAvatar());
                    } else {
                        callback.onAvatarLoaded(getContactBackgroundColor(contactId), null);
                    }
                }

                @Override
                public void onDetailsLoaded(Contact contact) {
                }
            }, true, false);
            // A cached photo is reported right away; a null result means the loader callback above
            // will deliver it later.
            if (photo != null) { // Photo in cache, notify callback
                if (!photo.isDefault()) {
                    callback.onAvatarLoaded(getContactBackgroundColor(contact.getId()), photo.getAvatar());
                } else {
                    callback.onAvatarLoaded(getContactBackgroundColor(contact.getId()), null);
                }
            }
        } else {
            // We just return contact background color and no photo
            callback.onAvatarLoaded((contactId != -1) ? getContactBackgroundColor(contactId) : getNumberBackgroundColor(number), null);
        }
    }

    @Override
    public List<String> getBlockedNumbers() {
        // The blacklist manager supplies the blocked entries already converted to strings.
        return BlacklistManager.getInstance().getBlockedStringNumbers();
    }

    @Override
    public void blockNumbers(List<String> numbers) {
        for (String number : numbers) {
            URI blockUri;
            // Valid phone numbers go through the URI builder; any other string is stored as an
            // sms-scheme URI with the raw string as username.
            if (PhoneNumberUtils.isValidNumber(number)) {
                blockUri = COMLibApp.comLibInstance().uri().builder(number).build();
            } else {
                blockUri = new URI.Builder().setUsername(number).setScheme("sms").build();
            }
            BlacklistManager.getInstance().block(blockUri, null);
        }
    }

    @Override
    public void unblockNumbers(List<String> numbers) {
        for (String number : numbers) {
            URI unblockUri;
            // The URI is built exactly as in blockNumbers, so an entry is unblocked under the same
            // form in which it was blocked.
            if (PhoneNumberUtils.isValidNumber(number)) {
                unblockUri = COMLibApp.comLibInstance().uri().builder(number).build();
            } else {
                unblockUri = new URI.Builder().setUsername(number).setScheme("sms").build();
            }
            BlacklistManager.getInstance().unblock(unblockUri, null);
        }
    }

    /**
     * History ranks peers over the given period, and the callback turns the ranked URIs into a
     * de-duplicated list of known contacts. Peers with no cached contact are skipped, and the
     * ranking order from history is kept.
     */
    @Override
    public void getMostContacted(int period, final int limit, final MostContactedLoadedCallback callback) {
        // Search most contacted
        HistoryMostUsedContactsFilter filter = new HistoryMostUsedContactsFilter();
        filter.setValidPeriod(period);
        COMLibApp.comLibCoreInstance().apis().history().searchMostUsedContacts(new HistoryAPI.MostUsedContactsCallback() {

            @Override
            public void onContactsLoaded(List<URI> mostUsedNumbers) {
                // Create most used contacts list
                List<WebUri> contacts = new ArrayList<>();
                for (URI uri : mostUsedNumbers) {
                    Contact contact = ContactUtils.getCachedContact(uri.getUsername());
                    if (contact != null) {
                        // Check if this contact is already in the list
                        boolean alreadyAdded = false;
                        // Several numbers can belong to one contact; only that contact's first,
                        // highest-ranked number is kept.
                        for (WebUri webUri : contacts) {
                            if (webUri.getContactId().equals(contact.getId())) {
                                alreadyAdded = true;
                                break;
                            }
                        }

                        if (!alreadyAdded) {
                            WebUri webContact = new WebUri.Builder().setContactId(contact.getId())
                                                                    .setAlias(contact.getDisplayName())
                                                                    .setPeer((uri.getUsername()))
                                                                    .build();
                            contacts.add(webContact);
                        }

                        // If we have the desired limit simply break the loop here
                        if (contacts.size() == limit) {
                            break;
                        }
                    }
                }

                // Report back most contacted list
                callback.onMostContacted(contacts);
            }
        }, filter);
    }

    /**
     * Loads the avatar of a group chat and notifies the callback
     *
     * @param context        The context
     * @param participantsIds The contacts ids associated with the contacts that belong to the group chat
     * @param participantUris URIs associated with the contacts that belong to the group chat
     * @param groupChatUri    The group chat URI
     * @param callback        The callback
     */
    private void loadGroupAvatar(final Context context, final List<Long> participantsIds, final List<URI> participantUris,
                                 final String groupChatUri, final AvatarLoadedCallback callback) {
        // Inflates the group avatar layout, which has four image slots; its views are filled here
        // and then rendered into one bitmap by ChatUtils.
        View view = LayoutInflater.from(context).inflate(R.layout.group_chat_notification_avatar, null, false);
        // Counts the filled slots and also indexes the participant id list, so ids and URIs must
        // be in the same order.
        int index = 0;
        ImageView[] ivs = {
                ((ImageView) view.findViewById(R.id.iv_contact_picture_1)),
                ((ImageView) view.findViewById(R.id.iv_contact_picture_2)),
                ((ImageView) view.findViewById(R.id.iv_contact_picture_3)),
                ((ImageView) view.findViewById(R.id.iv_contact_picture_4))};
        for (URI participantUri : participantUris) {
            // Stops one slot short of the array length, so at most three participant photos are
            // drawn; with five participants, index ends at 3.
            if (index == ivs.length - 1) {
                break;
            }
            ivs[index].setVisibility(View.VISIBLE);
            // A cache miss starts an asynchronous load whose callback restarts this whole method;
            // photos already loaded are then read from cache, and the scan continues past the
            // participant that was missing.
            ContactPhotoBitmap photoBitmap = ContactManager.getInstanceInternal().getContactPhoto(participantsIds.get(index), true,
                                                                                                 new IContactLoadedCallback() {
                                                                                                     @Override
                                                                                                     public void onDetailsLoaded(Contact contact) {
                                                                                                     }

                                                                                                     @Override
                                                                                                     public void onPhotoLoaded(long contactId,
                                                                                                                               ContactPhotoBitmap contactPhoto) {
                                                                                                         // Report back to this function now we have the avatar available (in cache)
                                                                                                         loadGroupAvatar(context, participantsIds,
                                                                                                                         participantUris,
                                                                                                                         groupChatUri, callback);
                                                                                                     }
                                                                                                 }, true, false);
            if (photoBitmap == null) {
                // Not in cache, wait for onPhotoLoaded callback to continue
                Logger.info("WebAccessContactsImpl", "Photo cache miss - waiting for photo loaded callback");
                // Returning here means the final callback is reached only on a later pass, where
                // every photo drawn is found in cache.
                return;
            } else {
                // Default photos are replaced by a placeholder rendered in the participant's own
                // background color, so slots stay distinguishable.
                if (photoBitmap.isDefault()) {
                    int backgroundColor = ChatUtils.getContactBackgroundColor(participantUri);
                    photoBitmap = ContactManager.getInstanceInternal().getDefaultPhotoRendered(context, backgroundColor);
                }

                ivs[index].setImageBitmap(photoBitmap.getAvatar());
                index++;
            }
        }
        // The background color comes from the group chat URI, and both the number of filled slots
        // and the total participant count are passed to the renderer.
        callback.onAvatarLoaded(getNumberBackgroundColor(groupChatUri), ChatUtils.getGroupAvatarBitmap(WmcApplication.getContext(), index, ivs, view,
                                                                                                       participantUris.size()));
    }

    /**
     * Create a web contact from a contact
     *
     * @param contact The contact to convert
     * @return The web contact
     */
    private WebContact toWebContact(Contact contact) {
        // A null contact becomes null, which getContact relies on to report an unknown number.
        if (contact == null) {
            return null;
        }

        // Phone numbers
        List<WebContact.WebPhoneNumber> numbers = new ArrayList<>();
        for (PhoneNumber number : contact.getNumbers()) {
            // Numbers are sent in normalized form, and the type label falls back to the generic
            // phone string when no specific label applies.
            numbers.add(new WebContact.WebPhoneNumber(number.getNormalizedValue(), number.getTypeLabel(WmcApplication.getContext(),
                                                                                                       WmcApplication.getContext().getString(R.string.contact_detail_type_phone))));
        }

        // Emails
        List<WebContact.WebEmail> emails = new ArrayList<>();
        for (Email email : contact.getEmails()) {
            // Email type labels use the generic email string as their fallback in the same way.
            emails.add(new WebContact.WebEmail(email.getEmail(), email.getTypeLabel(WmcApplication.getContext(),
                                                                                    WmcApplication.getContext().getString(R.string.contact_detail_type_email))));
        }

        // Build web contact
        return new WebContact.Builder().setId(contact.getId())
                                       .setDisplayName(contact.getDisplayName())
                                       .setFirstName(contact.getFirstName())
                                       .setSurname(contact.getSurname())
                                       .setPhoneNumbers(numbers)
                                       .setEmails(emails)
                                       .build();
    }

    /**
     * Bulk change notifications are ignored; updates reach the client only through the per-contact
     * events below.
     */
    @Override
    public void onContactsChanged() {
    }

    @Override
    public void onContactAdded(Contact contact) {
        // The new contact is sent to the client, then tracked individually so that its later edits
        // and deletion produce events.
        if (listener != null) {
            listener.onContactAdded(toWebContact(contact));
        }
        // Start listening specifically for this contact changes
        ContactManager.getInstance().subscribeContactChanges(this, contact.getReference());
    }

    /**
     * Deletion by id is ignored; the client is told about deletions only through the
     * ContactReference variant below.
     */
    @Override
    public void onContactDeleted(final long contactId) {
    }

    @Override
    public void onContactChanged(final long contactId) {
        // The cache lookup waits until the cache is loaded, so a change arriving during a reload
        // still finds the contact; unknown ids are dropped.
        ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
                Contact contact = ContactManager.getInstanceInternal().getCachedContactById(contactId);
                if (contact != null && listener != null) {
                    listener.onContactChanged(toWebContact(contact));
                }
            }
        });
    }

    /**
     * Photo changes for contacts not in the cache are ignored.
     */
    @Override
    public void onContactPhotoChanged(long contactId) {
        // Check if I know this contact (ignore if not)
        Contact contact = ContactManager.getInstanceInternal().getCachedContactById(contactId);
        if (contact != null) {
            // Reload the cached photo
            ContactManager.getInstanceInternal().reloadCachedPhoto(contact.getId(), true, false, new IContactLoadedCallback() {
                @Override
                public void onPhotoLoaded(final long contactId, final ContactPhotoBitmap contactPhoto) {
                    if (listener != null) {
                        if (contactPhoto != null && !contactPhoto.isDefault()) {
                            listener.onContactPhotoChanged(contactId, getContactBackgroundColor(contactId), contactPhoto.getAvatar());
                        } else {
                            listener.onContactPhotoChanged(contactId, getContactBackgroundColor(contactId), null);
                        }
                    }
                }

                @Override
                public void onDetailsLoaded(Contact contact) {
                }
            }, true);
        }
    }

    @Override
    public void onContactDeleted(ContactReference contactReference) {
        // The client is told the deleted contact's id, and the per-contact subscription made in
        // onContactAdded is removed.
        if (listener != null) {
            listener.onContactDeleted(contactReference.getContactId());
        }
        // Stop listening specifically for this contact changes
        ContactManager.getInstance().unsubscribeContactChanges(this, contactReference);
    }

    /**
     * Block and unblock events are forwarded by peer username, and both broadcast the same
     * history-reload intent; with no listener subscribed, neither the forward nor the broadcast
     * happens.
     */
    @Override
    public void onPeerBlockedStateChanged(URI peerUri, boolean blocked) {
        if (listener != null) {
            if (blocked) {
                listener.onNumberBlocked(peerUri.getUsername());
                WmcApplication.getContext()
                              .sendBroadcast(
                                      new Intent("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY"));
            } else {
                listener.onNumberUnblocked(peerUri.getUsername());
                WmcApplication.getContext()
                              .sendBroadcast(
                                      new Intent("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY"));
            }
        }
    }
}
