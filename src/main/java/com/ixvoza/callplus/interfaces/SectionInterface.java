package com.ixvoza.callplus.interfaces;

import android.widget.TextView;

/**
 * Implement this interface if your adapter want to show sections inside items.
 */
public interface SectionInterface {


	/**
	 * This method provide the section name corresponding to the provided position. If there is no
	 * section associated with that position, null is returned instead.
	 * 
	 * @param position
	 *            The position of the item in his adapter.
	 */
	public String getHeaderSectionForPosition(int position);
	
	/**
	 * Configure the section tag appearance within that header section. This method gives the position beetween the section 
	 * tag, so you can apply a change only where you really want.
	 * 
	 * @param textView
	 * 			The textView that shows the actual section when scrolling an item associated with it.
	 * @param itemPosition
	 * 			The position of the item in his adapter.
	 * @param headerPosition
	 * 			The position of the item in the section
	 */
	public void configureTopHeader(TextView textView, int itemPosition, int headerPosition);

}
