package com.dortatra.wcl.api;

import com.dortatra.wcl.MediaDefinitions;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.HashMap;

/**
 * Manages all media functionality like recording or playing voice recordings.
 */
public class MediaAPI {

  /*****************************************************
   * Interfaces
   *******************************************/

  /**
   * Interface for callback when a recording audio file has been stopped.
   */
  public interface AudioRecordingCallback {

    /**
     * Callback when an audio file has been recorded.
     *
     * @param status Status of the recording action.
     */
    void onAudioRecordingCallback(MediaDefinitions.RecordingStatus status);
  }

  /**
   * Interface for callback when audio playing has cancelled by an external reason.
   */
  public interface AudioPlayingCallback {

    /**
     * Callback when audio playing has stopped by an external reason.
     *
     * @param status Status of the playing action.
     */
    void onAudioPlayingCallback(MediaDefinitions.PlayingStatus status);
  }

  /**
   * Interface for callback when an audio file has been converted.
   */
  public interface AudioConvertCallback {

    /**
     * Callback when an audio file has been converted.
     *
     * @param status True on success, otherwise False.
     * @param convAudioFile The converted audio file.
     * @param origAudioFile The original audio file before conversion.
     */
    void onAudioConvertCallback(boolean status, FileStorePath convAudioFile, FileStorePath origAudioFile);
  }

  /**
   * Interface for listening to the state of audio recording.
   *
   * @see #subscribeEventAudioRecordingState(EventAudioRecordingCallback)
   */
  public interface EventAudioRecordingCallback {

    /**
     * Callback to get informed about audio recording state changes.
     *
     * @param status New recording status.
     *
     * @see #subscribeEventAudioRecordingState(EventAudioRecordingCallback)
     */
    void onEventAudioRecording(MediaDefinitions.RecordingStatus status);
  }

  /**
   * Interface for listening to the state of audio playing.
   *
   * @see #subscribeEventAudioPlayingState(EventAudioPlayingCallback)
   */
  public interface EventAudioPlayingCallback {

    /**
     * Callback to get informed about audio playing state changes.
     *
     * @param status New playing status.
     *
     * @see #subscribeEventAudioPlayingState(EventAudioPlayingCallback)
     */
    void onEventAudioPlaying(MediaDefinitions.PlayingStatus status);
  }

  /*****************************************************
   * Native methods
   *******************************************/

  /**
   * Starts recording voice.
   * To stop recording explicitly use {@link #stopAudioRecording()}.
   *
   * @param cb if not null, the callback will be invoked when the audio file has been recorded.
   *
   * @param audioFile The full path and file name of the audio file to be recorded.
   *
   * @param format Audio format.
   *
   * @param bitrate Bit rate.
   *
   * @param packetloss Packet loss.
   */
  public native void startAudioRecording(AudioRecordingCallback cb, FileStorePath audioFile, MediaDefinitions.AudioFormat format, int bitrate, int packetloss);

  /**
   * Stops the recording of voice started with
   * {@link #startAudioRecording(AudioRecordingCallback, FileStorePath, MediaDefinitions.AudioFormat, int, int)}.
   */
  public native void stopAudioRecording();

  /**
   * Gets the length of the current audio.
   *
   * @return Length of audio in ms.
   */
  public native double getAudioLength();

  /**
   * Gets the current time position in audio.
   *
   * @return Time position in ms
   */
  public native double getAudioPlayingPos();

  /**
   * Sets the current time position in audio.
   *
   * @param position Position to set in ms
   */
  public native void setAudioPlayingPos(double position);

  /**
   * Prepares an audio file for playing.
   *
   * @param cb If not null, the callback will be invoked when the audio file
   * has finished to play.
   *
   * @param audioFile File to play.
   *
   * @param format Audio format e.g. "aud" or "wav".
   */
  public native void prepareAudioPlaying(AudioPlayingCallback cb, FileStorePath audioFile, MediaDefinitions.AudioFormat format);

  /**
   * Starts playing audio.
   *
   * @param offset Position to start playing from.
   */
  public native void startAudioPlaying(double offset);

  /**
   * Pauses playing audio.
   */
  public native void pauseAudioPlaying();

  /**
   * Resumes playing audio.
   */
  public native void resumeAudioPlaying();

  /**
   * Stops playing audio.
   */
  public native void stopAudioPlaying();

  /**
   * Converts an audio file to another audio file.
   *
   * @param cb If not null, the callback will be invoked when the audio file has been converted.
   *
   * @param origAudioFile Original audio file.
   *
   * @param convAudioFile Converted audio file.
   *
   * @param format format to apply for the conversion: "aud" or "wav".
   */
  public native void convertAudioFile(AudioConvertCallback cb, FileStorePath origAudioFile, FileStorePath convAudioFile, MediaDefinitions.AudioFormat format);

  /****************************************************/
  // EVENT SUBSCRIPTION
  /****************************************************/

  /**
   * Listen to the state of audio recording.
   *
   * &nbsp;<b>Callback Function:</b>
   * {@link EventAudioRecordingCallback#onEventAudioRecording(MediaDefinitions.RecordingStatus) onEventAudioRecording}
   *
   * @param cb Callback for the event {@link EventAudioRecordingCallback}.
   *
   * @see #unsubscribeEventAudioRecordingState(EventAudioRecordingCallback)
   */
  public void subscribeEventAudioRecordingState(EventAudioRecordingCallback cb) {
    // The check and the put happen under the map's lock. Concurrent subscribes of the same
    // callback therefore register it natively once, and no native handle is lost by being
    // overwritten.
    synchronized (this.eventAudioRecordingStateSubscriptions) {
      // A callback that is already subscribed is ignored, so one unsubscribe call is enough to
      // stop it. Keys are matched by the callback's equals and hashCode.
      if (!this.eventAudioRecordingStateSubscriptions.containsKey(cb)) {
        this.eventAudioRecordingStateSubscriptions.put(cb, this.jniSubscribeEventAudioRecordingState(cb));
      }
    }
  }

  /**
   * Listen to the state of audio playing.
   *
   * &nbsp;<b>Callback Function:</b>
   * {@link EventAudioPlayingCallback#onEventAudioPlaying(MediaDefinitions.PlayingStatus) onEventAudioPlaying}
   *
   * @param cb Callback for the event {@link EventAudioPlayingCallback}.
   *
   * @see #unsubscribeEventAudioPlayingState(EventAudioPlayingCallback)
   */
  public void subscribeEventAudioPlayingState(EventAudioPlayingCallback cb) {
    // This is guarded by its own map, independent of the recording-state subscriptions.
    synchronized (this.eventAudioPlayingStateSubscriptions) {
      if (!this.eventAudioPlayingStateSubscriptions.containsKey(cb)) {
        this.eventAudioPlayingStateSubscriptions.put(cb, this.jniSubscribeEventAudioPlayingState(cb));
      }
    }
  }

  /**
   * Unsubscribe a callback for the audio recording state event which was subscribed earlier via
   * {@link #subscribeEventAudioRecordingState(EventAudioRecordingCallback)}.
   *
   * @param cb Callback for the event {@link EventAudioRecordingCallback}.
   *
   * @see #subscribeEventAudioRecordingState(EventAudioRecordingCallback)
   */
  public void unsubscribeEventAudioRecordingState(EventAudioRecordingCallback cb) {
    // This takes the same lock as subscribe, so a removal cannot interleave with the put for the
    // same callback.
    synchronized (this.eventAudioRecordingStateSubscriptions) {
      // The result is null when the callback was never subscribed or was already removed.
      Long ref = eventAudioRecordingStateSubscriptions.remove(cb);
      // The check makes an unknown callback a no-op and avoids unboxing a null Long for the native
      // call.
      if (ref != null) {
        this.jniUnsubscribeEventAudioRecordingState(ref);
      }
    }
  }

  /**
   * Unsubscribe a callback for the audio playing state event which was subscribed earlier via
   * {@link #subscribeEventAudioPlayingState(EventAudioPlayingCallback)}.
   *
   * @param cb Callback for the event {@link EventAudioPlayingCallback}.
   *
   * @see #subscribeEventAudioPlayingState(EventAudioPlayingCallback)
   */
  public void unsubscribeEventAudioPlayingState(EventAudioPlayingCallback cb) {
    synchronized (this.eventAudioPlayingStateSubscriptions) {
      Long ref = this.eventAudioPlayingStateSubscriptions.remove(cb);
      if (ref != null) {
        this.jniUnsubscribeEventAudioPlayingState(ref);
      }
    }
  }

  /*****************************************************
   * Native methods
   *******************************************/

  private native long jniSubscribeEventAudioRecordingState(EventAudioRecordingCallback cb);
  /**
   * Each handle returned by a jniSubscribe method is released only through the matching
   * jniUnsubscribe method.
   */
  private native void jniUnsubscribeEventAudioRecordingState(long ref);
  private native long jniSubscribeEventAudioPlayingState(EventAudioPlayingCallback cb);
  private native void jniUnsubscribeEventAudioPlayingState(long ref);

  /**
   * Each map pairs a callback with its native handle. The maps double as locks for subscribe and
   * unsubscribe, so they must stay the same objects for the life of the instance.
   */
  private HashMap<EventAudioRecordingCallback, Long> eventAudioRecordingStateSubscriptions = new HashMap<EventAudioRecordingCallback, Long>();
  private HashMap<EventAudioPlayingCallback, Long> eventAudioPlayingStateSubscriptions = new HashMap<EventAudioPlayingCallback, Long>();

  private COMLib m_comlib;

  /**
   * The constructor is package-private, so instances are created only from within com.dortatra.wcl.api.
   */
  MediaAPI(COMLib comlib) {
    m_comlib = comlib;
  }
}
