package com.ixvoza.messaging;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.dortatra.wcl.EngineTestSupport;
import com.google.android.gms.wearable.PlayServicesWearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch screen started the way NotificationUpdateService starts it (the phone asked for the
 * recorder): it records at once and turns the recording into a WAV file, ready to send, when
 * stopped, and Send sends it to the phone.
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
        long started = System.nanoTime();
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
        long recordedBytes = (System.nanoTime() - started) * 32000 / 1_000_000_000L;
        EngineTestSupport.await(() -> activity.findViewById(R.id.action_send).getVisibility() == View.VISIBLE);
        assertEquals("no Send after Stop", View.VISIBLE, activity.findViewById(R.id.action_send).getVisibility());

        // Send: the WAV goes to the phone (Play services' MessageApi), in chunks of 100000 bytes
        // (one, unless a slow start recorded over three seconds)
        activity.findViewById(R.id.action_send).performClick();
        String last = "MESSAGE\\.AUDIO\\.FILE\\|tel:\\+15550100\\|audio_\\d+\\.wav\\|(\\d+)/\\1";
        EngineTestSupport.await(() -> PlayServicesWearable.sent().keySet().stream().anyMatch(p -> p.matches(last)));
        String path = PlayServicesWearable.sent().keySet().stream().filter(p -> p.matches(last)).findFirst().get();
        int chunks = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (int i = 1; i <= chunks; i++) {
            byte[] chunk = PlayServicesWearable.sent().get(path.substring(0, path.lastIndexOf('|') + 1) + i + "/" + chunks);
            assertEquals(i < chunks ? 100000 : chunk.length, chunk.length);
            whole.write(chunk);
        }
        ByteBuffer wav = ByteBuffer.wrap(whole.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(wav.array(), 8, 4, "US-ASCII"));
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        // the samples recorded: whole 2048-byte buffers after the header, at 32000 bytes a second
        assertTrue(wav.capacity() > 44 && wav.capacity() - 44 <= recordedBytes);
        assertEquals(0, (wav.capacity() - 44) % 2048);
    }
}
