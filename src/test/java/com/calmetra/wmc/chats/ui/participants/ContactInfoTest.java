package com.calmetra.wmc.chats.ui.participants;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.ReadOnlyProvider;
import com.dortatra.wcl.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contact info: from a one-to-one chat with a contact, the title of the chat's action bar opens
 * the contact's info screen, which shows the contact's name and number; its block button, once
 * confirmed, blocks the peer in the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

    private static final String NUMBER = "+34600222333";

    /** The phone's address book: Ana, with the peer's number, and Bruno Diaz. */
    public static class AddressBook extends ReadOnlyProvider {
        private static final Object[][] CONTACTS = {{5L, "lookup-5", "Ana", NUMBER}, {6L, "lookup-6", "Bruno Diaz", "+34600444555"}};

        /** The contacts, their numbers, and one contact's details (its number) by its id. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[0]);
            boolean byId = (ContactsContract.Data.CONTACT_ID + "=?").equals(selection);
            for (Object[] contact : CONTACTS) {
                if ((uri.equals(ContactsContract.Contacts.CONTENT_URI) || uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                        || uri.equals(ContactsContract.Data.CONTENT_URI) && byId) && (!byId || contact[0].toString().equals(args[0]))) {
                    Map<String, Object> values = new HashMap<>();
                    values.put(ContactsContract.Contacts._ID, contact[0]);
                    values.put(ContactsContract.Data.CONTACT_ID, contact[0]);
                    values.put(ContactsContract.Contacts.LOOKUP_KEY, contact[1]);
                    values.put(ContactsContract.Contacts.DISPLAY_NAME, contact[2]);
                    values.put(ContactsContract.Contacts.STARRED, 0);
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact[3]);
                    values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    MatrixCursor.RowBuilder row = cursor.newRow();
                    for (String column : cursor.getColumnNames()) {
                        row.add(values.get(column));
                    }
                }
            }
            return cursor;
        }
    }

    /**
     * Ana and Bruno Diaz are added to the phone's address book, which tells of the change; the app,
     * with a screen that follows the contacts open, reads them again.
     */
    public static void fillAddressBook() throws Exception {
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
        ChatSharesTest.letTimePass(2000, () -> ContactUtils.getCachedContact(NUMBER) != null);
    }

    /** A finger's tap in the middle of the view (the block button takes its clicks from touches). */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void contactInfoShowsTheNumberAndBlocksThePeer() throws Exception {
        EngineTestSupport.awaitAppSetup();
        URI peer = COMLibApp.comLibInstance().uri().builder(NUMBER).build();
        SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class,
                IntentUtils.openChat(RuntimeEnvironment.getApplication(), peer)).setup().get();
        EngineTestSupport.drainEngineThread();
        // The info screen is added to the chat a moment after it opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        fillAddressBook();

        // A tap on the chat's title opens the contact's info
        activity.findViewById(R.id.ab_actionbar).findViewById(R.id.ll_actionbar_container).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.isSharedContentVisible());
        ContactInfoFragment info = (ContactInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_shared_content);
        assertEquals("Ana", ((TextView) info.getView().findViewById(R.id.contact_title)).getText().toString());
        assertEquals(peer.getUsername(), ((TextView) info.getView().findViewById(R.id.contact_name)).getText().toString());

        // Block, confirmed: the engine keeps the peer as blocked
        assertFalse(COMLibApp.comLibCoreInstance().apis().peer().isPeerBlocked(peer));
        tap(info.getView().findViewById(R.id.button_more));
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Confirm block contact");
        confirm.getView().findViewById(R.id.rl_custom_dialog_button_positive).performClick();
        EngineTestSupport.await(() -> COMLibApp.comLibCoreInstance().apis().peer().isPeerBlocked(peer));
        assertTrue(COMLibApp.comLibCoreInstance().apis().peer().isPeerBlocked(peer));
    }
}
