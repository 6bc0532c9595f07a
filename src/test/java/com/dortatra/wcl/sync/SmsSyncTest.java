package com.dortatra.wcl.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;

import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.ChatListAdapter;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's SMS are synced into the history, and their conversations show in the chat list. */
@RunWith(RobolectricTestRunner.class)
public class SmsSyncTest {

    private static void store(Application app, String address, String body, int type) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.TYPE, type);
        values.put(Telephony.Sms.DATE, 1700000000000L);
        app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
    }

    @Test
    public void phoneSmsReachHistoryAndChatList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.setSplashScreenShown(app);
        PreferencesHelper.setWizardShown();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        EngineTestSupport.awaitAppSetup();

        store(app, "+34600111222", "Dinner at nine", Telephony.Sms.MESSAGE_TYPE_INBOX);
        store(app, "+34600333444", "On my way", Telephony.Sms.MESSAGE_TYPE_SENT);
        // A draft is no message yet: it is left out.
        store(app, "+34600555666", "Unfinished", Telephony.Sms.MESSAGE_TYPE_DRAFT);
        EngineTestSupport.drainEngineThread();

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        EngineTestSupport.drainEngineThread();
        shadowOf(Looper.getMainLooper()).idle();
        ChatListAdapter rows = (ChatListAdapter) ((RecyclerView) activity.findViewById(R.id.lv_chats)).getAdapter();
        assertEquals(2, rows.getItemCountNoLoadMore());
        for (int i = 0; i < 2; i++) {
            HistoryEntryData<?> entry = (HistoryEntryData<?>) EngineStandIn.history(rows.getItem(i).getPeer()).get(0);
            ChatMessage sms = (ChatMessage) entry.getData();
            assertTrue(sms.getContent(), sms.getIncoming() ? sms.getContent().equals("Dinner at nine")
                    : sms.getContent().equals("On my way") && sms.getState() == ChatMessage.State.STATE_SENT);
        }
    }
}
