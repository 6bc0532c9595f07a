package com.ixvoza.glympseextension.extension;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.controls.GTimerView;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.alreadysharing.AlreadySharingActivity;
import com.ixvoza.glympseextension.core.BrirotoApiService;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.editglympse.EditActivity;
import com.ixvoza.glympseextension.editglympse.StopSharingDialog;
import com.ixvoza.glympseextension.model.SharePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.ixvoza.glympseextension.LocationTestSupport.deviceWithShareService;
import static com.ixvoza.glympseextension.LocationTestSupport.settle;
import static com.ixvoza.glympseextension.LocationTestSupport.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A running share: a second request for the same chat shows that one is already running, and the
 * edit screen shows its remaining time and stops it; a stop that can't reach the share service says so.
 */
@RunWith(RobolectricTestRunner.class)
public class RunningShareTest {

    @Test
    public void aRunningShareIsShownAsSuchAndTheEditScreenStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        BrirotoApiService service = deviceWithShareService();
        TicketEntry entry = share(service, "tel:+15550100", "tel:+15550199", 30);

        new BrirotoRequestReceiver().createObject(app, "session-2", new Bundle(), "tel:+15550100", "tel:+15550199",
                0L, "text/plain");
        assertEquals(AlreadySharingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Intent edit = new Intent(app, EditActivity.class).putExtra("object_id", entry.getObjectId())
                .putExtra("action_extra_sender", entry.getSender()).putExtra("action_extra_receiver", entry.getReceiver());
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        settle();
        int shown = ((GTimerView) activity.findViewById(R.id.g_time_view)).getDuration();
        assertTrue("remaining time shown: " + shown, shown > 29 * 60 * 1000 && shown <= 30 * 60 * 1000);

        activity.findViewById(R.id.stop_sharing_view).performClick();
        settle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(StopSharingDialog.TAG);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        GTicket ticket = service.createTicket(entry);
        assertTrue(ticket.isCompleted());
        assertTrue(BrirotoDao.getActiveEntries(app.getContentResolver(), "tel:+15550100", "tel:+15550199").isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ignoringTheEarlierOfTwoViewedNotificationsClearsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BrirotoApiService service = deviceWithShareService();
        TicketEntry first = share(service, "tel:+15550100", "tel:+15550199", 30);
        TicketEntry second = share(service, "tel:+15550100", "tel:+15550188", 30);
        // two friends open both links on their phones
        for (String phone : new String[]{"friend-1", "friend-2"}) {
            GBriroto friend = BrirotoFactory.createBriroto(app, "api.briroto.com", "key", phone);
            friend.start();
            settle();
            for (TicketEntry link : new TicketEntry[]{first, second}) {
                friend.decodeInvite(link.getUri(), 1, null);
                settle();
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int firstId = Integer.parseInt(service.createTicket(first).getId());
        Notification earlier = shadowOf(nm).getNotification(firstId);
        assertNotNull(earlier);
        assertNotNull(shadowOf(nm).getNotification(Integer.parseInt(service.createTicket(second).getId())));

        earlier.actions[0].actionIntent.send();
        Intent ignore = shadowOf(app).getNextStartedService();
        while (!BrirotoApiService.ACTION_IGNORE_NOTIFICATIONS.equals(ignore.getAction())) {
            ignore = shadowOf(app).getNextStartedService();
        }
        service.onStartCommand(ignore, 0, 2);
        settle();

        assertNull(shadowOf(nm).getNotification(firstId));
    }

    @Test
    public void expireOnArrivalTickedOnTheEditScreenStaysTickedAfterLeavingAndReturning() {
        Application app = RuntimeEnvironment.getApplication();
        BrirotoApiService service = deviceWithShareService();
        SharePoint office = new SharePoint("Office", "Rua do Arsenal 15");
        office.setLatitude(38.7077);
        office.setLongitude(-9.1365);
        TicketEntry entry = share(service, "tel:+15550100", "tel:+15550199", 30, office, false);

        Intent edit = new Intent(app, EditActivity.class).putExtra("object_id", entry.getObjectId())
                .putExtra("action_extra_sender", entry.getSender()).putExtra("action_extra_receiver", entry.getReceiver());
        ActivityController<EditActivity> screen = Robolectric.buildActivity(EditActivity.class, edit).setup();
        settle();
        CheckBox expireOnArrival = screen.get().findViewById(R.id.expire_on_arrival);
        assertTrue(expireOnArrival.isShown());
        expireOnArrival.performClick();
        assertTrue(expireOnArrival.isChecked());

        screen.pause().stop().restart().start().resume();
        settle();
        assertTrue("the user's choice is kept", expireOnArrival.isChecked());
    }

    @Test
    public void stopTappedBeforeTheShareServiceConnectsTellsTheShareWasNotStopped() {
        Application app = RuntimeEnvironment.getApplication();
        BrirotoApiService service = deviceWithShareService();
        share(service, "tel:+15550100", "tel:+15550199", 30);
        new BrirotoRequestReceiver().createObject(app, "session-2", new Bundle(), "tel:+15550100", "tel:+15550199",
                0L, "text/plain");
        Intent alreadySharing = shadowOf(app).getNextStartedActivity();

        // the user taps Stop as soon as the screen is resumed, while its connection to the share service is still on its way
        AlreadySharingActivity activity = Robolectric.buildActivity(AlreadySharingActivity.class, alreadySharing).create().start().postCreate(null).resume().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.already_sharing_stop_sharing).performClick();
        settle();

        assertFalse(BrirotoDao.getActiveEntries(app.getContentResolver(), "tel:+15550100", "tel:+15550199").isEmpty());
        assertEquals(app.getString(R.string.g_error_expiring_briroto), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
