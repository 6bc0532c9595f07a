/*
 * Stand-in (engine): see EngineStandIn. The static form of the engine's media module records
 * through the same recorder as the account's (ShadowMediaAPI).
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.MediaDefinitions;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MediaAPI.class, isInAndroidSdk = false)
public class ShadowStaticMediaAPI {
    @Implementation
    protected static void startAudioRecording(MediaAPI.AudioRecordingCallback callback, FileStorePath filePath,
                                              MediaDefinitions.AudioFormat format, int maxDurationInMs,
                                              int maxFileSizeInBytes) {
        ShadowMediaAPI.start(callback == null ? null : callback::onAudioRecordingCallback, filePath);
    }

    @Implementation
    protected static void stopAudioRecording() {
        ShadowMediaAPI.stop();
    }

    @Implementation
    protected static long jniSubscribeEventAudioRecordingState(MediaAPI.EventAudioRecordingCallback cb) {
        return ShadowMediaAPI.subscribe(cb::onEventAudioRecording);
    }

    @Implementation
    protected static void jniUnsubscribeEventAudioRecordingState(long ref) {
        ShadowMediaAPI.unsubscribe(ref);
    }
}
