package com.calmetra.wmc.media.ui;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.EngineStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording an audio message from a chat: the chat opens the recorder, Record starts a recording
 * at the engine, Stop ends it and opens the player on the recorded file, and Use hands the file
 * back to the chat, which sends it to the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderActivityTest {

    @Before
    public void setUp() throws Exception {
        EngineTestSupport.awaitAppSetup();
        // The app records once the user has given it the microphone and storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Any recorded file plays for 5 s in the player.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void recordedMessageIsSentFromTheChat() throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600246810").build();
        SingleChatActivity chat = ChatSharesTest.openChat(peer);
        EngineStandIn.clearEvents();

        ChatSharesTest.fragment(chat).startShare(BaseChatFragment.ShareAction.AUDIO);
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, started.intent)
                .setup().get();
        // The player opens over the recorder; its Use button.
        View player = recordThreeSeconds(recorder);
        player.findViewById(R.id.iv_right_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        File recorded = new File(shadowOf(recorder).getResultIntent()
                .getStringExtra("com.ixvoza.messaging.intent.extra.FILE_URI"));
        assertTrue(recorded.length() > 0);
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        // The recording is shown in the chat's input bar, then sent with the send button.
        EngineTestSupport.await(() -> ChatSharesTest.fragment(chat).getCurrentInputComposerType() == BaseChatFragment.InputComposer.FILE_TRANSFER);
        chat.findViewById(R.id.ll_chat_send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> sends = new ArrayList<>();
        for (String event : EngineStandIn.events()) {
            if (event.startsWith("file-send:")) {
                sends.add(event);
            }
        }
        assertEquals(1, sends.size());
        assertTrue(sends.get(0), sends.get(0).startsWith("file-send:" + peer + ":" + recorded.getName() + ":audio/"));
    }

    @Test
    public void newRecordingPausesThePlayback() throws Exception {
        SingleChatActivity chat = ChatSharesTest.openChat(COMLibApp.comLibInstance().uri().builder("+34600246811").build());
        ChatSharesTest.fragment(chat).startShare(BaseChatFragment.ShareAction.AUDIO);
        AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
        // the recording plays in the player; the user taps New to record another one
        View player = recordThreeSeconds(recorder);
        TextView playback = player.findViewById(R.id.tv_middle_button);
        assertEquals(recorder.getString(R.string.audio_recorder_pause), playback.getText().toString());
        player.findViewById(R.id.iv_left_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(recorder.getString(R.string.audio_recorder_play), playback.getText().toString());
    }

    /** Taps Record, lets three seconds pass and taps Stop; returns the player that opens over the recorder. */
    private static View recordThreeSeconds(AudioRecorderActivity recorder) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        recorder.findViewById(R.id.iv_middle_button).performClick();
        EngineTestSupport.drainEngineThread();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        recorder.findViewById(R.id.iv_middle_button).performClick();
        EngineTestSupport.drainEngineThread();
        shadowOf(Looper.getMainLooper()).idle();
        View player = null;
        for (Fragment fragment : recorder.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AudioPlayerFragment) {
                player = fragment.getView();
            }
        }
        return player;
    }
}
