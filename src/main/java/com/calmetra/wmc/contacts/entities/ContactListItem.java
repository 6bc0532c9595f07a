/*
 * Base list entry that only records which kind of row it is; ContactListContact always sets its
 * kind to CONTACT.
 */
package com.calmetra.wmc.contacts.entities;

public class ContactListItem {

    public enum ContactItemType {
        SEPARATOR,
        CONTACT,
        ITEM_REF,
        ITEM_SET_REF
    }

    private ContactItemType mType;

    public ContactListItem(ContactItemType type) {
        mType = type;
    }

    public ContactItemType getType() {
        return mType;
    }
}
