/*
 * Holds the anchor point, texts and display options of an indicator balloon, with the anchor
 * worked out once in the constructor from a view's global visible rectangle. The full constructor
 * stores its arguments and then calls computePosition, which fills x, y and relativeY according to
 * pos. The two shorter constructors delegate to it with no subtext, zero offset, type 0 and no
 * click listener. The getters return the stored values.
 */
package com.calmetra.wmc.oobe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.calmetra.wmc.utils.AppUtils;

public class Balloon {

	/**
	 * Passed through unchanged from the constructor; both shorter constructors pass 0.
	 */
	private int balloonType = 0;
	
	private Context context;
	
	//fields used for draw the indicator balloon position and associated text
	private int x;
	private int y;
	/**
	 * For pos 3 this keeps the view's center Y, which decides the side, while y holds the balloon
	 * anchor; for pos 0 to 2 it equals y.
	 */
	private int relativeY;
	private String text;
	private String subText;
	
	private Bitmap viewBitmap;
	private int viewX;
	private int viewY;
	private String preference;
	
	private boolean forceArrowDown;
	
	private View.OnClickListener onClickListener;
	
	public Balloon(Context context,String text,String subText, View view, int pos,int offset, String preference,int type,View.OnClickListener onClickListener)
	{
		this.context = context;
		this.text = text;
		this.subText = subText;
		this.preference = preference;
		this.onClickListener = onClickListener;
		
		this.balloonType = type;
		
		// The anchor is computed only here, so it reflects the view's on-screen rectangle at
		// construction time and does not follow later moves of the view.
		computePosition(view, pos,offset);

	}
	
	public Balloon(Context context, String text, View view, int pos)
	{
		this(context, text, null, view, pos, 0, null,0,null);
	}
	
	public Balloon(Context context, String text, View view, int pos, String preference)
	{
		this(context, text, null, view, pos, 0, preference,0,null);
	}
	
	// pos: 0 above the view, 1 below it, 2 at its center,
	// 3 above or below depending on which half of the screen the view is in
	private void computePosition(View view, int pos, int offset)
	{

		// getGlobalVisibleRect fills r with the visible part of the view in screen coordinates.
		Rect r = new Rect();
		view.getGlobalVisibleRect(r);
		
		// Any pos outside 0 to 3 leaves x, y and relativeY at their default of 0.
		if (pos == 0)
		{
			x = r.centerX();
			// Offset lifts the anchor further above the view; pos 1 and pos 2 ignore offset.
			y = r.top - offset;
			relativeY = y;
		}
		else if (pos == 1)
		{
			x = r.centerX();
			y = r.bottom;
			relativeY = y;
		}
		else if (pos == 2){
			x = r.centerX();
			relativeY = y = r.centerY();
		}
		else if (pos == 3)
		{
			x = r.centerX();
			
			int screenHeight = AppUtils.getDisplayDimensionsFromService(context)[1];
			
			relativeY = r.centerY();
			
			// For example, with a screen height of 1920 a view centred at 1200 lies below 960, so
			// y becomes top minus offset; a view centred at 400 gives bottom plus offset.
			if (relativeY > screenHeight / 2)
				y = r.top - offset;
			else
				y = r.bottom + offset;
		}
	}

	public int getX()
	{
		return x;
	}
	
	public int getY()
	{
		return y;
	}
	
	public int getYRelativePosition(){
		return relativeY;
	}
	
	public String getText()
	{
		return text;
	}
	
	
	public String getSubText(){
		// A null subtext becomes an empty string, so equals can compare subtexts without a null
		// check.
		if(subText == null)
			return "";
		else
			return subText;
	}
	
	public Bitmap getViewBitmap()
	{
		return viewBitmap;
	}
	
	public int getViewX()
	{
		return viewX;
	}
	
	public int getViewY()
	{
		return viewY;
	}
	
	public String getPreference()
	{
		return preference;
	}

	public void setPreference(String pref){
		this.preference = pref;
	}
	
	public int getBalloonType()
	{
		return balloonType;
	}
	
	public View.OnClickListener getOnClickListener()
	{
		return onClickListener;
	}
	
	public void setForceArrowDown(boolean forced){
		this.forceArrowDown = forced;
	}
	
	public boolean isForceArrowDown(){
		return forceArrowDown;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equal when anchor, view position, text and subtext all match; bitmap widths are compared
		// only when both balloons have a bitmap, so a balloon with a null bitmap still matches one
		// that has a bitmap.
		boolean ret = false;
		if(o != null)
		{
			Balloon b = (Balloon) o;
			if(b.getX() == this.getX()
				&& b.getY() == this.getY()
				&& b.getViewX() == this.getViewX()
				&& b.getViewY() == this.getViewY()
				&& (b.getViewBitmap() == null || this.getViewBitmap() == null || b.getViewBitmap().getWidth() == this.getViewBitmap().getWidth())
				&& b.getText().equals(this.getText())
				&& b.getSubText().equals(this.getSubText()))
				ret = true;
		}
		
		return ret;
	}
	

}
