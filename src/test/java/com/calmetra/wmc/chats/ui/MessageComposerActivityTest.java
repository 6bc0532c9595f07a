package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.participants.ContactInfoTest;
import com.calmetra.wmc.contacts.ui.ContactPickerActivity;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.ReadOnlyProvider;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message composer, opened with a text for a number (as other apps share text to the app).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposerActivityTest {

    @Before
    public void setUp() throws Exception {
        EngineTestSupport.awaitAppSetup();
    }

    @Test
    public void textForANumberIsSentAndTheChatOpens() throws Exception {
        // The app is the default SMS app, so a text to a number may go as SMS.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600111222").build();
        Intent intent = IntentUtils.openMessageComposerTextMessage(RuntimeEnvironment.getApplication(), "Hi from the composer", peer);
        MessageComposerActivity activity = Robolectric.buildActivity(MessageComposerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment) instanceof MessageComposerFragment);

        EngineStandIn.clearEvents();
        activity.findViewById(R.id.ll_chat_send_button).performClick();
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();
        boolean sent = false;
        for (String event : EngineStandIn.events()) {
            sent |= event.startsWith("chat-send:") && event.endsWith(":Hi from the composer");
        }
        assertTrue(EngineStandIn.events().toString(), sent);
        // The composer hands over to the chat with that number.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** In the contact picker that the screen started, the user ticks the first contacts of its last page and confirms; its result goes back. */
    public static void pickContacts(Activity screen, int count) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, started.intent).setup().get();
        ChatSharesTest.letTimePass(1000);
        ViewPager pages = picker.findViewById(R.id.vp_contacts_list_pager);
        int last = pages.getAdapter().getCount() - 1;
        pages.setCurrentItem(last);
        ChatSharesTest.letTimePass(300, () -> ((RecyclerView) pages.getChildAt(last).findViewById(R.id.lv_contacts_list)).getChildCount() >= count);
        RecyclerView list = pages.getChildAt(last).findViewById(R.id.lv_contacts_list);
        for (int i = 0; i < count; i++) {
            list.getChildAt(i).performClick();
            ChatSharesTest.letTimePass(1000);
        }
        ((ViewGroup) picker.findViewById(R.id.ll_actionbar_actions_text_container)).getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ChatSharesTest.letTimePass(300);
    }

    @Test
    public void twoNumbersPickedForANewMessageAreListedOnceEach() throws Exception {
        MessageComposerActivity composer = Robolectric.buildActivity(MessageComposerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageComposerActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        ContactInfoTest.fillAddressBook();

        // The add button opens the picker; both contacts are picked and confirmed
        composer.findViewById(R.id.iv_add_contact).performClick();
        pickContacts(composer, 2);

        String recipients = ((TextView) composer.findViewById(R.id.et_contact_recipients)).getText().toString();
        assertEquals(recipients, 1, recipients.split("Ana", -1).length - 1);
        assertEquals(recipients, 1, recipients.split("Bruno", -1).length - 1);
    }

    @Test
    public void thePickerTurnedShowsOneList() throws Exception {
        MessageComposerActivity composer = Robolectric.buildActivity(MessageComposerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageComposerActivity.class)).setup().get();
        composer.findViewById(R.id.iv_add_contact).performClick();
        ActivityController<ContactPickerActivity> picker = Robolectric.buildActivity(ContactPickerActivity.class,
                shadowOf(composer).getNextStartedActivityForResult().intent).setup();
        ChatSharesTest.letTimePass(300);
        // The phone is turned: the picker is made again from its saved state
        picker.recreate();
        ChatSharesTest.letTimePass(300);
        assertEquals(1, ((ViewGroup) picker.get().findViewById(R.id.fr_contacts_list_fragment)).getChildCount());
    }

    /** The phone's address book: Alex, Blex ... one a letter, the first {@link #people} of sixteen. */
    public static class SixteenContacts extends ReadOnlyProvider {
        static volatile int people = 16;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[0]);
            boolean byId = (ContactsContract.Data.CONTACT_ID + "=?").equals(selection);
            for (long id = 1; id <= people; id++) {
                if ((uri.equals(ContactsContract.Contacts.CONTENT_URI) || uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                        || uri.equals(ContactsContract.Data.CONTENT_URI) && byId) && (!byId || String.valueOf(id).equals(args[0]))) {
                    MatrixCursor.RowBuilder row = cursor.newRow();
                    for (String column : cursor.getColumnNames()) {
                        row.add(column.equals(ContactsContract.Contacts.LOOKUP_KEY) ? "lookup-" + id
                                : column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? (char) ('A' + id - 1) + "lex"
                                : column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "+346001000" + (10 + id)
                                : column.equals(ContactsContract.Data.MIMETYPE) ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                : column.equals(ContactsContract.CommonDataKinds.Phone.TYPE) ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                                : column.equals(ContactsContract.Contacts.STARRED) ? 0
                                : column.equals(ContactsContract.Contacts._ID) || column.equals(ContactsContract.Data.CONTACT_ID) ? id : null);
                    }
                }
            }
            return cursor;
        }
    }

    /** A finger drags the list up by its height, twice. */
    private static void dragUp(RecyclerView list) {
        long now = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float bottom = list.getHeight() - 1;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bottom, 0));
        for (int step = 1; step <= 20; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * step, MotionEvent.ACTION_MOVE, x, bottom - step * list.getHeight() / 10f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x, bottom - 2 * list.getHeight(), 0));
    }

    private static String lastName(RecyclerView list) {
        return ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.tv_contact_first_name)).getText().toString();
    }

    @Test
    public void aContactDeletedFromThePhoneWhileThePickerIsOpenLeavesItsList() throws Exception {
        SixteenContacts.people = 16;
        MessageComposerActivity composer = Robolectric.buildActivity(MessageComposerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageComposerActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        Robolectric.buildContentProvider(SixteenContacts.class).create(ContactsContract.AUTHORITY);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
        ChatSharesTest.letTimePass(2000, () -> ContactUtils.getCachedContact("+34600100026") != null);
        composer.findViewById(R.id.iv_add_contact).performClick();
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class,
                shadowOf(composer).getNextStartedActivityForResult().intent).setup().get();
        ChatSharesTest.letTimePass(1000);
        ViewPager pages = picker.findViewById(R.id.vp_contacts_list_pager);
        int last = pages.getAdapter().getCount() - 1;
        pages.setCurrentItem(last);
        ChatSharesTest.letTimePass(300, () -> ((RecyclerView) pages.getChildAt(last).findViewById(R.id.lv_contacts_list)).getChildCount() > 0);
        RecyclerView list = pages.getChildAt(last).findViewById(R.id.lv_contacts_list);

        // Plex, below the screen, is deleted from the phone; the app reads the address book again
        // (2 s after the change) and the user drags the list to its end before the list follows
        SixteenContacts.people = 15;
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        for (long until = System.nanoTime() + 10_000_000_000L; ContactUtils.getCachedContact("+34600100026") != null && System.nanoTime() < until; ) {
            Thread.sleep(20);
        }
        dragUp(list);
        ChatSharesTest.letTimePass(1000);
        dragUp(list);
        ChatSharesTest.letTimePass(300, () -> "Olex".equals(lastName(list)));

        assertEquals("Olex", lastName(list));
        assertFalse(picker.isFinishing());
    }
}
