/*
 * Holds the recording parameters as static fields with getters. Frame rate, bitrate, encoder,
 * frame size and container are grouped into high, medium and low quality tiers, alongside audio
 * settings, limits and flags. The audio getters pick an older, smaller set of values on API levels
 * below GINGERBREAD_MR1. Only two flags can change at runtime through setters, and
 * PhoneUtils.checkPhone flips one of them for a single device, so this is shared mutable global
 * state.
 */
package com.ixvoza.videorecorder;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.Build;

/**
 * Class, which contains different parameters
 */

public abstract class Settings {

    public static final boolean DEBUG = false;
    /**
     * The constant is always false, because DEBUG is false and it is also ANDed with false.
     */
    public static final boolean USE_DEBUG_SINGLE_VIDEO = DEBUG && false;

    private static boolean useCameraPreviewForRecording = false;
    private static boolean setVideoResolutionToCameraPreview = true;

    private static int videoSource = MediaRecorder.VideoSource.CAMERA;;

    private static double highResFps = 30.0;
    private static double medResFps = 15.0;
    private static double lowResFps = 15.0;

    private static int highVideoBitRate = 730000;
    private static int medVideoBitRate = 330000;
    private static int lowVideoBitRate = 150000;

    /**
     * The high tier pairs H264 with the MPEG_4 container, while medium and low pair H263 with
     * THREE_GPP. If you change an encoder, review its tier's output format as well.
     */
    private static int highVideoEncoder = MediaRecorder.VideoEncoder.H264;;
    private static int medVideoEncoder = MediaRecorder.VideoEncoder.H263;
    private static int lowVideoEncoder = MediaRecorder.VideoEncoder.H263;

    /**
     * The tiers give 640x480, 320x240 and 176x144. PhoneUtils.isLow hardcodes 176x144, so changing
     * the low size here does not change what isLow treats as low.
     */
    private static int highVideoWidth = 640;
    private static int medVideoWidth = 320;
    private static int lowVideoWidth = 176;
    private static int highVideoHeight = 480;
    private static int medVideoHeight = 240;
    private static int lowVideoHeight = 144;

    private static int highOutputFormat = MediaRecorder.OutputFormat.MPEG_4;
    private static int medOutputFormat = MediaRecorder.OutputFormat.THREE_GPP;
    private static int lowOutputFormat = MediaRecorder.OutputFormat.THREE_GPP;

    private static int audioSource = MediaRecorder.AudioSource.MIC;;

    /**
     * This AMR_NB, 8000 Hz and 12000 set is returned by the audio getters only below
     * GINGERBREAD_MR1.
     */
    private static int audioOldBitRate = 12000;;
    private static int audioOldSampleRate = 8000;
    private static int audioOldEncoder = MediaRecorder.AudioEncoder.AMR_NB;;

    private static int audioBitRate = 96000;
    private static int audioSampleRate = 44100;
    /**
     * The lint suppression covers the AAC constant, which the getter returns only from
     * GINGERBREAD_MR1 on.
     */
    @SuppressLint("InlinedApi")
    private static int audioEncoder = MediaRecorder.AudioEncoder.AAC;

    private static int maxDuration = 300000;
    private static int quickshareMaxDuration = 15000;

    /**
     * 15*1024*1024 gives 15728640 bytes.
     */
    private static int maxFileSize = 15*1024*1024; // in BYTES - 15 MB

    private static boolean drawProgressOnButton = false;

    public static double getHighResFps() {
        return highResFps;
    }

    public static double getMedResFps() {
        return medResFps;
    }

    public static double getLowResFps() {
        return lowResFps;
    }

    public static int getHighVideoBitRate() {
        return highVideoBitRate;
    }

    public static int getMedVideoBitRate() {
        return medVideoBitRate;
    }

    public static int getLowVideoBitRate() {
        return lowVideoBitRate;
    }

    public static int getHighVideoEncoder() {
        return highVideoEncoder;
    }

    public static int getMedVideoEncoder() {
        return medVideoEncoder;
    }

    public static int getLowVideoEncoder() {
        return lowVideoEncoder;
    }

    public static int getHighVideoWidth() {
        return highVideoWidth;
    }

    public static int getMedVideoWidth() {
        return medVideoWidth;
    }

    public static int getLowVideoWidth() {
        return lowVideoWidth;
    }

    public static int getHighVideoHeight() {
        return highVideoHeight;
    }

    public static int getMedVideoHeight() {
        return medVideoHeight;
    }

    public static int getLowVideoHeight() {
        return lowVideoHeight;
    }

    public static int getHighOutputFormat() {
        return highOutputFormat;
    }

    public static int getMedOutputFormat() {
        return medOutputFormat;
    }

    public static int getLowOutputFormat() {
        return lowOutputFormat;
    }

    public static int getAudioOldBitRate() {
        return audioOldBitRate;
    }

    public static int getAudioOldSampleRate() {
        return audioOldSampleRate;
    }

    public static int getAudioOldEncoder() {
        return audioOldEncoder;
    }

    public static int getAudioBitRate() {
        // The bit rate, sample rate and encoder getters share the same GINGERBREAD_MR1 test, so they
        // always return a matching set; change all three together.
        return (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) ? audioOldBitRate : audioBitRate;
    }

    public static int getAudioSampleRate() {
        return (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) ? audioOldSampleRate : audioSampleRate;
    }

    public static int getAudioEncoder() {
        return (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) ? audioOldEncoder : audioEncoder;
    }

    public static int getMaxDuration() {
        return maxDuration;
    }

    public static int getDefaultQuickshareMaxDuration() {
        return quickshareMaxDuration;
    }

    public static int getMaxFileSize() {
        return maxFileSize;
    }

    public static int getVideoSource() {
        return videoSource;
    }

    public static int getAudioSource() {
        return audioSource;
    }

    public static boolean isUseCameraPreviewForRecording() {
        return useCameraPreviewForRecording;
    }

    public static boolean isSetVideoResolutionToCameraPreview() {
        return setVideoResolutionToCameraPreview;
    }

    /**
     * PhoneUtils.checkPhone calls this with false for one matched model, and the change lasts for
     * the whole process.
     */
    public static void setVideoResolutionToCameraPreview(boolean b) {
        setVideoResolutionToCameraPreview = b;
    }

    public static void setUseCameraPreviewForRecording(
            boolean useCameraPreviewForRecording) {
        Settings.useCameraPreviewForRecording = useCameraPreviewForRecording;
    }

    public static boolean isDrawProgressOnButton() {
        return drawProgressOnButton;
    }
}
