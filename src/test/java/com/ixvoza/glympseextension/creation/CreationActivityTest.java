package com.ixvoza.glympseextension.creation;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.briroto.android.api.GTicket;
import com.briroto.android.controls.GTimerView;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.core.BrirotoApiService;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starting a live location share: the creation screen connects to the share service once the
 * permissions and location settings allow it, and "send" shares the location for the chosen
 * time and records the share for the chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CreationActivityTest {

    private BrirotoApiService service;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the system binds the share service: its own binder is handed to the screen
        ServiceController<BrirotoApiService> controller = Robolectric.buildService(BrirotoApiService.class).create();
        service = controller.get();
        Intent bind = new Intent(app, BrirotoApiService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BrirotoApiService.class), service.onBind(bind));
    }

    /** Runs the main thread's queue while other threads post to it. */
    static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendSharesTheLocationForTheChosenTimeAndRecordsIt() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CreationActivity.class)
                .putExtra("action_extra_sender", "tel:+15550100")
                .putExtra("action_extra_receiver", "tel:+15550199")
                .putExtra("action_extra_mimetype", "text/plain");
        ActivityController<CreationActivity> controller = Robolectric.buildActivity(CreationActivity.class, start).setup();
        // Play services' client connects on its own thread before the settings check and the bind
        settle();
        CreationActivity activity = controller.get();
        try { java.lang.reflect.Field f = com.ixvoza.glympseextension.base.BaseLocationActivity.class.getDeclaredField("apiClient"); f.setAccessible(true);
          com.google.android.gms.common.api.GoogleApiClient c = (com.google.android.gms.common.api.GoogleApiClient) f.get(activity);
          System.out.println("DBG connected=" + c.isConnected() + " connecting=" + c.isConnecting());
          java.io.StringWriter sw = new java.io.StringWriter(); c.dump("", null, new java.io.PrintWriter(sw), null); System.out.println("DBG " + sw);
        } catch (Exception e) { e.printStackTrace(); }

        ((GTimerView) activity.findViewById(R.id.g_time_view)).setDurationMode(45 * 60 * 1000);
        activity.findViewById(R.id.send_button).performClick();
        settle();

        List<TicketEntry> entries = BrirotoDao.getActiveEntries(activity.getContentResolver(), "tel:+15550100", "tel:+15550199");
        assertEquals(1, entries.size());
        GTicket ticket = service.createTicket(entries.get(0));
        assertTrue(ticket.isActive());
        assertEquals(45 * 60 * 1000, ticket.getDuration());
        assertTrue("the screen closes once the share is sent", activity.isFinishing());
    }
}
