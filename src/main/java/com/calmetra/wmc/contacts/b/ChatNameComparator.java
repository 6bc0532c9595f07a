/*
 * Orders chat contact search entries by first name, then surname, then contact id, using the
 * collator held by the ContactManager instance.
 */
package com.calmetra.wmc.contacts.b;

import com.calmetra.wmc.chats.ui.ContactSearchPreviewAdapter.ContactSearchEntry;
import com.calmetra.wmc.contacts.ContactManager;

import java.util.Comparator;

/**
 * class that compares two Chat Contact Search Entries for sorting
 */
public class ChatNameComparator implements Comparator<ContactSearchEntry> {

    @Override
    public int compare(ContactSearchEntry o1, ContactSearchEntry o2) {
        int comparisson = ContactManager
                .getInstanceInternal().getCollator().compare(o1.firstName, o2.firstName);

        if (comparisson == 0) {
            comparisson = ContactManager
                    .getInstanceInternal().getCollator().compare(o1.surname, o2.surname);

            if (comparisson == 0) {
                // Full ties fall back to the id difference cast to int: ids 7 and 3 give 4, so the
                // entry with id 3 sorts first.
                comparisson = (int) (o1.contactId - o2.contactId);
            }
        }
        return comparisson;
    }

}
