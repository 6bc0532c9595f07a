package com.calmetra.wmc.chats;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine's initial SMS sync reports its progress by broadcast; the manifest's SyncMessages
 * receiver hands it to the chat manager, which tells the chat list's progress listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncMessagesTest {

    private final List<Integer> reported = new ArrayList<>();

    private void listen() {
        ChatManager.getInstance().setSyncMessagesProgressCallback(new SmsSyncListener() {
            @Override
            public void onSmsSyncProgress(int progress) {
                reported.add(progress);
            }
        });
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        ChatManager.getInstance().setSyncMessagesProgressCallback(null);
        ChatManager.getInstance().setSyncMessagesProgress(100);
    }

    @Test
    public void syncProgressBroadcastReachesTheListener() {
        listen();

        broadcast(new Intent("com.dortatra.wcl.sdk.sms.INITIAL_SMS_SYNC").putExtra("progress", 40));

        assertEquals(1, reported.size());
        assertEquals(40, (int) reported.get(0));
        assertEquals(40, ChatManager.getInstance().getSyncMessagesProgress());
    }

    @Test
    public void broadcastWithoutProgressIsIgnored() {
        listen();

        broadcast(new Intent("com.dortatra.wcl.sdk.sms.INITIAL_SMS_SYNC"));

        assertTrue(reported.isEmpty());
        assertEquals(100, ChatManager.getInstance().getSyncMessagesProgress());
    }
}
