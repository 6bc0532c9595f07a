package com.calmetra.wmc.components;

import android.view.View;

/**
 * Receives presses and long presses on the quick share audio, photo and video buttons. The photo
 * and video long-press callbacks take no View, unlike audio. Also reports recorder stops and mode
 * changes.
 */
public interface IQuickShareCallback
{

	/**
	 * Outcome passed to quickShareAudioRecorderStopped. RESULT_CANCELED means the recording was
	 * cancelled.
	 */
	public static enum RECORDER_RESULT
	{
		RESULT_OK, RESULT_CANCELED
	}

	/**
	 * Method called when the ephemeral audio button in Quick Share mode is pressed.
	 * 
	 * @param v View that was clicked.
	 */
	void quickShareAudioPressed(final View v);

	/**
	 * Method called when a long press on the ephemeral audio button Quick Share mode happens.
	 * 
	 * @param v View that was clicked.
	 */
	public void quickShareAudioLongPressed(final View v);

	/**
	 * This method is called after the Audio Recorder is stopped. The parameter <b>result</b> determines if the
	 * recording is canceled or not.
	 * 
	 * @param result Whether the recording was canceled or not.
	 */
	void quickShareAudioRecorderStopped(final RECORDER_RESULT result);

	/**
	 * Method called when the ephemeral photo camera/gallery button is pressed on quick share mode.
	 * 
	 * @param v View that was clicked.
	 */
	void quickSharePhotoPressed(final View v);

	/**
	 * Method called when the ephemeral photo camera/gallery button long press happens on quick share mode.
	 */
	void quickSharePhotoLongPressed();

	/**
	 * Method called when the ephemeral video button on quick share mode is pressed.
	 * 
	 * @param v View that was clicked.
	 */
	void quickShareVideoPressed(final View v);

	/**
	 * Method called when the ephemeral video button long press happens on quick share mode.
	 */
	void quickShareVideoLongPressed();

	/**
	 * Method called when the Quick share mode is changed.
	 * 
	 * @param quickShare Whether we are now in quick share mode or not.
	 */
	void onQuickShareModeChanged(boolean quickShare);

}
