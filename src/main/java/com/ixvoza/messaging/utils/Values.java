/*
 * Shared constants for messaging between phone and wearable: message paths, intent extra names,
 * audio recorder settings and a timer length.
 */
package com.ixvoza.messaging.utils;

import android.media.AudioFormat;

public class Values {

    public static final String MAIN_PACKAGE ="com.ixvoza.messaging";

    public static final String MESSAGE_SEND_PROFILE_IMAGE = "MESSAGE_SEND_PROFILE_IMAGE";

    public static final int MESSAGE_CHUNK_MAX_SIZE = 100000;
    public static final String MESSAGE_AUDIO_FILE = "MESSAGE.AUDIO.FILE";

    // Requested PathData field, message received on wear to start record
    public static final String MESSAGE_EVENT_PATH_START_AUDIO_RECORDER = "ACTION.START.AUDIO.RECORDER";

    // Extras name used by the message
    public static final String EXTRA_START_RECORDING = "com.ixvoza.messaging.intent.extra.START_RECORDING";

    public static final String EXTRA_USERNAME = "com.ixvoza.messaging.intent.extra.USERNAME";

    public static final String AUDIO_FOLDER = "Message+";
    /**
     * RECORDER_BPP matches the 16-bit PCM encoding, so mono at 16000 Hz is 16000 × 2 = 32000 bytes
     * of audio per second.
     */
    public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int RECORDER_BPP = 16;
    public static final int RECORDER_SAMPLE_RATE = 16000;

    public static final long COUNT_DOWN_TIMER = 60000;

    // Log channel
    public static final String MESSAGE_LOGGER = "MESSAGE.LOGGER";
}
