package com.ixvoza.glympseextension.extension;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.briroto.android.api.GTicket;
import com.briroto.android.controls.GTimerView;
import com.garvivan.extension.library.utils.ExtensionProviderService;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.core.BrirotoApiService;
import com.ixvoza.glympseextension.creation.CreationActivity;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.ixvoza.glympseextension.LocationTestSupport.deviceWithShareService;
import static com.ixvoza.glympseextension.LocationTestSupport.settle;
import static com.ixvoza.glympseextension.LocationTestSupport.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starting a live location share from a chat: the messaging app's request opens the creation
 * screen, which connects to the share service once permissions and location settings allow it;
 * "send" shares the location for the chosen time, records the share for the chat and hands the
 * invite back to the messaging app.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareCreationTest {

    @Test
    public void aChatRequestOpensCreationAndSendSharesForTheChosenTime() {
        Application app = RuntimeEnvironment.getApplication();
        BrirotoApiService service = deviceWithShareService();
        Bundle blackbox = new Bundle();
        blackbox.putString(ExtensionProviderService.EXTRA_ORIGINAL_TYPE, "gsma-extension-v1/location-sharing");

        new BrirotoRequestReceiver().createObject(app, "session-1", blackbox, "tel:+15550100", "tel:+15550199",
                0L, "text/plain");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CreationActivity.class.getName(), opened.getComponent().getClassName());

        CreationActivity activity = Robolectric.buildActivity(CreationActivity.class, opened).setup().get();
        settle();
        // A first share shows its tooltips
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        ((GTimerView) activity.findViewById(R.id.g_time_view)).setDurationMode(45 * 60 * 1000);
        activity.findViewById(R.id.send_button).performClick();
        settle();

        List<TicketEntry> entries = BrirotoDao.getActiveEntries(app.getContentResolver(), "tel:+15550100", "tel:+15550199");
        assertEquals(1, entries.size());
        GTicket ticket = service.createTicket(entries.get(0));
        assertNotNull(ticket);
        assertTrue(ticket.isActive());
        assertEquals(45 * 60 * 1000, ticket.getDuration());

        Intent result = shadowOf(app).getNextStartedService();
        while (result != null && !ExtensionProviderService.ACTION_CREATE_OBJECT.equals(result.getAction())) {
            result = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the invite goes back to the messaging app", result);
        assertEquals(entries.get(0).getObjectId(), result.getStringExtra(ExtensionProviderService.EXTRA_OBJECT_ID));
        assertTrue("the screen closes once the share is sent", activity.isFinishing());
    }

    @Test
    public void aGroupShareIsRecordedOnAPhoneUpdatedFromTheVersion18Database() {
        Application app = RuntimeEnvironment.getApplication();
        // the shares database as the previous release left it (version 18)
        app.getDatabasePath("briroto.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("briroto.db"), null);
        old.execSQL("CREATE TABLE entry (_id INTEGER PRIMARY KEY, entry_uri TEXT, entry_status INTEGER, entry_object_id TEXT,"
                + " entry_sender TEXT, entry_receiver TEXT, entry_insertion_time INTEGER, entry_expire_time INTEGER)");
        old.execSQL("CREATE TABLE destinations (_id INTEGER PRIMARY KEY, destination_place TEXT, destination_latitude TEXT,"
                + " destination_longitude TEXT, destination_address TEXT, destination_insertion_time INTEGER, destination_receiver TEXT)");
        old.setVersion(18);
        old.close();
        BrirotoApiService service = deviceWithShareService();
        String group = "rcs-chat:conv-1?users=" + Uri.encode(Uri.encode("tel:+15550199?alias=Ann"));

        TicketEntry entry = share(service, "tel:+15550100", group, 30);

        assertEquals("rcs-chat:conv-1", entry.getReceiver());
        assertEquals("Ann", BrirotoDao.getUserAlias(app, "tel:+15550199"));
    }
}
