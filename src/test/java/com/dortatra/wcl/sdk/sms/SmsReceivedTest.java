package com.dortatra.wcl.sdk.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;

import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.ChatListAdapter;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.util.function.BooleanSupplier;

/**
 * Default SMS app: an SMS delivered to the app reaches the open chat list, unread, is notified, and is
 * written to the phone's SMS store.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReceivedTest {

    /** SMS-DELIVER from +15551234567, 7-bit text "Hello" (3GPP TS 23.040), no SMSC address. */
    private static final byte[] PDU = {
            0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7,
            0x00, 0x00, 0x42, 0x21, 0x51, 0x21, 0x43, 0x65, 0x00,
            0x05, (byte) 0xC8, 0x32, (byte) 0x9B, (byte) 0xFD, 0x06};

    /** Sends the SMS as the system does: ordered, so the receiver may stop it once handled. */
    private static void deliver(Application app, byte[] pdu) throws Exception {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        intent.setPackage(app.getPackageName());
        intent.putExtra("pdus", new Object[] {pdu});
        intent.putExtra("format", "3gpp");
        app.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        EngineTestSupport.drainEngineThread();
    }

    @Test
    public void deliveredSmsReachesHistoryAndChatList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.setSplashScreenShown(app);
        PreferencesHelper.setWizardShown();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        EngineTestSupport.awaitAppSetup();
        // The chat list is open as they come
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.lv_chats);

        deliver(app, PDU);
        // A second SMS from another number (+15557654321), and a broken PDU that is dropped.
        byte[] other = PDU.clone();
        other[6] = 0x67;
        other[7] = 0x45;
        other[8] = 0x23;
        other[9] = (byte) 0xF1;
        deliver(app, other);
        deliver(app, new byte[] {0x09, 0x01});

        NotificationManager notified = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the SMS's notification (others, as the promotional ones, depend on the hour)
        BooleanSupplier hello = () -> shadowOf(notified).getAllNotifications().stream()
                .anyMatch(n -> "Hello".equals(String.valueOf(shadowOf(n).getContentText())));
        EngineTestSupport.await(() -> ((ChatListAdapter) list.getAdapter()).getItemCountNoLoadMore() == 2 && hello.getAsBoolean());
        ChatListAdapter rows = (ChatListAdapter) list.getAdapter();
        assertEquals(2, rows.getItemCountNoLoadMore());
        assertEquals(1, rows.getItem(0).getUnreadCount());
        assertEquals(1, rows.getItem(1).getUnreadCount());
        String peers = rows.getItem(0).getPeer() + " " + rows.getItem(1).getPeer();
        assertTrue(peers, peers.contains("15551234567") && peers.contains("15557654321"));
        assertTrue(hello.getAsBoolean());
        // once each, in the inbox
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[] {"address", "body", "type"},
                null, null, "_id")) {
            StringBuilder stored = new StringBuilder();
            while (sms.moveToNext()) {
                stored.append(sms.getString(0)).append(' ').append(sms.getString(1)).append(' ').append(sms.getInt(2)).append(';');
            }
            assertEquals("+15551234567 Hello 1;+15557654321 Hello 1;", stored.toString());
        }
    }
}
