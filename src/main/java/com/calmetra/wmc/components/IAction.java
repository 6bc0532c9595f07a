package com.calmetra.wmc.components;

import android.view.View;

/**
 * Action interface definition
 *
 */
public interface IAction
{

	/**
	 * Method executed when the action is clicked
	 *
	 * @param view
	 */
	public void performAction(View view);

	/**
	 * Method that returns the drawable for the action
	 *
	 * @return the drawable of the action
	 */
	public int getDrawable();
}
