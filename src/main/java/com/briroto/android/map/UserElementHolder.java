/*
 * Public, behavior-free holder of per-user map state: annotation, ticket style and staleness
 * timer, plus normal and expired icon drawables with flags marking custom ones and the bubble
 * appearance.
 */
package com.briroto.android.map;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;

public class UserElementHolder implements GCommon {

	/* General */
	public GPrimitive _ticketStyle;
	public GMapAnnotation _userAnnotation;

	public GDrawable _ticketDestinationNormalDrawable;
	
	public Runnable _stalenessTimer;
	
	/* Icon */
	public boolean _isUserIconVisible;
	public GDrawable _currentDrawable;
	public String _iconColor;
	public String _iconColorExpired;
	public GDrawable _arrowDrawable;
	public GDrawable _arrowDrawableExpired;
	public GDrawable _dotDrawable;
	public GDrawable _dotDrawableExpired;
	public GDrawable _inflightDrawable;
	public GDrawable _inflightDrawableExpired;
	/**
	 * Each _hasCustom flag pairs with the drawable of the same name and suffix, covering both the
	 * normal and expired variants.
	 */
	public boolean _hasCustomArrowDrawable;
	public boolean _hasCustomArrowDrawableExpired;
	public boolean _hasCustomDotDrawable;
	public boolean _hasCustomDotDrawableExpired;
	public boolean _hasCustomInflightDrawable;
	public boolean _hasCustomInflightDrawableExpired;
	
	/* Bubble */
	public boolean _isUserBubbleVisible;
	public String _bubbleTextColor;
	public GDrawable _bubbleDrawable;
}
