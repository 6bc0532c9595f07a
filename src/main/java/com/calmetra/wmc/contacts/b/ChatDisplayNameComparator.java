package com.calmetra.wmc.contacts.b;

import android.text.TextUtils;

import com.calmetra.wmc.chats.ui.ContactSearchPreviewAdapter.ContactSearchEntry;
import com.calmetra.wmc.contacts.ContactManager;

import java.util.Comparator;

/**
 * class that compares two Chat Contact Search Entries based on their display
 * name for sorting
 */
public class ChatDisplayNameComparator implements
        Comparator<ContactSearchEntry> {

    @Override
    public int compare(ContactSearchEntry o1, ContactSearchEntry o2) {
        //Compare with surname. If it is empty, compare with first name
        String name1 = TextUtils.isEmpty(o1.surname) ? o1.firstName : o1.surname;
        // The sort key is the surname, or the first name when the surname is null or empty. Ties
        // fall back to the first name and then to the contact id. For example, "Ann" with no
        // surname is compared as "Ann" against "Cole" for "Bob Cole".
        String name2 = TextUtils.isEmpty(o2.surname) ? o2.firstName : o2.surname;

        int comparisson = ContactManager
                .getInstanceInternal().getCollator().compare(name1, name2);

        if (comparisson == 0) {
            comparisson = ContactManager
                    .getInstanceInternal().getCollator().compare(o1.firstName, o2.firstName);

            if (comparisson == 0) {
                comparisson = (int) (o1.contactId - o2.contactId);
            }
        }
        return comparisson;
    }

}
