/*
 * Native audio support: reports the device's output sample rate, requests and abandons audio focus
 * with a listener whose callback is native, and computes minimum 16-bit PCM buffer sizes for
 * capture and playback in mono or stereo. Each call fetches the AudioManager from the COMLibApp
 * context afresh instead of caching it.
 */
package com.dortatra.wcl.sdk.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;

public class AudioManagerAPI
{
    final static String TAG = "AudioManagerAPI";

    public static int getSampleRate()
    {
        // The output sample rate property exists only from API 17; older devices and a missing
        // property both give 0.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 )
        {
            final AudioManager mgr = (AudioManager)COMLibApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            final String strSampleRate = mgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            if( strSampleRate != null )
            {
                // Logs whether the device advertises low-latency audio alongside the rate.
                ReportManagerAPI.debug(TAG,
                        "getSampleRate: sample-rate=" + strSampleRate
                        + " has-low-latency=" + COMLibApp.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY));
                return Integer.parseInt( strSampleRate );
            }
        }
        return 0;
    }

    private static class AudioFocusListner implements AudioManager.OnAudioFocusChangeListener
    {
        /**
         * Focus changes are handed straight to native code; the class adds no Java handling.
         */
        @Override
        public native void onAudioFocusChange(int focusChange);
    }

    private static int requestAudioFocus(AudioFocusListner l, int streamType, int durationHint)
    {
        final AudioManager mgr = (AudioManager)COMLibApp.getContext().getSystemService(Context.AUDIO_SERVICE);
        // The exclusive transient hint exists only from API 19, so older devices request plain
        // transient focus instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && durationHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            durationHint = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        return mgr.requestAudioFocus(l, streamType, durationHint);
    }

    private static void abandonAudioFocus(AudioFocusListner l)
    {
        final AudioManager mgr = (AudioManager)COMLibApp.getContext().getSystemService(Context.AUDIO_SERVICE);
        mgr.abandonAudioFocus(l);
    }

    private static int getMinInputBufferSize(int sampleRate, int channelCount)
    {
        int ch;
        // Only 1 or 2 channels are mapped; any other count returns 0 without asking the platform.
        // The platform result is passed through unchanged, including its negative error codes.
        if (channelCount == 1)
            ch = AudioFormat.CHANNEL_IN_MONO;
        else if (channelCount == 2)
            ch = AudioFormat.CHANNEL_IN_STEREO;
        else
            return 0;
        return AudioRecord.getMinBufferSize(sampleRate, ch, AudioFormat.ENCODING_PCM_16BIT);
    }

    private static int getMinOutputBufferSize(int sampleRate, int channelCount)
    {
        int ch;
        // Same rule as the input case, using playback channel masks.
        if (channelCount == 1)
            ch = AudioFormat.CHANNEL_OUT_FRONT_CENTER;
        else if (channelCount == 2)
            ch = AudioFormat.CHANNEL_OUT_STEREO;
        else
            return 0;
        return AudioTrack.getMinBufferSize(sampleRate, ch, AudioFormat.ENCODING_PCM_16BIT);
    }

    public static native void setPreferredInputDevice(AudioDeviceInfo input);

    private static long s_native;
}
