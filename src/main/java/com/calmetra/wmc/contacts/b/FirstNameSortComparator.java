/*
 * Orders letter headers (type 0) and contact items (type 1) in one list so each header lands just
 * before the contacts whose first name begins with its letter, while contacts sort by first name,
 * then surname, then id. Every string comparison uses the collator held by the ContactManager
 * instance. Pairs involving any other type return 0, unless a "#" header is the first argument.
 */
package com.calmetra.wmc.contacts.b;

import com.calmetra.wmc.contacts.ContactManager;

import java.util.Comparator;

/**
 * Class that sort first name items
 */
public class FirstNameSortComparator implements Comparator<ListItem> {

    // item types: 0 is a letter header, 1 is a contact
    @Override
    public int compare(ListItem o1, ListItem o2) {

        if (o1.getType() == 0) {
            LetterHeaderItem lo1 = (LetterHeaderItem) o1;
            String c1 = lo1.getCharacter();

            // A "#" header on the left always returns -1, even against another "#" header, so it
            // sorts ahead of all letters and contacts.
            if (c1.equals("#")) {
                return -1;
            } else {
                if (o2.getType() == 0) {
                    LetterHeaderItem lo2 = (LetterHeaderItem) o2;
                    String c2 = lo2.getCharacter();
                    return ContactManager.getInstanceInternal().getCollator().compare(c1, c2);
                } else if (o2.getType() == 1) {
                    ContactItem co2 = (ContactItem) o2;
                    String firstName2 = co2.getFirstName();
                    // Only the first character of the first name is matched, so first names must
                    // be non-empty; header "B" against "Bob" compares "B" with "B", gets 0 and
                    // returns -1 to keep the header first.
                    int comparisson = ContactManager.getInstanceInternal().getCollator().compare(c1, firstName2.substring(0, 1));
                    if (comparisson == 0) {
                        //Letter header should always appear before its first contact
                        return -1;
                    }
                    return comparisson;
                }
            }
        } else if (o1.getType() == 1) {
            ContactItem co1 = (ContactItem) o1;
            String firstName1 = co1.getFirstName();

            if (o2.getType() == 0) {
                LetterHeaderItem lo2 = (LetterHeaderItem) o2;
                String c2 = lo2.getCharacter();
                // Mirror of the left-header branch: a "#" header always sorts before the contact,
                // and an equal first letter returns 1 so the contact follows its header.
                if (c2.equals("#")) {
                    return 1;
                } else {
                    final int comparisson = ContactManager.getInstanceInternal().getCollator().compare(firstName1.substring(0, 1), c2);
                    if (comparisson == 0) {
                        //Letter header should always appear before its first contact
                        return 1;
                    }
                    return comparisson;
                }
            } else if (o2.getType() == 1) {
                ContactItem co2 = (ContactItem) o2;
                String firstName2 = co2.getFirstName();

                int comparisson = ContactManager.getInstanceInternal().getCollator().compare(firstName1, firstName2);
                if (comparisson == 0) {
                    String surname1 = co1.getSurname();
                    String surname2 = co2.getSurname();

                    comparisson = ContactManager.getInstanceInternal().getCollator().compare(surname1, surname2);
                    if (comparisson == 0) {
                        // Equal names fall back to the id difference cast to int: ids 10 and 4
                        // give 6, so id 4 sorts first.
                        comparisson = (int) (co1.getContactId() - co2.getContactId());
                    }
                }
                return comparisson;
            }
        }
        return 0;
    }

}
