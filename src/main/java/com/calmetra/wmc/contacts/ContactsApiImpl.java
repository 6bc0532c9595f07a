/*
 * Exposes the contacts API as one lazily created instance that forwards nearly every call to the
 * ContactManager singleton, reached through either its getInstance or getInstanceInternal
 * accessor, and logs the cache and subscription calls. Search is done here: the two-argument
 * overload snapshots the cached contacts into a list, and the three-argument overload filters that
 * list with ContactUtils' T9 or plain matching. The RCS and registration checks ask
 * CapabilitiesManager about each of a contact's numbers in turn. The class keeps no state other
 * than the instance itself.
 */
package com.calmetra.wmc.contacts;

import android.content.Context;

import com.ixvoza.common_library.contacts.IContactsAPI;
import com.ixvoza.common_library.contacts.cb.IBaseContactUpdateCallback;
import com.ixvoza.common_library.contacts.cb.IContactCacheLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IGeneralContactUpdateCallback;
import com.ixvoza.common_library.contacts.cb.ISpecificContactUpdateCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.contacts.entities.ContactReference;
import com.ixvoza.common_library.contacts.entities.ContactSearchResult;
import com.ixvoza.common_library.contacts.entities.IContactPoint;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Contacts API singleton class containing the different methods that expose
 * the list of Contacts present on the system.
 *
 */
public class ContactsApiImpl implements IContactsAPI
{
    /**
     * The singleton instance, created lazily in a synchronized block
     */
    private static volatile ContactsApiImpl instance = null;

    /**
     * Accesses the singleton object
     *
     * @return ContactsAPI instance
     */
    public static ContactsApiImpl getInstance()
    {
        // This first check runs without a lock, so callers skip synchronization once the instance
        // exists; the volatile field makes the finished object visible to other threads.
        if (instance == null)
        {
            synchronized (ContactsApiImpl.class)
            {
                // The check is repeated under the lock so two threads that both saw null cannot
                // each create an instance.
                if (instance == null)
                {
                    instance = new ContactsApiImpl();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is private, so getInstance is the only way to obtain an object.
     */
    private ContactsApiImpl()
    {
    }

    @Override
    public Set<Contact> getCachedContacts() {
        Logger.debug("ContactsAPI", "getCachedContacts");
        return ContactManager.getInstance().getCachedContacts();
    }

    @Override
    public Set<String> getCachedPhoneNumbers() {
        Logger.debug("ContactsAPI", "getCachedPhoneNumbers");
        return ContactManager.getInstanceInternal().getCachedPhoneNumbers();
    }

    @Override
    public Contact getCachedContactById(long contactId) {
        return ContactManager.getInstanceInternal().getCachedContactById(contactId);
    }

    @Override
    public List<Contact> getCachedContactsByNumber(String number) {
        return ContactManager.getInstance().getCachedContactsByNumber(number);
    }

    @Override
    public ContactPhotoBitmap getContactPhoto(long contactId, boolean isLarge, boolean sync, boolean rendered, IContactLoadedCallback callback) {
        // The arguments are reordered for ContactManager, which takes the callback before the sync
        // and rendered flags.
        return ContactManager.getInstance().getContactPhoto(contactId, isLarge, callback, sync, rendered);
    }

    @Override
    public ContactPhotoBitmap getInitialsPhoto(Context context, URI uri) {
        // The background color comes from ChatUtils for the same URI, so a given URI always gets
        // the same initials color.
        return ContactManager.getInstanceInternal().getInitialsPhotoRendered(context, uri,
                ChatUtils.getContactBackgroundColor(uri));
    }

    @Override
    public List<ContactSearchResult> search(String term, boolean isT9) {
        // The cached set is copied into a list so the overload below can run on it; result order
        // follows the set's iteration order.
        List<Contact> contacts = new ArrayList<>();
        contacts.addAll(getCachedContacts());
        return search(term, isT9, contacts);
    }

    @Override
    public List<ContactSearchResult> search(String term, boolean isT9, List<Contact> contacts) {
        List<ContactSearchResult> results = new ArrayList<>();
        ContactSearchResult result;
        // Each contact produces a result from ContactUtils, and only results whose match status
        // reports a match are kept, in input order; an empty list or no matches gives an empty
        // list, never null.
        if (isT9) {
            for (Contact contact : contacts) {
                // T9 search
                result = ContactUtils.searchT9(term, contact);
                if (result.getMatchStatus().match()) {
                    results.add(result);
                }
            }
        } else {
            for (Contact contact : contacts) {
                // Normal search
                result = ContactUtils.search(term, contact);
                if (result.getMatchStatus().match()) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    @Override
    public boolean isRcs(Contact contact) {
        Capabilities capabilities;
        // Every contact point is cast to PhoneNumber, so the numbers list must hold only
        // PhoneNumber entries.
        for (IContactPoint contactPoint : contact.getNumbers()) {
            // The loop returns true on the first number whose capabilities report RCSe; a null
            // capabilities result counts as no match, and a contact without numbers gives false.
            capabilities = CapabilitiesManager.getInstance().retrieveCapabilities((PhoneNumber) contactPoint, false, null);
            if (capabilities != null && capabilities.isRCSe()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isRegistered(Contact contact) {
        Capabilities capabilities;
        for (IContactPoint contactPoint : contact.getNumbers()) {
            // This follows the same rule as isRcs, testing the registered flag instead: true on
            // the first registered number, and false for null capabilities or no numbers.
            capabilities = CapabilitiesManager.getInstance().retrieveCapabilities((PhoneNumber) contactPoint, false, null);
            if (capabilities != null && capabilities.isRegistered()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int compare(Contact contact1, Contact contact2) {
        // Contacts are ordered by display name through the collator held by ContactManager, giving
        // a negative, zero or positive value as a Comparator does.
        return ContactManager.getInstanceInternal().getCollator().compare(contact1.getDisplayName(), contact2.getDisplayName());
    }

    @Override
    public boolean isContactsCacheLoading() {
        return ContactManager.getInstance().isContactCacheLoading();
    }

    @Override
    public void subscribeContactsCacheLoaded(IContactCacheLoadedCallback callback) {
        Logger.debug("ContactsAPI", "subscribeContactsCacheLoaded");
        ContactManager.getInstanceInternal().subscribeCacheLoaded(callback);
    }

    @Override
    public void subscribeContactChanges(IGeneralContactUpdateCallback callback) {
        Logger.debug("ContactsAPI", "subscribeContactChanges");
        ContactManager.getInstance().subscribeContactChanges(callback);
    }

    @Override
    public void unsubscribeContactChanges(IBaseContactUpdateCallback callback) {
        Logger.debug("ContactsAPI", "unsubscribeContactChanges");
        ContactManager.getInstance().unsubscribeContactChanges(callback);
    }

    @Override
    public void subscribeContactChanges(ISpecificContactUpdateCallback callback, ContactReference contactRef) {
        // The reference is rendered for the log before subscribing, so a null contactRef throws
        // before ContactManager is reached.
        Logger.debug("ContactsAPI", "subscribeContactChanges contactRef=" + contactRef.toString());
        ContactManager.getInstance().subscribeContactChanges(callback, contactRef);
    }

    @Override
    public void unsubscribeContactChanges(ISpecificContactUpdateCallback callback, ContactReference contactRef) {
        Logger.debug("ContactsAPI", "unsubscribeContactChanges contactRef=" + contactRef.toString());
        ContactManager.getInstance().unsubscribeContactChanges(callback, contactRef);
    }

}
