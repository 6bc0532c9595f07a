/*
 * Connects a contact-selection screen (ContactSelectionListener) to ContactManager. It subscribes
 * to cache-load and contact-change events, keeps its own maps of tracked contacts by id or by
 * lookup key, and pushes refreshes to the listener, on the UI thread when an activity exists. The
 * resume overloads choose what is tracked, pause removes the general subscription, and
 * clearCallback drops the listener so later events do nothing. A tap goes through startListAction,
 * which filters the contact's numbers and then either uses the only candidate or shows a chooser
 * dialog. handleNumberSelected then acts according to mode.
 */
package com.calmetra.wmc.contacts;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;

import com.ixvoza.common_library.contacts.cb.IContactCacheLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IGeneralContactUpdateCallback;
import com.ixvoza.common_library.contacts.cb.ISpecificContactUpdateCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.contacts.entities.ContactReference;
import com.ixvoza.common_library.contacts.entities.IContactPoint;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.contacts.a.ContactSelectionListener;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.tellafriend.TellAFriendApiProvider;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContactsController
    implements IContactCacheLoadedCallback, IGeneralContactUpdateCallback, ISpecificContactUpdateCallback
{

    /**
     * The mode selects the behaviour: 3 hands back whole contacts, 2 toggles multi-selection, 1
     * returns a phone-number result and finishes, and 5 passes the number to the listener. Any
     * other value, including the 0 left by the one-argument constructor, makes a chosen number do
     * nothing.
     */
    private int mode;
    private ContactSelectionListener fragment;
    /**
     * This sentinel with id -1 stands in for lookup keys that have no cached contact. It keeps the
     * maps free of nulls, which ConcurrentHashMap rejects, and lets onContactsChanged notice when
     * a contact appears or disappears.
     */
    private final Contact emptyContact = new Contact(-1);

    /**
     * Concurrent maps are used because fetchContactAsync writes from its own thread while change
     * callbacks read and write from others.
     */
    private Map<Long, Contact> contactsById = new ConcurrentHashMap<>();
    private Map<String, Contact> contactsByLookupKey = new ConcurrentHashMap<>();

    public ContactsController(ContactSelectionListener fragment)
    {
        this.fragment = fragment;
    }

    public ContactsController(ContactSelectionListener fragment, int mode)
    {
        this.fragment = fragment;
        this.mode = mode;
    }

    /**
     * This overload tracks no specific contacts, so with an empty lookup map every general change
     * refreshes the whole view through refreshContactUi(-1, null).
     */
    public void resume()
    {
        waitForCacheLoad();
        ContactManager.getInstanceInternal().subscribeContactChanges(this);
    }

    public void resume(Contact... contacts)
    {
        waitForCacheLoad();

        // Reset map
        contactsById = new ConcurrentHashMap<>();

        // Refresh data and subscribe for changes
        for (Contact contact : contacts)
        {
            if (contact != null)
            {
                contactsById.put(contact.getId(), contact);
                // This subscribes for changes to this contact's reference only, rather than using
                // the general subscription that the other resume overloads register.
                ContactManager.getInstanceInternal().subscribeContactChanges(this, contact.getReference());
            }
        }
    }

    public void resume(String... lookupKeys)
    {
        waitForCacheLoad();

        // Reset map
        contactsByLookupKey = new ConcurrentHashMap<>();

        // Refresh data and subscribe for changes
        Contact contact;
        for (String key : lookupKeys)
        {
            contact = ContactUtils.getCachedContact(key);
            // A key missing from the cache is stored as the sentinel, so its later appearance
            // compares unequal and triggers a refresh.
            if (contact == null)
            {
                contact = emptyContact;
            }
            contactsByLookupKey.put(key, contact);
        }

        ContactManager.getInstanceInternal().subscribeContactChanges(this);
    }

    public void pause()
    {
        ContactManager.getInstanceInternal().unsubscribeContactChanges(this);
    }

    @Override
    public void onContactChanged(long contactId)
    {
        // The long argument is compared to the unboxed key, so values are compared, not Long
        // identity. The entry is removed before the reload starts, and fetchContactAsync puts the
        // refreshed contact back under its id once it is loaded. The loop stops at the first
        // match.
        Iterator<Map.Entry<Long, Contact>> iterator = contactsById.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<Long, Contact> pair = iterator.next();
            if (pair.getKey() == contactId)
            {
                Contact contact = pair.getValue();
                iterator.remove();
                reloadContact(contact);
                break;
            }
        }
    }


    @Override
    public void onContactPhotoChanged(final long contactId)
    {
        // A missing activity means the listener is called directly on the current thread, and a
        // live activity means the call is posted to its UI thread; a finishing activity or null
        // listener drops the event. The runnable checks again because clearCallback may clear the
        // listener before it runs.
        Logger.debug("ContactsController", "Contact photo update received");
        if(fragment != null && fragment.getActivity() == null)
        {
            fragment.setContactPhotos(contactId);
        }
        else if(fragment != null && !fragment.getActivity().isFinishing())
        {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment != null) {
                        fragment.setContactPhotos(contactId);
                    }
                }
            });
        }
    }

    @Override
    public void onContactAdded(Contact contact)
    {

    }

    /**
     * Deletion by bare id is ignored; only the reference-based overload below reacts.
     */
    @Override
    public void onContactDeleted(final long contactId)
    {

    }

    @Override
    public void onContactDeleted(final ContactReference reference)
    {
        // In the activity branch the controller also removes its general subscription after the
        // listener has been told.
        Logger.info("ContactsController", "One of the active contacts was deleted");
        if(fragment != null && fragment.getActivity() == null)
        {
            fragment.onContactDeleted(reference.getContactId());
        }
        else if(fragment != null && !fragment.getActivity().isFinishing())
        {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment != null) {
                        fragment.onContactDeleted(reference.getContactId());
                    }
                    ContactManager.getInstanceInternal().unsubscribeContactChanges(ContactsController.this);
                }
            });
        }
    }

    @Override
    public void onContactsChanged() {
        // With no lookup keys tracked, any change is reported as a full refresh with id -1 and no
        // contact.
        if (contactsByLookupKey.isEmpty()) {
            refreshContactUi(-1, null);
        }
        else {
            Contact contact;
            boolean refreshed = false;
            // Example: key k maps to the sentinel and the cache now holds contact 42 for k, so the
            // entry is replaced and contact 42 is refreshed. If several keys vanish in one pass,
            // only one (-1, null) refresh is sent. Replacing an existing key's value during
            // iteration is allowed by ConcurrentHashMap.
            for (Map.Entry<String, Contact> entry : contactsByLookupKey.entrySet()) {
                contact = ContactUtils.getCachedContact(entry.getKey());
                if (contact == null) {
                    contact = emptyContact;
                }
                // Old and new values are compared with equals, so an unchanged contact causes no
                // refresh.
                if (!entry.getValue().equals(contact)) {
                    contactsByLookupKey.put(entry.getKey(), contact);
                    if (contact.getId() == -1) {
                        if (!refreshed) {
                            refreshed = true;
                            refreshContactUi(-1, null);
                        }
                    } else {
                        refreshContactUi(contact.getId(), contact);
                    }
                }
            }
        }
    }

    public void reloadContact(final Contact contact) {
        // The contact's id and lookup key are used so ContactManager can load fresh details; the
        // old object is not updated in place.
        fetchContactAsync(contact.getId(), contact.getLookupKey());
    }

    private void fetchContactAsync(final long contactId, final String lookupKey)
    {
        // Each call starts its own thread. The result is stored and shown only if it is non-null,
        // the listener is still set, and the activity is absent or not finishing. The map key uses
        // the loaded contact's id, while the refresh reports the id that was requested.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Retrieve details
                Contact contact = ContactManager.getInstanceInternal().getContactInfo(contactId, lookupKey);

                // Notify UI
                if(contact != null && fragment != null && (fragment.getActivity() == null || !fragment.getActivity().isFinishing()))
                {
                    contactsById.put(contact.getId(), contact);
                    refreshContactUi(contactId, contact);
                }
            }
        }).start();
    }

    private void refreshContactUi(final long contactId, final Contact contact)
    {
        // This applies the same dispatch rule as onContactPhotoChanged: direct call without an
        // activity, UI-thread post with a live one, nothing otherwise.
        if(fragment != null && fragment.getActivity() == null)
        {
            fragment.refreshContact(contactId, contact);
        }
        else if(fragment != null && !fragment.getActivity().isFinishing())
        {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment != null) {
                        fragment.refreshContact(contactId, contact);
                    }
                }
            });
        }
    }

    /**
     * Method used when an item of the ListView is clicked
     */
    public void startListAction(final Contact contact, final boolean filterNonRegisteredNumbers,
                                final boolean filterInfiniteDialNumbers)
    {
        // A contact with no numbers is ignored, because no number could be chosen.
        if (contact == null || contact.getNumbersCount() == 0)
        {
            return;
        }

        // Mode 3 passes the whole contact to the listener without choosing a number.
        if (mode == 3)
        {
            if (fragment != null)
            {
                fragment.selectContact(contact);
            }
        }
        else
        {
            List<String> numbers = new ArrayList<>();
            PhoneNumber phoneNumber;
            if (filterNonRegisteredNumbers)
            {
                Capabilities capabilities;
                for (IContactPoint contactPoint : contact.getNumbers())
                {
                    phoneNumber = (PhoneNumber) contactPoint;
                    // The user's own number is skipped by comparing it with the international
                    // form, and only numbers with RCSe capabilities are kept; the displayed value
                    // is what gets stored.
                    if (!AppUtils.getMyPhoneNumber().equals(phoneNumber.getInternationalValue()))
                    {
                        capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(phoneNumber, false, null);
                        if (capabilities != null && capabilities.isRCSe())
                        {
                            numbers.add(phoneNumber.getValue());
                        }
                    }
                }
            }
            else if (filterInfiniteDialNumbers)
            {
                for (IContactPoint contactPoint : contact.getNumbers())
                {
                    phoneNumber = (PhoneNumber) contactPoint;
                    // Batch-invite eligibility is checked on the normalized form of the number,
                    // but the displayed value is what is offered.
                    if (TellAFriendApiProvider.getInstance().canBeInvitedThroughBatchInvites(phoneNumber.getNormalizedValue()))
                    {
                        numbers.add(phoneNumber.getValue());
                    }
                }
            }
            else
            {
                numbers = contact.getNumberValues(false);
            }

            // A single candidate is used directly; several are listed in the chooser, and none
            // ignores the tap.
            if (numbers.size() == 1)
            {
                handleNumberSelected(contact.getId(), numbers.get(0));
            }
            else if (!numbers.isEmpty())
            {
                showNumberChooser(contact, numbers);
            }
        }
    }

    /**
     * Shows a dialog to choose one of the given numbers of a contact
     */
    private void showNumberChooser(final Contact contact, List<String> numbers)
    {
        // The chooser needs an activity for its strings and dialog, so without one the tap is
        // silently dropped.
        if (fragment == null || fragment.getActivity() == null)
        {
            return;
        }

        // The builder is shared between the synchronous path below and the photo callback, and
        // whichever of them gets a photo sets the icon and creates the dialog.
        final DialogConfig.Builder builder =
                new DialogConfig.Builder(1, 2)
                        .dialogId("Contact number chooser")
                        .setPopOutDialog(true)
                        .titleTextSize(16)
                        .title(fragment.getActivity().getString(R.string.select_a_number));

        for (final String item : numbers)
        {
            // Each row shows the number with its type label from ContactUtils.
            String tag = ContactUtils.getContactNumberType(fragment.getActivity(), contact, item);
            builder.addItem(item, tag, -1, new SelectionListener()
            {
                @Override
                public void onSelection(DialogFragment fragment)
                {
                    // The chooser is dismissed before the number is handled, so mode 1 can finish
                    // the activity afterwards.
                    DialogManager.dismissDialog(fragment);
                    handleNumberSelected(contact.getId(), item);
                }
            });
        }

        // The large photo is requested with sync true and rendered false, per the argument order
        // shown in ContactsApiImpl.getContactPhoto.
        ContactPhotoBitmap photo =
                ContactManager.getInstance().getContactPhoto(contact.getId(), true, new IContactLoadedCallback()
                {
                    @Override
                    public void onDetailsLoaded(Contact contact)
                    {

                    }

                    @Override
                    public void onPhotoLoaded(long contactId, ContactPhotoBitmap photo)
                    {
                        // The photo passed in is replaced by a new lookup of the large photo
                        // without a callback, and a null result leaves the dialog uncreated.
                        photo = ContactManager.getInstance().getContactPhoto(contact.getId(), true, null, true, false);
                        if (photo == null)
                        {
                            return;
                        }

                        if (photo.isDefault())
                        {
                            URI uri = null;
                            List<Contact> results;
                            // The color key is the first number of the first cached contact that
                            // shares this contact's first number; without one, the display name is
                            // used.
                            if (contact.getNumbersCount() > 0 &&
                                    (results = ContactManager.getInstance().getCachedContactsByNumber(contact.getNumbers().get(0).getValue())).size() > 0 &&
                                    results.get(0).getNumbersCount() > 0)
                            {
                                uri = COMLibApp.comLibInstance().uri().builder(results.get(0).getNumbers().get(0).getValue()).build();
                            }

                            int color = ChatUtils.getContactBackgroundColor(uri == null ? COMLibApp.comLibInstance().uri().builder(contact.getDisplayName()).build() : uri);
                            // Without a listener the default photo is kept, because rendering
                            // needs the activity.
                            if(fragment != null)
                            {
                                photo = ContactManager.getInstanceInternal().getDefaultPhotoRendered(fragment.getActivity(), color);
                            }
                        }
                        builder.icon(RoundedImageView.convertToRoundedBitmap(photo.getAvatar(), true));
                        DialogManager.createDialog(builder.build());
                    }
                }, true, false);

        // A photo returned right away builds the dialog here; a null return leaves dialog creation
        // to the callback.
        if (photo != null)
        {
            if (photo.isDefault()) {
                URI uri = null;
                List<Contact> results;
                if (contact.getNumbersCount() > 0 &&
                        (results = ContactManager.getInstance().getCachedContactsByNumber(contact.getNumbers().get(0).getValue())).size() > 0 &&
                        results.get(0).getNumbersCount() > 0) {
                    uri = COMLibApp.comLibInstance().uri().builder(results.get(0).getNumbers().get(0).getValue()).build();
                }

                int backgroundColor = ChatUtils.getContactBackgroundColor(uri == null ? COMLibApp.comLibInstance().uri().builder(contact.getDisplayName()).build() : uri);
                photo = ContactManager.getInstanceInternal().getDefaultPhotoRendered(fragment.getActivity(), backgroundColor);
            }
            builder.icon(RoundedImageView.convertToRoundedBitmap(photo.getAvatar(), true));
            DialogManager.createDialog(builder.build());
        }
    }

    private void handleNumberSelected(long contactId, String number)
    {
        // In mode 2 capabilities are refreshed only when toggleContactSelected returns true.
        if (mode == 2)
        {
            if (fragment != null)
            {
                if (fragment.toggleContactSelected(contactId, number))
                {
                    CapabilitiesManager.getInstance().fetchCapabilities(number, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_USER_REFRESH);
                }
            }
        }
        else if (mode == 1)
        {
            // The result is set and the activity finished before the capabilities request is made
            // for the same number.
            returnPhoneNumber(number);

            // Start capabilities exchange
            CapabilitiesManager.getInstance().fetchCapabilities(number, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_USER_REFRESH);
        }
        else if (mode == 5 && fragment != null)
        {
            fragment.selectContactNumber(number);
        }
    }

    private void returnPhoneNumber(String number)
    {
        // An exception from building the URI or returning the result is shown as an
        // invalid-recipient dialog instead of being thrown.
        try
        {
            if (fragment != null)
            {
                fragment.getActivity().setResult(Activity.RESULT_OK, IntentUtils.phoneNumberPickerResult(
                        COMLibApp.comLibInstance().uri().builder(number).build()));
                fragment.getActivity().finish();
            }
        }
        catch (Exception ex)
        {
            showInvalidRecipientDialog();
        }
    }

    private void showInvalidRecipientDialog()
    {
        if (fragment == null || fragment.getActivity() == null)
        {
            return;
        }
        String message;
        message = fragment.getActivity().getString(R.string.dialog_invalid_recipient_single);

        Logger.error("ContactsController", message);
        // The dialog is persistent, and its OK button dismisses it and removes the fragment with
        // commitAllowingStateLoss, which does not throw after the activity's state has been saved.
        DialogConfig config =
            new DialogConfig.Builder(0, 2)
                .dialogId("Invalid contact")
                .title(new SpannableString(fragment.getActivity().getString(R.string.dialog_invalid_recipients)))
                .message(message)
                .persistent(true)
                .addButton(fragment.getActivity().getString(R.string.dialog_ok), 0, new SelectionListener()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        dialog.dismiss();
                        if (fragment != null)
                        {
                            fragment.getActivity().getSupportFragmentManager().beginTransaction()
                                .remove(dialog).commitAllowingStateLoss();
                        }
                    }
                })
                .build();

        new CustomButtonDialog(config).show(fragment.getActivity().getSupportFragmentManager(), "not_allowed");
    }

    public void startContactAction(Contact contact, String number)
    {
        // The contact and number are returned only in mode 3 with a live activity; otherwise the
        // call does nothing.
        if (fragment != null
                && fragment.getActivity() != null
                && mode == 3)
        {
            fragment.getActivity().setResult(Activity.RESULT_OK,
                IntentUtils.contactPickerResult(contact, number));
            fragment.getActivity().finish();
        }
    }

    /**
     * This does not block: while the cache is loading it registers for onCacheLoaded, which later
     * reruns onContactsChanged.
     */
    private void waitForCacheLoad()
    {
        // If it's still loading, wait for it to be loaded
        if(ContactManager.getInstance().isContactCacheLoading())
        {
            ContactManager.getInstanceInternal().subscribeCacheLoaded(this);
        }
    }

    @Override
    public void onCacheLoaded()
    {
        // Rerunning the change check after loading replaces sentinel entries stored while the
        // cache was incomplete.
        onContactsChanged();
    }

    public void clearCallback()
    {
        // With the listener cleared, the notification paths find it null and skip their calls, so
        // events arriving after this do not reach the screen.
        fragment = null;
    }

}
