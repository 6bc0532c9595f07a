/*
 * Represents one contact row in a list: the contact id, first name and surname, a blocked flag and
 * an RCS detection date, plus two flags that mark the first and last contact under a sorted
 * initial letter. Either the caller passes the blocked flag in, or the first constructor looks it
 * up once through the ContactManager cache and BlacklistManager, and it is never refreshed
 * afterwards. The letter flags start false and change only through their setters.
 */
package com.calmetra.wmc.contacts.entities;

import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.contacts.ContactManager;
import com.ixvoza.common_library.contacts.entities.Contact;

import java.util.Date;

public class ContactListContact extends ContactListItem {

    private long mContactId;

    private String mFirstName;
    private String mSurname;
    private boolean mIsBlocked;
    private Date mRcsDetectedDate;

    /**
     * Both start false, and the class never sets them itself.
     */
    private boolean mFirstStartingWithSortedLetter;
    private boolean mLastStartingWithSortedLetter;

    public ContactListContact(long contactId, String firstName, String surname) {
        super(ContactItemType.CONTACT);

        mContactId = contactId;
        mFirstName = firstName;
        mSurname = surname;

        // If the contact is not cached the row counts as not blocked; the lookup happens only
        // once, at construction.
        Contact contact = ContactManager.getInstanceInternal().getCachedContactById(contactId);
        if (contact != null) {
            mIsBlocked = BlacklistManager.getInstance().isBlocked(contact);
        }
    }

    public ContactListContact(long contactId, String firstName, String surname, boolean isBlocked) {
        super(ContactItemType.CONTACT);

        mContactId = contactId;
        mFirstName = firstName;
        mSurname = surname;
        mIsBlocked = isBlocked;
    }

    /**
     * Only this constructor sets the RCS detection date; the other two leave it null.
     */
    public ContactListContact(long contactId, String firstName, String surname, boolean isBlocked, Date rcsDetectedDate) {
        super(ContactItemType.CONTACT);

        mContactId = contactId;
        mFirstName = firstName;
        mSurname = surname;
        mIsBlocked = isBlocked;
        mRcsDetectedDate = rcsDetectedDate;
    }

    public long getContactId() {
        return mContactId;
    }

    public void setContactId(long contactId) {
        mContactId = contactId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getSurname() {
        return mSurname;
    }

    /**
     * Boxes the primitive flag, so the result is never null.
     */
    public Boolean isBlocked() {
        return mIsBlocked;
    }

    public Date getRcsDetectedDate() {
        return mRcsDetectedDate;
    }

    public boolean isLastStartingWithSortedLetter() {
        return mLastStartingWithSortedLetter;
    }

    public void setLastStartingWithSortedLetter(boolean lastStartingWithSortedLetter) {
        this.mLastStartingWithSortedLetter = lastStartingWithSortedLetter;
    }

    public boolean isFirstStartingWithSortedLetter() {
        return mFirstStartingWithSortedLetter;
    }

    public void setFirstStartingWithSortedLetter(boolean firstStartingWithSortedLetter) {
        this.mFirstStartingWithSortedLetter = firstStartingWithSortedLetter;
    }

}
