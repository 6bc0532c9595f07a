package com.calmetra.wmc.quickshare;

import android.Manifest;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.dortatra.wcl.MediaDefinitions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Quick share of an audio message from the chat's microphone button: showing the recorder starts a
 * recording into a new file, and when the recording stops (here at its maximum duration) the file
 * is handed to the chat to send; a cancelled recording sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickShareAudioControllerTest {

    private final List<String> sent = new ArrayList<>();

    private QuickShareAudioController controller() {
        // The app records once the user has given it the microphone and storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout button = new FrameLayout(activity);
        activity.setContentView(button);
        return new QuickShareAudioController(activity, button, new QuickShareAudioController.QuickShareAudioListener() {
            @Override
            public void onQuickShareSendListener(String audioFilePath) {
                sent.add(audioFilePath);
            }

            @Override
            public void onVisibilityChange(boolean isVisible) {
            }

            @Override
            public void showQuickShareAudioTooltip() {
            }

            @Override
            public void requestQuickShareAudioPermissions() {
            }
        });
    }

    @Test
    public void stoppedRecordingIsSent() {
        QuickShareAudioController controller = controller();
        controller.onVisibilityChange(true);
        assertTrue(controller.isExpanded());

        controller.onEventAudioRecording(MediaDefinitions.RecordingStatus.RECORDING_STATUS_STARTED);
        controller.onEventAudioRecording(MediaDefinitions.RecordingStatus.RECORDING_STATUS_STOPPED_MAX_DURATION);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sent.size());
        assertTrue(sent.get(0).endsWith(".ogg"));
    }

    @Test
    public void cancelledRecordingIsNotSent() {
        QuickShareAudioController controller = controller();
        controller.onVisibilityChange(true);
        controller.onEventAudioRecording(MediaDefinitions.RecordingStatus.RECORDING_STATUS_STARTED);
        shadowOf(Looper.getMainLooper()).idle();

        controller.onCancelAudioRecording();
        controller.onSendAudioRecording();

        assertTrue(sent.isEmpty());
    }
}
