package com.calmetra.wmc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.chats.ui.participants.ContactInfoTest;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ui.ContactPickerActivity;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.URI;

import android.database.Cursor;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Intents from other apps: shared text without a recipient opens the conversation picker holding
 * it; sms links open a chat with their number and body; a contact's vCard is offered to the
 * conversation that the user picks. Runs with the app's own Application.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalIntentReceiverTest {

    /** The address book of ContactInfoTest, whose contact's data row 501 is a vCard. */
    public static class AddressBookWithData extends ContactInfoTest.AddressBook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.toString().equals("content://com.android.contacts/data/501")) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{5L});
                return cursor;
            }
            return super.query(uri, projection, selection, args, order);
        }
    }

    /** Starts the activity that another app's intent resolves to, as Android does. */
    private static ExternalIntentReceiver open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.setSplashScreenShown(app);
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity takes " + intent, target);
        assertEquals(ExternalIntentReceiver.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(ExternalIntentReceiver.class, intent).setup().get();
    }

    @Test
    public void sharedTextWithoutRecipientOpensThePickerWithTheText() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see you at eight");

        ExternalIntentReceiver activity = open(share);

        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.calmetra.wmc.chats.ui.ConversationPickerActivity", next.getComponent().getClassName());
        assertEquals("see you at eight", next.getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE"));
    }

    /** The chat that the link opened: its peer's number and the text waiting in its input bar. */
    private static void assertChatOpened(ExternalIntentReceiver receiver, String number, String body) throws Exception {
        Intent next = shadowOf(receiver).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), next.getComponent().getClassName());
        URI peer = (URI) next.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
        assertEquals(number, peer.getUsername());
        SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, next).setup().get();
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();
        assertEquals(body, ((TextView) chat.findViewById(R.id.et_chat_input_message)).getText().toString());
    }

    @Test
    public void smsLinksOpenAChatWithTheirNumberAndBody() throws Exception {
        EngineTestSupport.awaitAppSetup();
        assertChatOpened(open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+441632960052"))
                .putExtra("sms_body", "See you")), "+441632960052", "See you");
        assertChatOpened(open(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:+441632960053?body=At%20eight"))),
                "+441632960053", "At eight");
    }

    @Test
    public void sharedVCardGoesToThePickedConversation() throws Exception {
        EngineTestSupport.awaitAppSetup();
        Robolectric.buildContentProvider(AddressBookWithData.class).create(ContactsContract.AUTHORITY);
        ContactManager.getInstanceInternal().initialLoadContacts();
        EngineTestSupport.await(() -> ContactUtils.getCachedContact("+34600222333") != null);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.android.contacts/data/501"),
                "vnd.android.cursor.item/vnd.com.vodafone.messaging.vcard");

        // the user backs out of the picker: nothing is sent
        ExternalIntentReceiver backedOut = open(view);
        shadowOf(backedOut).receiveResult(shadowOf(backedOut).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(backedOut.isFinishing());
        assertEquals(ContactPickerActivity.class.getName(), shadowOf(backedOut).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(backedOut).getNextStartedActivity());

        ExternalIntentReceiver receiver = open(view);

        // no chat opens on the vCard's own address: the user is asked whom to send it to
        ShadowActivity.IntentForResult picker = shadowOf(receiver).getNextStartedActivityForResult();
        assertEquals(ContactPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(picker.intent, shadowOf(receiver).getNextStartedActivity());
        assertEquals(null, shadowOf(receiver).getNextStartedActivity());
        URI picked = COMLibApp.comLibInstance().uri().builder("+34600999000").build();
        shadowOf(receiver).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", picked));

        Intent share = shadowOf(receiver).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(picked, share.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER"));
        assertEquals("Ana", ((Contact) share.getParcelableExtra("com.ixvoza.messaging.intent.extra.CONTACT")).getDisplayName());
        assertTrue(receiver.isFinishing());
    }
}
