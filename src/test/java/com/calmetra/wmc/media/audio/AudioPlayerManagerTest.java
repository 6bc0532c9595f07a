package com.calmetra.wmc.media.audio;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.ShadowFileTransferInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing an audio message a peer sent, from its balloon in the chat: the balloon's play button
 * turns to stop while the clip plays.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerManagerTest {

    @Before
    public void setUp() throws Exception {
        EngineTestSupport.awaitAppSetup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The peer sends an audio clip; the user opens the chat and taps play on its balloon, which turns to stop. */
    private static ImageView playReceivedClip(String number, String name) throws Exception {
        URI peer = COMLibApp.comLibInstance().uri().builder(number).build();
        ShadowFileTransferInfo.receive(peer, name, new MediaType("audio/amr"), new byte[64]);
        SingleChatActivity chat = ChatSharesTest.openChat(peer);
        EngineTestSupport.await(() -> chat.findViewById(R.id.iv_button_player) != null);
        ImageView play = chat.findViewById(R.id.iv_button_player);
        play.performClick();
        EngineTestSupport.await(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.vf_ic_chat_audio_stop_white);
        return play;
    }

    @Test
    public void receivedAudioPlaysFromItsBalloon() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ImageView play = playReceivedClip("+34600787878", "voice.amr");
        assertEquals(R.drawable.vf_ic_chat_audio_stop_white, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void audioThatFailsWhilePlayingShowsPlayAgain() throws Exception {
        // the clip turns out broken one second into playback
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        ImageView play = playReceivedClip("+34600787879", "broken.amr");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        EngineTestSupport.await(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.vf_ic_chat_audio_play_white);
        assertEquals(R.drawable.vf_ic_chat_audio_play_white, shadowOf(play.getDrawable()).getCreatedFromResId());
    }
}
