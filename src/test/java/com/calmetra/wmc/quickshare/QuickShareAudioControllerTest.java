package com.calmetra.wmc.quickshare;

import android.Manifest;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.dortatra.wcl.EngineTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Quick share of an audio message from the chat's microphone button: showing the recorder starts a
 * recording into a new file at the engine, and sending it stops the recording and hands the recorded
 * file to the chat, once; a cancelled recording sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickShareAudioControllerTest {

    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        EngineTestSupport.awaitAppSetup();
        // The app records once the user has given it the microphone and storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Lets the engine report what it did, and the main thread handle it. */
    private static void settle() throws InterruptedException {
        EngineTestSupport.drainEngineThread();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private QuickShareAudioController controller() {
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
    public void stoppedRecordingIsSent() throws Exception {
        QuickShareAudioController controller = controller();
        controller.onVisibilityChange(true);
        assertTrue(controller.isExpanded());
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The user lets go of the button: the recording stops and its file is sent.
        controller.onSendAudioRecording();
        settle();

        assertEquals(1, sent.size());
        assertTrue(sent.get(0).endsWith(".ogg"));
        assertTrue(new File(sent.get(0)).length() > 0);
    }

    @Test
    public void cancelledRecordingIsNotSent() throws Exception {
        QuickShareAudioController controller = controller();
        controller.onVisibilityChange(true);
        settle();

        controller.onCancelAudioRecording();
        settle();
        controller.onSendAudioRecording();

        assertTrue(sent.isEmpty());
    }
}
