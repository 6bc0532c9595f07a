/*
 * Public, behavior-free holder of per-ticket map state: route, trail and destination visibility,
 * colors, drawables, and the map objects already created for them.
 */
package com.briroto.android.map;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;

public class TicketElementHolder implements GCommon {

	/* Route */
	public boolean _isRouteVisible;
	public String _routeColor;
	public GMapPath _routePath;
	
	/* Trail */
	public boolean _isTrailVisible;
	public String _pathColor;
	public String _pathColorExpired;
	public float _trailWidth;
	/**
	 * Turns the ticket's locations into trail segments.
	 */
	public GPathSegmentListBuilder _trailSegmentListBuilder;

	/* Destination */
	public boolean _isDestinationVisible;
	public GMapAnnotation _destinationAnnotation;
	public GDrawable _destinationMarkerImage;
	public String _destinationColor;

	public boolean _isDestinationBubbleVisible;
	public boolean _hasCustomDestinationDrawable;
}
