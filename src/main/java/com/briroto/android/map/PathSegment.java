/*
 * One run of locations tagged with a segment type; its time is the time of its last location.
 */
package com.briroto.android.map;

import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GVector;

public class PathSegment implements GPathSegment {
	private GVector<GLocation> _locations;
	private int _segmentType;

	public PathSegment(GVector<GLocation> locations, int segmentType) {
		_locations = locations;
		_segmentType = segmentType;
	}
	
	@Override
	public GVector<GLocation> getLocations() {
		return _locations;
	}

	@Override
	public long getTime() {
		// Needs a non-empty list, since the time is read at index length minus one.
		int last = _locations.length() - 1;
		return _locations.at(last).getTime();
	}

	@Override
	public int getSegmentType() {
		return _segmentType;
	}
}
