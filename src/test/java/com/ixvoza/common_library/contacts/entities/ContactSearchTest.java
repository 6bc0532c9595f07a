package com.ixvoza.common_library.contacts.entities;

import android.provider.ContactsContract;

import com.calmetra.wmc.utils.ContactUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The contacts the list searches and hands between screens: the search's match status and
 * highlighted snippet, and a number kept once.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest {

    private static Contact johnSmith() {
        Contact contact = new Contact(7L, "lookup-7", "John Smith", false);
        contact.addNumber(new PhoneNumber("+34600111222", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
        contact.addEmail(new Email("John.Smith@example.com", ContactsContract.CommonDataKinds.Email.TYPE_WORK));
        contact.addOrganization("Example Ltd");
        return contact;
    }

    @Test
    public void searchMarksEveryMatchedWordStart() {
        ContactSearchResult result = ContactUtils.search("jo sm", johnSmith());
        assertEquals(ContactSearchResult.ContactSearchStatus.MATCH_NAME, result.getMatchStatus());
        assertEquals("<b>Jo</b>hn <b>Sm</b>ith", result.getSnippet());

        ContactSearchResult middle = ContactUtils.search("mit", johnSmith());
        assertFalse(middle.getMatchStatus().match());
        assertEquals(ContactSearchResult.ContactSearchStatus.NO_CRITERIA, ContactUtils.search("", johnSmith()).getMatchStatus());
    }

    @Test
    public void sameNumberIsKeptOnce() {
        Contact contact = new Contact(1L, "k", "Ann", new ArrayList<PhoneNumber>(), new ArrayList<Email>(), new ArrayList<String>());
        contact.addNumber(new PhoneNumber("+34600111222"));
        contact.addNumber(new PhoneNumber(" +34600111222 "));
        assertEquals(1, contact.getNumbersCount());
    }
}
