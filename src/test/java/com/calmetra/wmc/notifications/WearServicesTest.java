package com.calmetra.wmc.notifications;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.RemoteInput;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.storage.StorageManager;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;
import com.dortatra.wcl.standin.ShadowReportAPI;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PlayServicesWearable;
import com.ixvoza.messaging.PhoneDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone side of the watch companion: a voice message recorded on the watch arrives in chunks,
 * is put together, converted by the engine and sent to the chat, and a reply typed on the watch to a message notification is sent to the
 * chat.
 */
@RunWith(RobolectricTestRunner.class)
public class WearServicesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        EngineTestSupport.awaitAppSetup();
    }

    /** The system runs the worker's job with the work the app queued for it. */
    private static void runQueuedWork() {
        List<Intent> work = PhoneDevice.Jobs.take(WearWorkerService.class);
        assertFalse("no work queued", work.isEmpty());
        WearWorkerService worker = Robolectric.buildService(WearWorkerService.class).create().get();
        work.forEach(worker::onHandleWork);
    }

    private static MessageEvent message(final String path, final byte[] data) {
        return new MessageEvent() {
            public int getRequestId() {
                return 1;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return data;
            }

            public String getSourceNodeId() {
                return "watch";
            }
        };
    }

    @Test
    public void voiceMessageChunksFromTheWatchArePutTogether() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // started as ControlManagerImpl starts it; Play services then reports the connection and
        // hands the watch's messages to the listener the service registered
        Robolectric.buildService(WearMessageListenerService.class).create();
        shadowOf(Looper.getMainLooper()).idle();

        byte[] first = {'R', 'I', 'F', 'F', 1, 2, 3};
        byte[] second = {4, 5, 6, 7};
        PlayServicesWearable.watchSends(message("MESSAGE.AUDIO.FILE|tel:+15550100|Audio_1.WAV|1/2", first));
        PlayServicesWearable.watchSends(message("MESSAGE.AUDIO.FILE|tel:+15550100|Audio_1.WAV|2/2", second));

        // a name from the watch that leaves the temporary folder is refused
        PlayServicesWearable.watchSends(message("MESSAGE.AUDIO.FILE|tel:+15550100|../evil.wav|1/1", first));
        assertFalse(new File(new File(StorageManager.getInstance().getTemporaryFilesPath()).getParentFile(), "evil.wav").exists());

        // the engine converts the recording, put together, into a voice message, and the work to
        // send it is queued; the engine gets the usage report of the send
        EngineTestSupport.drainEngineThread();
        String report = ShadowReportAPI.reports().get(ShadowReportAPI.reports().size() - 1);
        assertTrue(report, report.startsWith("RID_UX_OFF_SCREEN_SEND:") && report.contains("=audio"));
        File wav = new File(StorageManager.getInstance().getTemporaryFilesPath(), "audio_1.wav");
        File voiceMessage = new File(StorageManager.getInstance().getAudioFilesPath(), "audio_1.ogg");
        assertArrayEquals(new byte[]{'R', 'I', 'F', 'F', 1, 2, 3, 4, 5, 6, 7}, Files.readAllBytes(voiceMessage.toPath()));
        assertFalse("temporary recording kept", wav.exists());

        // the worker opens the chat with it (the peer has no IM), and the chat of the default SMS
        // app sends it by MMS once the user confirms
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        runQueuedWork();
        EngineTestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), opened.getComponent().getClassName());
        EngineStandIn.clearEvents();
        SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, opened).setup().get();
        EngineTestSupport.await(() -> chat.getSupportFragmentManager().findFragmentByTag("Send MMS") != null);
        ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("Send MMS")).getView().findViewById(R.id.rl_custom_dialog_button_positive).performClick();
        EngineTestSupport.drainEngineThread();
        assertTrue(EngineStandIn.events().toString(), EngineStandIn.events().contains("file-send:mms:+15550100:audio_1.ogg:audio/ogg"));
    }

    @Test
    public void chunkOfARecordingCutByARestartIsDropped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildService(WearMessageListenerService.class).create();
        shadowOf(Looper.getMainLooper()).idle();

        // the service was restarted mid-transfer: the new one first gets the recording's last chunk
        PlayServicesWearable.watchSends(message("MESSAGE.AUDIO.FILE|tel:+15550100|Audio_1.WAV|2/2", new byte[]{4, 5, 6, 7}));
        // the watch's next recording arrives whole
        byte[] next = {'R', 'I', 'F', 'F', 8, 9};
        PlayServicesWearable.watchSends(message("MESSAGE.AUDIO.FILE|tel:+15550100|Audio_2.WAV|1/1", next));

        EngineTestSupport.drainEngineThread();
        File voiceMessage = new File(StorageManager.getInstance().getAudioFilesPath(), "audio_2.ogg");
        assertArrayEquals(next, Files.readAllBytes(voiceMessage.toPath()));
    }

    @Test
    public void replyTypedOnTheWatchIsSentToTheChat() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("namek:pizza").build();
        // the reply action of a message notification (StatusNotificationManager), as the watch
        // fills it in
        Intent reply = new Intent("com.calmetra.wmc.wearable.notifications.ACTION_WEAR_TEXT")
                .setClass(app, NotificationIntentReceiver.class);
        reply.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", peer);
        Bundle results = new Bundle();
        results.putCharSequence("com.ixvoza.messaging.wearable.notifications.REPLY", "On my way");
        RemoteInput.addResultsToIntent(new RemoteInput[]{
                new RemoteInput.Builder("com.ixvoza.messaging.wearable.notifications.REPLY").build()}, reply, results);
        app.sendBroadcast(reply);
        shadowOf(Looper.getMainLooper()).idle();

        // the receiver queues the work for the worker service
        runQueuedWork();
        EngineTestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull("the chat was not opened", opened);
        assertEquals(SingleChatActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(EngineStandIn.events().toString(), EngineStandIn.events().stream().anyMatch(e -> e.startsWith("chat-send:") && e.endsWith(":On my way")));
    }
}
