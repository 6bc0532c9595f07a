package com.calmetra.wmc.components;

/**
 * Receives empty-space clicks and visibility changes of the plugins rollout.
 */
public interface IPluginRolloutCallback
{

	/**
	 * Method called when the user presses any empty space in the UI
	 */
	void emptySpaceClicked();

	/**
	 * Method called when it is requested to change the PluginRollout type.
	 *
	 * @param show True is it is requested to show the plugins rollout or false otherwise.
	 */
	void onRolloutTypeChanged(boolean show);

	void onRolloutHidden();
}
