package com.calmetra.wmc.database.adapters;


import com.calmetra.wmc.database.ApplicationDbHelper;
import com.calmetra.wmc.database.entities.ContactInvite;
import com.calmetra.wmc.database.entities.MsisdnTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The tell-a-friend tables of the app database: one state per number (with the invite date) and
 * the status requests made, oldest first.
 */
@RunWith(RobolectricTestRunner.class)
public class TellAFriendAdapterTest {

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
        ApplicationDbHelper.finish();
    }

    @Test
    public void updateStoresOneRowPerNumberWithItsInviteDate() {
        TellAFriendAdapter adapter = TellAFriendAdapter.getInstance();
        adapter.update(new ContactInvite("+34600000001", true, false, new Date(1000L), null));
        adapter.update(new ContactInvite("+34600000002", false, false, new Date(2000L), null));
        adapter.update(new ContactInvite("+34600000001", true, true, new Date(3000L), new Date(4000L)));

        ContactInvite read = (ContactInvite) adapter.read("+34600000001");
        assertTrue(read.isInvited());
        assertEquals(4000L, read.getInviteTimestamp().getTime());
        assertEquals(3000L, read.getTimestamp().getTime());
        assertNull(((ContactInvite) adapter.read("+34600000002")).getInviteTimestamp());

        List<ContactInvite> recognized = adapter.readAllRecognized();
        assertEquals(1, recognized.size());
        assertEquals(2, adapter.readAll().size());
    }

    @Test
    public void requestsAreCountedAndTheOldestIsFound() {
        TellAFriendRequestAdapter requests = TellAFriendRequestAdapter.getInstance();
        requests.create(new MsisdnTime("+34600000003", new Date(5000L)));
        requests.create(new MsisdnTime("+34600000004", new Date(1000L)));

        assertEquals(2, requests.count());
        MsisdnTime oldest = (MsisdnTime) requests.readOldest();
        assertEquals("+34600000004", oldest.getMsisdn());

        assertTrue(requests.delete(oldest));
        assertFalse(requests.delete(oldest));
        assertEquals(1, requests.count());
    }
}
