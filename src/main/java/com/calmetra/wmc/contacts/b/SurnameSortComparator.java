/*
 * Orders letter headers (type 0) and contact items (type 1) so each header precedes the contacts
 * whose sort key begins with its letter; the key is the surname, or the first name when the
 * surname is empty. Contacts with equal keys tie-break on first name and then id, all through the
 * ContactManager collator. A "#" header on the left returns -1 against anything; pairs involving
 * any other type return 0.
 */
package com.calmetra.wmc.contacts.b;

import android.text.TextUtils;

import com.calmetra.wmc.contacts.ContactManager;

import java.util.Comparator;

/**
 * Class that sort surname items
 */
public class SurnameSortComparator implements Comparator<ListItem> {

    // item types: 0 is a letter header, 1 is a contact
    @Override
    public int compare(ListItem o1, ListItem o2) {

        if (o1.getType() == 0) {
            LetterHeaderItem lo1 = (LetterHeaderItem) o1;
            String c1 = lo1.getCharacter();
            if (c1.equals("#")) {
                return -1;
            } else {
                if (o2.getType() == 0) {
                    LetterHeaderItem lo2 = (LetterHeaderItem) o2;
                    String c2 = lo2.getCharacter();
                    return ContactManager.getInstanceInternal().getCollator().compare(c1, c2);
                } else if (o2.getType() == 1) {
                    ContactItem co2 = (ContactItem) o2;

                    //First check if surname is empty -> compare with first name instead
                    String surname2 = TextUtils.isEmpty(co2.getSurname()) ? co2.getFirstName() : co2.getSurname();

                    // Header against contact uses only the key's first character, so the key must
                    // be non-empty; header "S" against "Smith" gives 0 and returns -1, while a
                    // contact with no surname and first name "Ana" is filed under "A".
                    int comparisson = ContactManager.getInstanceInternal().getCollator().compare(c1, surname2.substring(0, 1));
                    if (comparisson == 0) {
                        //Letter header should always appear before its first contact
                        return -1;
                    }
                    return comparisson;
                }
            }
        } else if (o1.getType() == 1) {
            ContactItem co1 = (ContactItem) o1;
            // The left key is computed before checking o2, so the header and contact branches
            // below both use it.
            String surname1 = TextUtils.isEmpty(co1.getSurname()) ? co1.getFirstName() : co1.getSurname();

            if (o2.getType() == 0) {
                LetterHeaderItem lo2 = (LetterHeaderItem) o2;
                String c2 = lo2.getCharacter();
                if (c2.equals("#")) {
                    return 1;
                } else {
                    // An equal first letter returns 1 so the contact sorts after its own header
                    // rather than tying with it.
                    int comparisson = ContactManager.getInstanceInternal().getCollator().compare(surname1.substring(0, 1), c2);
                    if (comparisson == 0) {
                        //Letter header should always appear before its first contact
                        return 1;
                    }
                    return comparisson;
                }
            } else if (o2.getType() == 1) {
                ContactItem co2 = (ContactItem) o2;

                //First check if surname is empty -> compare with first name instead
                String surname2 = TextUtils.isEmpty(co2.getSurname()) ? co2.getFirstName() : co2.getSurname();

                // Keys compare first; a contact with no surname and first name "Lee" ties with
                // surname "Lee", and then the first names decide.
                int comparisson = ContactManager.getInstanceInternal().getCollator().compare(surname1, surname2);
                if (comparisson == 0) {
                    String firstname1 = co1.getFirstName();
                    String firstname2 = co2.getFirstName();

                    comparisson = ContactManager.getInstanceInternal().getCollator().compare(firstname1, firstname2);
                    if (comparisson == 0) {
                        // Full ties use the id difference cast to int: ids 2 and 9 give -7, so id
                        // 2 comes first.
                        comparisson = (int) (co1.getContactId() - co2.getContactId());
                    }
                }
                return comparisson;
            }
        }
        return 0;
    }
}
