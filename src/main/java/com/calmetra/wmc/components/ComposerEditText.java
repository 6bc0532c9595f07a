/*
 * Text field that keeps the cursor out of a leading token set with setInitialSpanToken. Any
 * selection that starts or ends inside the token is collapsed to the position just after it. It
 * also stores a parent layout view for callers.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ComposerEditText extends FontEditText {	
	
	private View parentView = null;
	/**
	 * The empty default turns the guard off, since lastIndexSpan is then -1.
	 */
	private String mInitialSpanToken = "";
	
	public ComposerEditText(Context context) {
		this(context, null, 0);
	}
	
	public ComposerEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ComposerEditText(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		// Focus setup is skipped in the layout editor preview.
		if(!isInEditMode()) {
			setFocusable(true);
			setFocusableInTouchMode(true);
			setClickable(true);
		}
	}
	
	@Override
	protected void onSelectionChanged (int selStart, int selEnd) {
		
		int rSelStart = selStart;
		int rSelEnd = selEnd;
		String text = getText().toString();
		if(text != null && text.length() > 0){
			// For token "@Bob " (length 5), lastIndexSpan is 4, so a selection of 2..7 becomes
			// 5..5, clamped to the text length. setSelection fires this method again with 5..5,
			// which passes through unchanged.
			int lastIndexSpan = mInitialSpanToken.length() - 1;
			if(lastIndexSpan >= 0 && 
					(selStart <= lastIndexSpan || selEnd <= lastIndexSpan) ){
				rSelStart = lastIndexSpan + 1;
				rSelEnd = lastIndexSpan + 1;
				
				if(rSelStart > text.length())
					rSelStart = text.length();
				
				if(rSelEnd > text.length())
					rSelEnd = text.length();
				
				setSelection(rSelStart, rSelStart);
			}	
		}
		
		super.onSelectionChanged(rSelStart, rSelEnd);
	}
	
	/**
	 * Set the initial text token to be excluded from text selection
	 * @param initialSpanToken
	 */
	public void setInitialSpanToken(String initialSpanToken) {
		this.mInitialSpanToken = initialSpanToken;
	} 
	
	/** 
	 * Set the parent layout view of this composer
	 */
	@Override
	public void setParentLayoutView(View parentView) {
		this.parentView = parentView;
	}
	
	/**
	 * Get the parent layout view of this composer
	 */
	@Override
	public View getParentLayoutView() {
		return this.parentView;
	}

}
