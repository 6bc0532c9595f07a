package com.calmetra.wmc.media.manager;

/**
 * Times are in milliseconds. onAudioCompletion carries no id, so a listener must know which audio
 * it started.
 */
public interface IAudioManagerCallback
{
	/**
	 * Update transfer seek bar
	 * @param pFileTransferId The file transfer id of the audio
	 * @param pCurrentTime Current time
	 */
	void onAudioProgress(int pFileTransferId, int pCurrentTime);
	
	/**
	 * Audio is prepared
	 * @param pFileTransferId The file transfer id of the audio
	 * @param pDuration The duration of the audio to be play
	 */
	void onAudioPrepared(int pFileTransferId, int pDuration);
	
	/**
	 * Audio has ended
	 */
	void onAudioCompletion();
}
