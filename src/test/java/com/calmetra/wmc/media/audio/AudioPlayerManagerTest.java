package com.calmetra.wmc.media.audio;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing an audio message from a chat balloon: the shared player resumes at the position the
 * balloon had, scaled from the balloon's reference duration to the file's real one, and a second
 * clip stops the first.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerManagerTest {

    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        AudioPlayerManager.getInstance().stopAudio();
        AudioPlayerManager.getInstance().destroy();
    }

    private AudioPlayerCallback recorder() {
        return new AudioPlayerCallback() {
            @Override
            public void onAudioCompletion() {
                events.add("completed");
            }

            @Override
            public void onAudioPrepared(int id, int duration) {
                events.add("prepared " + id + " " + duration);
            }

            @Override
            public void onAudioProgress(int id, int positionMs) {
            }
        };
    }

    @Test
    public void playsFromTheScaledPositionAndOneClipAtATime() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a.amr"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/b.amr"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioPlayer player = AudioPlayerManager.getInstance();
        assertSame(player, AudioPlayerManager.getInstance());

        player.setCallback(recorder());
        // The balloon thought the clip lasted 5 s and was at 1 s: the real clip lasts 10 s.
        player.playAudio("/sdcard/a.amr", 7, 1000, 5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("prepared 7 10000", events.get(0));
        assertTrue(player.isPlaying(7));
        assertTrue(player.getAudioCurrentPosition() >= 2000);

        player.playAudio("/sdcard/b.amr", 8, 0, 3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying(7));
        assertTrue(player.isPlaying(8));
        assertEquals(3000, player.getAudioDuration());
    }
}
