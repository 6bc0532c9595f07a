package com.ixvoza.glympseextension.fullscreenglympse;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.briroto.android.controls.map.google.BrirotoMapViewGoogle;
import com.briroto.android.controls.map.glympsemap.BrirotoMapViewUnavailable;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.core.BrirotoApiService;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.editglympse.EditActivity;
import com.ixvoza.glympseextension.editglympse.StopSharingDialog;
import com.ixvoza.glympseextension.model.SharePoint;
import com.ixvoza.glympseextension.util.ChatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
 * Following a share on the full-screen map, opened the way the share's notification opens it:
 * one page per user of the chat's shares, on the Google map (the phone has Play services, Maps
 * and the app's key).
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenBrirotoActivityTest {

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The user opens the screen from the share's notification. */
    private static ActivityController<FullScreenBrirotoActivity> openFromTheNotification(TicketEntry entry) {
        Intent open = shadowOf(ChatUtils.buildOpenPendingIntent(RuntimeEnvironment.getApplication(), entry, false)).getSavedIntent();
        ActivityController<FullScreenBrirotoActivity> screen = Robolectric.buildActivity(FullScreenBrirotoActivity.class, open).setup();
        settle();
        return screen;
    }

    /** The user confirms the stop in the dialog that the screen shows. */
    private static void confirmStop(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(StopSharingDialog.TAG);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static SharePoint place(double latitude, double longitude) {
        SharePoint point = new SharePoint("Office", "1 Main Street");
        point.setLatitude(latitude);
        point.setLongitude(longitude);
        return point;
    }

    @Test
    public void showsTheChatsSharerOnAPageOnTheGoogleMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BrirotoApiService service = deviceWithShareService();
        TicketEntry entry = share(service, "tel:+15550100", "tel:+15550199", 30);

        FullScreenBrirotoActivity activity = openFromTheNotification(entry).get();

        ViewPager pager = activity.findViewById(R.id.location_fullscreen_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.g_me), pager.getAdapter().getPageTitle(0));
        assertTrue(activity.getUserAvatar(0).getTicket().isActive());
        View content = activity.findViewById(android.R.id.content);
        assertNotNull("the Google map", find(content, BrirotoMapViewGoogle.class));
        assertNull("no map unavailable", find(content, BrirotoMapViewUnavailable.class));
    }

    @Test
    public void aShareStoppedHereOffersNoControlsWhenTheUserComesBack() {
        BrirotoApiService service = deviceWithShareService();
        TicketEntry entry = share(service, "tel:+15550100", "tel:+15550199", 30);
        ActivityController<FullScreenBrirotoActivity> screen = openFromTheNotification(entry);
        FullScreenBrirotoActivity activity = screen.get();
        assertTrue(activity.findViewById(R.id.add_15_mins).isShown());

        activity.findViewById(R.id.additional_info_expire_briroto).performClick();
        settle();
        confirmStop(activity);
        assertTrue(activity.getUserAvatar(0).getTicket().isCompleted());

        screen.pause().stop().restart().start().resume();
        settle();
        assertFalse(activity.findViewById(R.id.add_15_mins).isShown());
        assertFalse(activity.findViewById(R.id.additional_info_expire_briroto).isShown());
    }

    @Test
    public void comingBackAfterANewShareFramesOnlyTheRunningShare() {
        BrirotoApiService service = deviceWithShareService();
        TicketEntry entry = share(service, "tel:+15550100", "tel:+15550199", 30, place(38.7077, -9.1365), false);
        ActivityController<FullScreenBrirotoActivity> screen = openFromTheNotification(entry);
        FullScreenBrirotoActivity activity = screen.get();
        activity.findViewById(R.id.additional_info_expire_briroto).performClick();
        settle();
        confirmStop(activity);

        screen.pause().stop();
        share(service, "tel:+15550100", "tel:+15550199", 30, place(51.5007, -0.1246), false);
        screen.restart().start().resume();
        settle();
        BrirotoMapViewGoogle map = (BrirotoMapViewGoogle) find(activity.findViewById(android.R.id.content), BrirotoMapViewGoogle.class);
        double south = map.getVisibleMapRegion().getBottomLeft().getLatitude();
        assertTrue("the ended share's destination is no longer framed: " + south, south > 45);
    }

    @Test
    public void aShareStoppedOnTheEditScreenLeavesNoCountdownWhenTheUserComesBack() {
        Application app = RuntimeEnvironment.getApplication();
        BrirotoApiService service = deviceWithShareService();
        TicketEntry entry = share(service, "tel:+15550100", "tel:+15550199", 30);
        ActivityController<FullScreenBrirotoActivity> screen = openFromTheNotification(entry);
        View timer = screen.get().findViewById(R.id.location_fullscreen_timer);
        assertTrue(timer.isShown());

        screen.get().findViewById(R.id.additional_info_edit).performClick();
        screen.pause().stop();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        settle();
        edit.findViewById(R.id.stop_sharing_view).performClick();
        settle();
        confirmStop(edit);
        assertTrue(edit.isFinishing());

        screen.restart().start().resume();
        settle();
        assertFalse("no countdown of the stopped share", timer.isShown());
    }
}
