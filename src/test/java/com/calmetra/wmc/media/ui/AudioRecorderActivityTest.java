package com.calmetra.wmc.media.ui;

import android.Manifest;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.MediaDefinitions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording an audio message: the recorder screen starts a recording on the record button, and when
 * the engine reports the recording stopped, the player opens on the recorded file so it can be
 * listened to and used.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderActivityTest {

    @Test
    public void recordedFileOpensInThePlayer() {
        // Any recorded file plays for 5 s in the player.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The app records once the user has given it the microphone and storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Started as the chat starts it (IntentCreator.startAudioRecorder: 60 s, 1 MB).
        AudioRecorderActivity activity = Robolectric.buildActivity(AudioRecorderActivity.class,
                IntentCreator.startAudioRecorder(RuntimeEnvironment.getApplication(), 1, 60)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AudioRecorderFragment recorder = (AudioRecorderFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);

        activity.findViewById(R.id.iv_middle_button).performClick();
        assertTrue(recorder.isPendingRecording);

        // The engine's recording events, as it reports them.
        recorder.onEventAudioRecording(MediaDefinitions.RecordingStatus.RECORDING_STATUS_STARTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recorder.isPendingRecording);
        recorder.onEventAudioRecording(MediaDefinitions.RecordingStatus.RECORDING_STATUS_STOPPED_USER);
        shadowOf(Looper.getMainLooper()).idle();

        AudioPlayerFragment player = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AudioPlayerFragment) {
                player = (AudioPlayerFragment) fragment;
            }
        }
        assertNotNull(player);
        assertTrue(player.getArguments().getString("com.ixvoza.messaging.intent.extra.FILE_PATH").endsWith(".ogg"));
    }
}
