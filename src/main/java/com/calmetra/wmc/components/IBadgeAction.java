package com.calmetra.wmc.components;

/**
 * An action whose icon also shows a number in a badge.
 */
public interface IBadgeAction extends IAction
{

	/**
	 * Method to get the number to be added on the badge
	 *
	 * @return the value of the badge number
	 */
	int getBadgeNumber();
}
