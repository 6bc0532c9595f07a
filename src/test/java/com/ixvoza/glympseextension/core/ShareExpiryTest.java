package com.ixvoza.glympseextension.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.briroto.android.api.GTicket;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.model.SharePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ixvoza.glympseextension.LocationTestSupport.deviceWithShareService;
import static com.ixvoza.glympseextension.LocationTestSupport.settle;
import static com.ixvoza.glympseextension.LocationTestSupport.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A share's end: one set to end on arrival ends when the device reaches the destination, its chat
 * entry is closed and the chat is told; the platform's start broadcast starts the share service.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExpiryTest {

    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setAccuracy(5f);
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void aShareSetToEndOnArrivalEndsAtTheDestination() {
        Application app = RuntimeEnvironment.getApplication();
        BrirotoApiService service = deviceWithShareService();
        SharePoint office = new SharePoint("Office", "1 Main Street");
        office.setLatitude(51.5007);
        office.setLongitude(-0.1246);
        TicketEntry entry = share(service, "tel:+15550100", "tel:+15550199", 30, office, true);
        GTicket ticket = service.createTicket(entry);
        assertTrue("ending on arrival allows the longest share",
                Math.abs(ticket.getDuration() - 4 * 60 * 60 * 1000) < 1000);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(at(51.51, -0.13));
        settle();
        assertTrue("still on the way", ticket.isActive());

        // the next fix comes after the location request's interval
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        shadowOf(lm).simulateLocation(at(51.5008, -0.1247));
        settle();
        assertTrue(ticket.isCompleted());
        assertTrue(BrirotoDao.getActiveEntries(app.getContentResolver(), "tel:+15550100", "tel:+15550199").isEmpty());
    }

    @Test
    public void thePlatformsStartBroadcastStartsTheShareService() {
        Application app = RuntimeEnvironment.getApplication();
        settle();
        shadowOf(app).clearStartedServices(); // the app's start starts its own services
        app.sendBroadcast(new Intent("com.briroto.android.hal.service.STARTED").setPackage(app.getPackageName()));
        settle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BrirotoApiService.class.getName(), started.getComponent().getClassName());
    }
}
