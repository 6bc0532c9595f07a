/*
 * Stand-in (engine): see EngineStandIn. The engine's media module: recording and converting audio,
 * for both forms of its API (ShadowStaticMediaAPI hands on to this one). The host has no microphone
 * and no Java Vorbis encoder is served, so the files it writes are plain stand-ins, not OGG files:
 * a recording is written when it stops, under the name the app gives, as a WAVE container of
 * silence (8 kHz, 8-bit mono) as long as the recording ran; a conversion writes the input's audio
 * data unchanged into the named output. The app sends both as files. Recording events (started,
 * stopped) go to the recording's callback and to every subscriber, on the engine's thread. A
 * recording runs until the app stops it: the limits that the static form takes are not applied
 * (its callers pass seconds where it names milliseconds, and stop at their limits themselves).
 */
package com.dortatra.wcl.standin;

import android.os.Handler;
import android.os.SystemClock;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.MediaDefinitions;
import com.dortatra.wcl.api.MediaAPI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@Implements(value = MediaAPI.class, isInAndroidSdk = false)
public class ShadowMediaAPI {
    private static final int SAMPLE_RATE = 8000;

    private static final Map<Long, Consumer<MediaDefinitions.RecordingStatus>> sSubscribers =
            new LinkedHashMap<Long, Consumer<MediaDefinitions.RecordingStatus>>();
    private static long sNextRef = 1;
    private static Recording sRecording;

    /** The recording that runs: whom it reports to, where it goes, when it started. */
    private static final class Recording {
        Consumer<MediaDefinitions.RecordingStatus> callback;
        File file;
        long start;
    }

    /** After each test, as at the end of a process: no recording runs and nothing is subscribed. */
    @Resetter
    public static synchronized void reset() {
        sSubscribers.clear();
        sRecording = null;
    }

    private static Handler engine() {
        return new Handler(COMLibApp.getLooper());
    }

    static synchronized long subscribe(Consumer<MediaDefinitions.RecordingStatus> subscriber) {
        sSubscribers.put(sNextRef, subscriber);
        return sNextRef++;
    }

    static synchronized void unsubscribe(long ref) {
        sSubscribers.remove(ref);
    }

    /** Starts recording into the file. */
    static synchronized void start(Consumer<MediaDefinitions.RecordingStatus> callback, FileStorePath path) {
        if (sRecording != null) {
            report(callback, MediaDefinitions.RecordingStatus.RECORDING_STATUS_ERROR_ALREADY_IN_PROGRESS);
            return;
        }
        sRecording = new Recording();
        sRecording.callback = callback;
        sRecording.file = new File(path.getPath());
        sRecording.start = SystemClock.uptimeMillis();
        report(callback, MediaDefinitions.RecordingStatus.RECORDING_STATUS_STARTED);
    }

    /** Ends the running recording, if any: its file is written and the stop reported. */
    static synchronized void stop() {
        Recording recording = sRecording;
        if (recording == null) {
            return;
        }
        sRecording = null;
        MediaDefinitions.RecordingStatus status = MediaDefinitions.RecordingStatus.RECORDING_STATUS_STOPPED_USER;
        int samples = (int) ((SystemClock.uptimeMillis() - recording.start) * SAMPLE_RATE / 1000);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(recording.file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples));
            byte[] silence = new byte[samples];
            Arrays.fill(silence, (byte) 0x80);
            out.write(silence);
        } catch (IOException e) {
            status = MediaDefinitions.RecordingStatus.RECORDING_STATUS_ERROR_OPERATION_FAILED;
        }
        report(recording.callback, status);
    }

    /** Hands a recording event to the recording's callback and to the subscribers, on the engine's thread. */
    private static void report(final Consumer<MediaDefinitions.RecordingStatus> callback,
                               final MediaDefinitions.RecordingStatus status) {
        engine().post(new Runnable() {
            @Override
            public void run() {
                List<Consumer<MediaDefinitions.RecordingStatus>> subscribers;
                synchronized (ShadowMediaAPI.class) {
                    subscribers = new ArrayList<Consumer<MediaDefinitions.RecordingStatus>>(sSubscribers.values());
                }
                if (callback != null) {
                    callback.accept(status);
                }
                for (Consumer<MediaDefinitions.RecordingStatus> subscriber : subscribers) {
                    subscriber.accept(status);
                }
            }
        });
    }

    @Implementation
    protected void startAudioRecording(final MediaAPI.AudioRecordingCallback cb, FileStorePath audioFile,
                                       MediaDefinitions.AudioFormat format, int bitrate, int packetloss) {
        start(cb == null ? null : cb::onAudioRecordingCallback, audioFile);
    }

    @Implementation
    protected void stopAudioRecording() {
        stop();
    }

    @Implementation
    protected long jniSubscribeEventAudioRecordingState(MediaAPI.EventAudioRecordingCallback cb) {
        return subscribe(cb::onEventAudioRecording);
    }

    @Implementation
    protected void jniUnsubscribeEventAudioRecordingState(long ref) {
        unsubscribe(ref);
    }

    @Implementation
    protected void convertAudioFile(final MediaAPI.AudioConvertCallback cb, final FileStorePath origAudioFile,
                                    final FileStorePath convAudioFile, MediaDefinitions.AudioFormat format) {
        engine().post(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    Files.copy(new File(origAudioFile.getPath()).toPath(), new File(convAudioFile.getPath()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    success = true;
                } catch (IOException e) {
                    success = false;
                }
                if (cb != null) {
                    cb.onAudioConvertCallback(success, convAudioFile, origAudioFile);
                }
            }
        });
    }
}
