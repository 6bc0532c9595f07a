package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.HashMap;

/** The methods of the media module. */
public class MediaAPI 
{
	/**
	 * Gets the result of a single convertAudioFile call together with both paths, so one callback
	 * can tell several conversions apart.
	 */
	static public interface AudioConvertCallback
	{
		void onAudioConvertCallback(boolean success, FileStorePath inputFile, FileStorePath outputFile);
	}
	
	/**
	 * Convert a raw audio file to a compressed audio file according to the selected format.
	 * @param callback The helper class that will be called at the end of the operation.
	 * @param inputFile Path of the raw file to convert.
	 * @param outputFile Path of the audio file to save the converted file.
	 * @param format The required audio format i.e. codec of the encoding operation.
	 */
	public native static void convertAudioFile(MediaAPI.AudioConvertCallback callback, FileStorePath inputFile, FileStorePath outputFile, MediaDefinitions.AudioFormat format);
	
	/**
	 * Passed per call to startAudioRecording. The limits there are int, so at most 2147483647 ms,
	 * about 24.8 days, and 2147483647 bytes.
	 */
	static public interface AudioRecordingCallback
	{
		void onAudioRecordingCallback(MediaDefinitions.RecordingStatus status);
	}
 
	/**
	 * Start recording audio to a compressed audio file.
	 * @param callback The helper class that will be called on an audio recording event.
	 * @param filePath The path of the file to contain the audio sample.
	 * @param format The desired audio format i.e. codec of the encoding operation.
	 * @param maxDurationInMs The maximum duration of the recording in milliseconds.
	 * @param maxFileSizeInBytes The maximum size of the recording file in bytes.
	 */
	public native static void startAudioRecording(MediaAPI.AudioRecordingCallback callback, FileStorePath filePath, MediaDefinitions.AudioFormat format, int maxDurationInMs, int maxFileSizeInBytes);
	
	/**
	 * Unlike AudioRecordingCallback, which is passed per call, this one is registered once through
	 * subscribeEventAudioRecordingState.
	 */
	static public interface EventAudioRecordingCallback
	{
		void onEventAudioRecording(MediaDefinitions.RecordingStatus status);
	}
	
	/**
	 * This event reports the progress of an audio recording operation.
	 * @callback
	 */
	static public void subscribeEventAudioRecordingState(EventAudioRecordingCallback cb)
	{
		// The native subscription happens under the map's lock, so the stored handle always
		// matches the registration that unsubscribe later releases.
		synchronized (eventAudioRecordingStateSubscriptions)
		{
			// Subscribing the same callback object again does nothing; the first handle is kept.
			if (!eventAudioRecordingStateSubscriptions.containsKey(cb))
				eventAudioRecordingStateSubscriptions.put(cb, jniSubscribeEventAudioRecordingState(cb));
		}
	}

	private native static long jniSubscribeEventAudioRecordingState(EventAudioRecordingCallback cb);
	
	/**
	 * Stop a currently active audio recording session.
	 */
	public native static void stopAudioRecording();
	
	/**
	 * Given to prepareAudioPlaying, which must run before startAudioPlaying. Playing positions are
	 * in seconds as doubles, unlike recording limits in milliseconds.
	 */
	static public interface AudioPlayingCallback
	{
		void onAudioPlayingCallback(MediaDefinitions.PlayingStatus status);
	}

	/**
	 * Prepare the audio file for playing without starting.
	 * @param callback The helper class that will be called on an audio playing event.
	 * @param filePath The path of the file to play.
	 * @param format The source audio format of the file.
	 */
	public native static void prepareAudioPlaying(MediaAPI.AudioPlayingCallback callback, FileStorePath filePath, MediaDefinitions.AudioFormat format);
	
	/**
	 * Start playing audio file at a specified position.
	 * prepareAudioPlaying has to be called prior to this method.
	 * @param position The point in seconds where playing will start.
	 */
	public native static void startAudioPlaying(double position);
	
	/**
	 * Stop a currently active audio playing session.
	 */
	public native static void stopAudioPlaying();
	
	/**
	* Pause a currently active audio playing session.
	*/
	public native static void pauseAudioPlaying();
	
	/**
	* Resume a paused audio playing session.
	*/
	public native static void resumeAudioPlaying();
	
	/**
	* Get the current playing position.
	* @return The position in the file in seconds.
	*/
	public native static double getAudioPlayingPos();
	
	/**
	* Set the current audio playing position.
	* @param position The new position in the file in seconds.
	*/
	public native static void setAudioPlayingPos(double position);
	
	/**
	 * Get the length of the audio file.
	 * @return The length of the file in seconds.
	 */
	public native static double getAudioLength();
	
	static public interface EventAudioPlayingCallback
	{
		void onEventAudioPlaying(MediaDefinitions.PlayingStatus status);
	}
	
	/**
	 * This event reports the status of an audio playing operation.
	 * @callback
	 */
	static public void subscribeEventAudioPlayingState(EventAudioPlayingCallback cb)
	{
		synchronized (eventAudioPlayingStateSubscriptions)
		{
			if (!eventAudioPlayingStateSubscriptions.containsKey(cb))
				eventAudioPlayingStateSubscriptions.put(cb, jniSubscribeEventAudioPlayingState(cb));
		}
	}

	private native static long jniSubscribeEventAudioPlayingState(EventAudioPlayingCallback cb);
	
	/**
	 * This event reports the progress of an audio recording operation.
	 * @callback
	 */
	static public void unsubscribeEventAudioRecordingState(EventAudioRecordingCallback cb)
	{
		synchronized (eventAudioRecordingStateSubscriptions)
		{
			// remove gives null for a callback that is not subscribed, and then no native call is
			// made.
			Long ref = eventAudioRecordingStateSubscriptions.remove(cb);
			if (ref != null)
				jniUnsubscribeEventAudioRecordingState(ref);
		}
	}

	private native static void jniUnsubscribeEventAudioRecordingState(long ref);
	
	/**
	 * This event reports the status of an audio playing operation.
	 * @callback
	 */
	static public void unsubscribeEventAudioPlayingState(EventAudioPlayingCallback cb)
	{
		synchronized (eventAudioPlayingStateSubscriptions)
		{
			Long ref = eventAudioPlayingStateSubscriptions.remove(cb);
			if (ref != null)
				jniUnsubscribeEventAudioPlayingState(ref);
		}
	}

	private native static void jniUnsubscribeEventAudioPlayingState(long ref);
	
	/**
	 * Each map maps a callback to its native handle and is also the lock for its own subscribe and
	 * unsubscribe.
	 */
	private static HashMap<EventAudioRecordingCallback, Long> eventAudioRecordingStateSubscriptions = new HashMap<EventAudioRecordingCallback, Long>();
	
	private static HashMap<EventAudioPlayingCallback, Long> eventAudioPlayingStateSubscriptions = new HashMap<EventAudioPlayingCallback, Long>();
	
}
