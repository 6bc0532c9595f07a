package com.ixvoza.messaging;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.dortatra.wcl.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch screen started the way NotificationUpdateService starts it (the phone asked for the
 * recorder): it records at once and turns the recording into a WAV file, ready to send, when
 * stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchRecorderTest {

    @Test
    public void recordsAVoiceMessageReadyToSend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, MainActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.USERNAME", "tel:+15550100");
        intent.putExtra("com.ixvoza.messaging.intent.extra.START_RECORDING", true);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        boolean listenerStarted = false;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // Play services' wearable service is started too (by its action, in its own package).
            listenerStarted |= new ComponentName(app, NotificationUpdateService.class).equals(next.getComponent());
        }
        assertTrue("notification listener not started", listenerStarted);

        // recording runs until Stop
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_stop).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.action_record).getVisibility());
        Thread.sleep(200);
        activity.findViewById(R.id.action_stop).performClick();
        EngineTestSupport.await(() -> activity.findViewById(R.id.action_send).getVisibility() == View.VISIBLE);
        assertEquals("no Send after Stop", View.VISIBLE, activity.findViewById(R.id.action_send).getVisibility());

        File[] wavs = new File(Environment.getExternalStorageDirectory(), "Message+").listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("audio_") && name.endsWith(".wav");
            }
        });
        assertNotNull(wavs);
        assertEquals(1, wavs.length);
        File wav = wavs[0];
        byte[] header = new byte[44];
        try (FileInputStream in = new FileInputStream(wav)) {
            assertEquals(44, in.read(header));
        }
        assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(header, 8, 4, "US-ASCII"));
        assertEquals(wav.length() - 8, java.nio.ByteBuffer.wrap(header, 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        // the samples recorded: whole 2048-byte buffers after the header
        assertTrue(wav.length() > 44);
        assertEquals(0, (wav.length() - 44) % 2048);
        // (Send hands the chunks to Play services' MessageApi for the phone, not on this host.)
    }
}
