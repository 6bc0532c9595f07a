package com.calmetra.wmc.components;

/**
 * Interface to request tab icon indicators
 *
 */
public interface ICategoryIconPagerAdapter
{

	/**
	 * Returns a pager icon indicator for a requested position
	 *
	 * @param position the desired position
	 * @return an icon indicator
	 */
	public IconTabIndicator getIcon(int position);

	/**
	 * Number of tabs
	 *
	 * @return the number of tabs
	 */
	int getCount();
}
