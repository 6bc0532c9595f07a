package com.calmetra.wmc.contacts.b;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.contacts.ContactManager;

/**
 * Class that describes a contact item
 */
public class ContactItem extends ListItem {

    private long contactId;
    /**
     * The comparators take the first character of these names with substring, so sorting needs a
     * non-empty first name. The surname may be empty when sorting by surname, because the first
     * name is used instead.
     */
    private String firstName;
    private String surname;
    private boolean blocked;
    /**
     * The two sorted-letter flags start false and change only through their setters.
     * separatorEnabled starts true in both constructors.
     */
    private boolean lastStartingWithSortedLetter;
    private boolean firstStartingWithSortedLetter;
    private boolean separatorEnabled;

    public ContactItem(long contactId, String firstName, String surname) {
        // item type 1: contact
        super(1);
        this.contactId = contactId;
        this.firstName = firstName;
        this.surname = surname;
        // The blocked state is looked up from the cached contact. If the cache has no contact with
        // this id, the item stays unblocked.
        Contact contact = ContactManager.getInstanceInternal().getCachedContactById(this.contactId);
        if (contact != null) {
            this.blocked = BlacklistManager.getInstance().isBlocked(contact);
        }
        this.separatorEnabled = true;
    }

    /**
     * Takes the blocked state from the caller and skips the cache and BlacklistManager lookup. The
     * item type is 1, as in the other constructor.
     */
    public ContactItem(long contactId, String firstName, String surname, boolean blocked) {
        super(1);
        this.contactId = contactId;
        this.firstName = firstName;
        this.surname = surname;
        this.blocked = blocked;
        this.separatorEnabled = true;
    }

    /**
     * Returns the internal contact id
     */
    public long getContactId() {
        return contactId;
    }

    /**
     * Returns the contact first name
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Returns the contact surname
     */
    public String getSurname() {
        return surname;
    }

    /**
     * Returns the contact blocked state
     */
    public Boolean isBlocked() {
        // Autoboxes the primitive field, so the result is never null.
        return blocked;
    }

    /**
     * Returns if it is the last contact starting with a sorted letter
     */
    public boolean isLastStartingWithSortedLetter() {
        return lastStartingWithSortedLetter;
    }

    /**
     * Sets if it is the last contact starting with a sorted letter
     *
     * @param lastStartingWithSortedLetter if last contact starts with sorted letter
     */
    public void setLastStartingWithSortedLetter(boolean lastStartingWithSortedLetter) {
        this.lastStartingWithSortedLetter = lastStartingWithSortedLetter;
    }

    /**
     * Returns if it is the first contact starting with a sorted letter
     */
    public boolean isFirstStartingWithSortedLetter() {
        return firstStartingWithSortedLetter;
    }

    /**
     * Sets if it is the first contact starting with a sorted letter
     *
     * @param firstStartingWithSortedLetter if first contact starts with a sorted letter
     */
    public void setFirstStartingWithSortedLetter(boolean firstStartingWithSortedLetter) {
        this.firstStartingWithSortedLetter = firstStartingWithSortedLetter;
    }

    /**
     * Returns if separator is enabled for contact
     */
    public Boolean isSeparatorEnabled() {
        return separatorEnabled;
    }

    /**
     * Sets if separator should be enabled
     *
     * @param separatorEnabled if separator should be enabled
     */
    public void setSeparatorEnabled(boolean separatorEnabled) {
        this.separatorEnabled = separatorEnabled;
    }
}
