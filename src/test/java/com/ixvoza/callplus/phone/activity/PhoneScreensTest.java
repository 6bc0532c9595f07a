package com.ixvoza.callplus.phone.activity;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.chats.ui.participants.ContactInfoTest;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.SlidingTabLayout;
import com.ixvoza.callplus.phone.dialog.CallLogFilterDialogFragment;
import com.ixvoza.callplus.phone.dialog.ClearCallLogDialogFragment;
import com.ixvoza.callplus.phone.dialog.GenericDialog;
import com.ixvoza.callplus.phone.fragment.CallLogFragment;
import com.ixvoza.callplus.phone.fragment.ContactsFragment;
import com.ixvoza.callplus.phone.fragment.FavouritesFragment;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.common_library.CommonActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.view.ViewGroup;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calling app's main screen: call log, contacts and favourites in tabs, the dial pad over them;
 * the device's contacts in the contacts tab and the speed-dial picker; numbers handed to the dial pad;
 * a mobile number dialled goes to the call composer, a landline is called at once; the video
 * sharing screen and the camera permission screen of a call.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest {

    private static final String ANN = "+442079460321";
    private static final String BOB = "+442079460456";

    /** The phone's contacts provider, holding two people with one London number each. */
    public static class DeviceContacts extends ContactInfoTest.AddressBook {
        private static final Object[][] PEOPLE = {{1L, "Ann Lee", "Lee, Ann", ANN}, {2L, "Bob Stone", "Stone, Bob", BOB}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
            if (uri.equals(ContactsContract.Data.CONTENT_URI)) {
                for (Object[] person : PEOPLE) {
                    Object[] row = new Object[cursor.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = column(person, cursor.getColumnName(i));
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        private static Object column(Object[] person, String name) {
            switch (name) {
                case ContactsContract.Data._ID:
                    return (Long) person[0] * 10;
                case ContactsContract.Data.CONTACT_ID:
                case ContactsContract.Data.RAW_CONTACT_ID:
                    return person[0];
                case ContactsContract.Data.DISPLAY_NAME:
                case ContactsContract.Data.SORT_KEY_PRIMARY:
                    return person[1];
                case ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE:
                case ContactsContract.Data.SORT_KEY_ALTERNATIVE:
                    return person[2];
                case ContactsContract.Data.DATA1:
                    return person[3];
                case ContactsContract.Data.DATA2:
                    return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                case ContactsContract.Data.LOOKUP_KEY:
                    return "lookup-" + person[0];
                case ContactsContract.Data.STARRED:
                case ContactsContract.Data.IS_PRIMARY:
                case ContactsContract.Data.IS_SUPER_PRIMARY:
                    return 1;
                default:
                    return null;
            }
        }
    }

    /**
     * Runs the main looper until the condition holds (the work behind it runs on other threads); the
     * deadline is on the monotonic clock, as the wall clock may be set while a test runs.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        boolean held;
        for (long until = System.nanoTime() + 10_000_000_000L; !(held = condition.call()) && System.nanoTime() < until; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", held);
    }

    /**
     * A returning user (both set-up wizards done, phone and contacts allowed) opens the calling
     * plug-in; its start routes to the phone screen.
     */
    static PhoneActivity openFromCallPlusStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineTestSupport.awaitAppSetup();
        PreferencesHelper.setWizardShown();
        PreferencesHelper.setCallPlusWizardShown(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS);
        CommonActivityUtils.getCPlusAPI().launchCallPlus(app, false);
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent phone = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), phone.getComponent().getClassName());
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class, phone).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The device's contacts change (two people added): the app reads them into its search table. */
    private static void addDeviceContacts() throws Exception {
        Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        await(() -> {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(CallPlusProvider.SEARCH_CONTACT_URI, null, "search_temporary_id=0", null, null)) {
                return c.getCount() == 2;
            }
        });
    }

    /** The group rows that the list shows, once its loader has delivered them. */
    private static ExpandableListView contactsList(View root) throws Exception {
        ExpandableListView list = root.findViewById(android.R.id.list);
        await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2
                && list.getChildCount() >= 2);
        return list;
    }

    private static String nameIn(View row) {
        return ((TextView) row.findViewById(R.id.contact_name)).getText().toString();
    }

    @Test
    public void mainScreenShowsTheThreeTabsAndSwitchesOnTap() {
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        SlidingTabLayout tabs = activity.findViewById(R.id.sliding_tab);
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals(activity.getString(R.string.c_tab_call_log),
                ((TextView) strip.getChildAt(0).findViewById(R.id.tab_title)).getText().toString());
        assertEquals(activity.getString(R.string.c_tab_favourites),
                ((TextView) strip.getChildAt(2).findViewById(R.id.tab_title)).getText().toString());

        strip.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, activity.viewPager.getCurrentItem());
    }

    @Test
    public void dialPadTypesTheDigitsTapped() {
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.one).performClick();
        activity.findViewById(R.id.two).performClick();
        activity.findViewById(R.id.pound).performClick();

        assertEquals("12#", ((TextView) activity.findViewById(R.id.digits)).getText().toString());
    }

    @Test
    public void contactsAndFavouritesTabsListTheDeviceContacts() throws Exception {
        PhoneActivity activity = openFromCallPlusStart();
        addDeviceContacts();

        ViewGroup strip = (ViewGroup) ((SlidingTabLayout) activity.findViewById(R.id.sliding_tab)).getChildAt(0);
        strip.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        ExpandableListView list = null;
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            if (tab instanceof ContactsFragment) {
                list = contactsList(tab.getView());
            }
        }
        assertEquals("Ann Lee", nameIn(list.getChildAt(0)));
        assertEquals("Bob Stone", nameIn(list.getChildAt(1)));

        list.getChildAt(1).findViewById(R.id.c_contact_call_area).performClick();

        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(BOB, call.getData().getSchemeSpecificPart());

        // Opened again, the phone screen lists the two (starred) contacts as its favourites
        activity = openFromCallPlusStart();
        ((ViewGroup) ((SlidingTabLayout) activity.findViewById(R.id.sliding_tab)).getChildAt(0)).getChildAt(2).performClick();
        list = contactsList(activity.getSupportFragmentManager().getFragments().stream()
                .filter(tab -> tab instanceof FavouritesFragment).findFirst().get().getView());
        assertEquals("Ann Lee", nameIn(list.getChildAt(0)));
        assertEquals("Bob Stone", nameIn(list.getChildAt(1)));
    }

    @Test
    public void speedDialSlotsAreAssignedThroughThePickerAndKept() throws Exception {
        PhoneActivity phone = openFromCallPlusStart();
        addDeviceContacts();
        Application app = RuntimeEnvironment.getApplication();

        // Long-pressing 2, which has no number yet, offers to assign one.
        phone.findViewById(R.id.two).performLongClick();
        ShadowLooper.idleMainLooper();
        DialogFragment offer = (DialogFragment) phone.getSupportFragmentManager()
                .findFragmentByTag(GenericDialog.class.getName() + "_SPEED_DIAL");
        offer.getView().findViewById(R.id.dialog_simple_request_positive_btn).performClick();
        SpeedDialActivity speedDial = Robolectric.buildActivity(SpeedDialActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        pick(speedDial, 0);

        // The list's third slot, still empty, opens the picker too.
        ListView slots = speedDial.findViewById(R.id.speed_dial_listview);
        await(() -> slots.getChildCount() > 2);
        slots.getChildAt(2).performClick();
        pick(speedDial, 1);

        SpeedDialActivity reopened = Robolectric.buildActivity(SpeedDialActivity.class).setup().get();
        ListView kept = reopened.findViewById(R.id.speed_dial_listview);
        await(() -> kept.getChildCount() > 2
                && "Bob Stone".equals(((TextView) kept.getChildAt(2).findViewById(R.id.c_speed_dial_list_item_name)).getText().toString()));
        assertEquals("Ann Lee", ((TextView) kept.getChildAt(1).findViewById(R.id.c_speed_dial_list_item_name)).getText().toString());
    }

    /** The phone's contacts provider once its people are deleted. */
    public static class NoContacts extends ContactInfoTest.AddressBook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        }
    }

    @Test
    public void aSpeedDialNumberWhoseContactIsDeletedCanBeRemoved() throws Exception {
        openFromCallPlusStart();
        addDeviceContacts();
        SpeedDialActivity speedDial = Robolectric.buildActivity(SpeedDialActivity.class).setup().get();
        ListView slots = speedDial.findViewById(R.id.speed_dial_listview);
        await(() -> slots.getChildCount() > 1);
        slots.getChildAt(1).performClick();
        pick(speedDial, 0);

        // Ann is deleted from the phone: her slot keeps her number, which the user removes.
        Robolectric.buildContentProvider(NoContacts.class).create(ContactsContract.AUTHORITY);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        await(() -> {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(CallPlusProvider.SEARCH_CONTACT_URI, null, null, null, null)) {
                return c.getCount() == 0;
            }
        });
        SpeedDialActivity reopened = Robolectric.buildActivity(SpeedDialActivity.class).setup().get();
        ListView kept = reopened.findViewById(R.id.speed_dial_listview);
        await(() -> kept.getChildCount() > 1
                && ANN.equals(((TextView) kept.getChildAt(1).findViewById(R.id.c_speed_dial_list_item_name)).getText().toString()));
        View delete = kept.getChildAt(1).findViewById(R.id.c_speed_dial_list_item_delete);
        assertTrue(delete.isShown());
        delete.performClick();
        await(() -> reopened.getString(R.string.c_speed_dialer_add_contact).equals(
                ((TextView) kept.getChildAt(1).findViewById(R.id.c_speed_dial_list_item_name)).getText().toString()));
    }

    /** The picker that the speed-dial screen opened: the contact at that row is tapped. */
    private static void pick(SpeedDialActivity speedDial, int row) throws Exception {
        Intent open = shadowOf(speedDial).getNextStartedActivityForResult().intent;
        SpeedDialPickerActivity picker = Robolectric.buildActivity(SpeedDialPickerActivity.class, open).setup().get();
        contactsList(picker.findViewById(R.id.calling_speed_dial_picker_contacts)).getChildAt(row).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(speedDial).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void aNumberDialledFromAnotherAppIsOnTheDialPad() throws Exception {
        EngineTestSupport.awaitAppSetup();
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ANN));
        dial.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent resolved = new Intent(dial).setClassName(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(dial, 0).activityInfo.name);
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class, resolved).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(ANN, ((TextView) activity.findViewById(R.id.digits)).getText().toString());
    }

    @Test
    public void callOnAnEmptyDialPadFillsInTheLastOutgoingNumber() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        TextView digits = activity.findViewById(R.id.digits);
        activity.findViewById(R.id.call_btn).performClick();
        assertEquals("", digits.getText().toString());

        long date = System.currentTimeMillis();
        for (String number : new String[]{ANN, BOB}) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, number);
            call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
            call.put(CallLog.Calls.DATE, date++);
            RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        }
        activity.findViewById(R.id.call_btn).performClick();
        assertEquals(BOB, digits.getText().toString());
    }

    @Test
    public void outsideCallDialerShowsTheNumberAndPlacesTheCall() throws Exception {
        EngineTestSupport.awaitAppSetup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        OutsideCallActivity.launchOutsideCallActivity(RuntimeEnvironment.getApplication(), BOB);
        OutsideCallActivity activity = Robolectric.buildActivity(OutsideCallActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(BOB, ((TextView) activity.findViewById(R.id.digits)).getText().toString());

        activity.findViewById(R.id.call_btn).performClick();

        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(BOB, call.getData().getSchemeSpecificPart());
        assertTrue(activity.isFinishing());
    }

    /** The phone's call log gets a call of that type with the number, at that time. */
    private static void logCall(String number, int type, long date) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DATE, date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** The user taps the phone screen's call log tab: the list of its calls. */
    private static ListView callLog(PhoneActivity phone) {
        ((ViewGroup) ((SlidingTabLayout) phone.findViewById(R.id.sliding_tab)).getChildAt(0)).getChildAt(0).performClick();
        return (ListView) phone.getSupportFragmentManager().getFragments().stream()
                .filter(tab -> tab instanceof CallLogFragment).findFirst().get().getView().findViewById(android.R.id.list);
    }

    @Test
    public void callLogFilterShowsOnlyTheMissedCalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        String missed = "+442079460789";
        long date = System.currentTimeMillis();
        logCall(ANN, CallLog.Calls.INCOMING_TYPE, date);
        logCall(BOB, CallLog.Calls.OUTGOING_TYPE, date + 1);
        logCall(missed, CallLog.Calls.MISSED_TYPE, date + 2);
        PhoneActivity phone = openFromCallPlusStart();
        ListView list = callLog(phone);
        await(() -> list.getChildCount() == 3);

        shadowOf(phone).clickMenuItem(R.id.menu_call_log_filtering);
        ShadowLooper.idleMainLooper();
        DialogFragment filter = (DialogFragment) phone.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CallLogFilterDialogFragment).findFirst().get();
        TextView missedCalls = filter.getView().findViewById(R.id.call_log_settings_filter_missed);
        assertEquals(phone.getString(R.string.c_call_log_filter_missed_calls), missedCalls.getText().toString());
        missedCalls.performClick();

        await(() -> list.getChildCount() == 1 && missed.equals(
                ((TextView) list.getChildAt(0).findViewById(R.id.display_name)).getText().toString()));
        assertEquals(3, app.getSharedPreferences(Constants.SP_NAME, 0).getInt("settings_call_log_filter_type", 0));
    }

    @Test
    public void clearingTheCallLogEmptiesItAndSaysSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        long date = System.currentTimeMillis();
        logCall(ANN, CallLog.Calls.INCOMING_TYPE, date);
        logCall(BOB, CallLog.Calls.INCOMING_TYPE, date + 1);
        PhoneActivity phone = openFromCallPlusStart();
        ListView list = callLog(phone);
        await(() -> list.getChildCount() == 2);

        shadowOf(phone).clickMenuItem(R.id.menu_call_log_delete);
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) phone.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ClearCallLogDialogFragment).findFirst().get();
        confirm.getView().findViewById(R.id.dialog_simple_request_positive_btn).performClick();

        assertEquals(phone.getString(R.string.c_call_log_has_been_deleted), ShadowToast.getTextOfLatestToast());
        try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** The phone's contacts provider: one starred person, Ann, who is also the one the user calls most. */
    public static class OnlyAnnCalled extends ContactInfoTest.AddressBook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean contacts = uri.equals(ContactsContract.Contacts.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : contacts ? new String[]{
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE,
                    ContactsContract.Contacts.SORT_KEY_PRIMARY, ContactsContract.Contacts.SORT_KEY_ALTERNATIVE,
                    ContactsContract.Contacts.TIMES_CONTACTED, ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI} : new String[]{"_id"});
            if (contacts || uri.equals(ContactsContract.Data.CONTENT_URI)) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : cursor.getColumnNames()) {
                    switch (column) {
                        case ContactsContract.Data._ID:
                            row.add(contacts ? 1L : 10L);
                            break;
                        case ContactsContract.Data.DISPLAY_NAME:
                        case ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE:
                        case ContactsContract.Data.SORT_KEY_PRIMARY:
                        case ContactsContract.Data.SORT_KEY_ALTERNATIVE:
                            row.add("Ann Lee");
                            break;
                        case ContactsContract.Data.DATA1:
                            row.add(ANN);
                            break;
                        case ContactsContract.Data.LOOKUP_KEY:
                            row.add("lookup-1");
                            break;
                        case ContactsContract.Contacts.TIMES_CONTACTED:
                            row.add(10);
                            break;
                        case ContactsContract.Data.CONTACT_ID:
                        case ContactsContract.Data.RAW_CONTACT_ID:
                        case ContactsContract.Data.DATA2:
                        case ContactsContract.Data.STARRED:
                        case ContactsContract.Data.IS_PRIMARY:
                        case ContactsContract.Data.IS_SUPER_PRIMARY:
                            row.add(1);
                            break;
                        default:
                            row.add(null);
                    }
                }
            }
            return cursor;
        }
    }

    @Test
    public void favouritesShowOnlyTheOnePersonCalledMost() throws Exception {
        openFromCallPlusStart();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(OnlyAnnCalled.class).create(ContactsContract.AUTHORITY);
        app.getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        await(() -> {
            try (Cursor c = app.getContentResolver().query(CallPlusProvider.SEARCH_CONTACT_URI, null, "search_temporary_id=0", null, null)) {
                return c.getCount() == 1;
            }
        });
        PhoneActivity phone = openFromCallPlusStart();
        ((ViewGroup) ((SlidingTabLayout) phone.findViewById(R.id.sliding_tab)).getChildAt(0)).getChildAt(2).performClick();
        ListView list = (ListView) phone.getSupportFragmentManager().getFragments().stream()
                .filter(tab -> tab instanceof FavouritesFragment).findFirst().get().getView().findViewById(android.R.id.list);
        // The most-called people are the list's footer, its last row once Ann is in the favourites.
        Callable<View> footer = () -> list.getAdapter() == null || list.getAdapter().getCount() == 0 ? null
                : list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        await(() -> footer.call() != null && footer.call().findViewById(R.id.second_most_contacted) != null
                && footer.call().findViewById(R.id.second_most_contacted).getVisibility() == View.GONE);
        assertEquals(View.GONE, footer.call().findViewById(R.id.third_most_contacted).getVisibility());
    }

    /** A finger's tap on the screen at that point. */
    private static void tap(android.app.Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void videoSharingOpensOnThePeerWithItsControls() throws Exception {
        EngineTestSupport.awaitAppSetup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        addDeviceContacts();
        AfterCallTest.bindRcsServiceAsTheSystemDoes();
        // As the app starts a share with a peer: the header shows while it joins.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoShareActivity.class)
                .putExtra(VideoShareActivity.VIDEOSHARE_EXTRA_STARTING_INTENT, true).putExtra("extra_user", ANN);
        VideoShareActivity activity = Robolectric.buildActivity(VideoShareActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();

        View portrait = activity.findViewById(R.id.vs_portrait_controls);
        TextView name = portrait.findViewById(R.id.vs_display_name);
        assertEquals(activity.getString(R.string.c_waiting_to_connect, "Ann Lee"), name.getText().toString());
        assertTrue(name.isShown());
        View controls = portrait.findViewById(R.id.video_sharing_controls);
        assertTrue(controls.findViewById(R.id.vs_controls_speaker).isShown());

        // The controls slide away after three seconds, and come back on a tap on the video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(controls.isShown());
        tap(activity, 10, portrait.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(controls.isShown());

        controls.findViewById(R.id.vs_controls_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraPermissionScreenExplainsAndOpensTheAppSettings() {
        InCallCameraPermissionActivity activity = Robolectric.buildActivity(InCallCameraPermissionActivity.class).setup().get();

        assertEquals(activity.getString(R.string.c_camera_permissions_menu),
                ((TextView) activity.findViewById(R.id.enable_camera_permission_text)).getText().toString());
        activity.findViewById(R.id.enable_camera_permission_button).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getData().getSchemeSpecificPart());
    }

    private static Intent dialAndCall(String digits) {
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((TextView) activity.findViewById(R.id.digits)).setText(digits);
        activity.findViewById(R.id.call_btn).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void dialPadHandsAMobileNumberToTheCallComposerAndCallsALandline() {
        // A returning user who let the app make calls, on the phone's SIM (a Spanish operator).
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.setWizardShown();
        PreferencesHelper.setCallPlusWizardShown(app);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);

        Intent composer = dialAndCall("600123123");
        assertEquals(CallComposerActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals("600123123", composer.getStringExtra("contact_number"));

        Intent call = dialAndCall("912345678");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("912345678", call.getData().getSchemeSpecificPart());
    }
}
