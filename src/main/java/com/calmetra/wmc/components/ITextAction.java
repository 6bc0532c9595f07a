package com.calmetra.wmc.components;

import android.graphics.drawable.Drawable;

/**
 * Action which contains text
 *
 */
public interface ITextAction extends IAction
{

	/**
	 * Method to get the text for this action
	 *
	 * @return the text of the action
	 */
	String getText();

	/**
	 * Method to get the text color for the action
	 *
	 * @return the text color of the action
	 */
	int getTextColor();

	/**
	 * Method to get the background drawable for the action
	 *
	 * @return the background drawable of the action
	 */
	Drawable getBackgroundDrawable();
}
