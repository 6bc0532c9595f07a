package com.briroto.android.map;

import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.GVector;

import java.util.Enumeration;

/**
 * Tracks locations and culls old locations dynamically.
 */
public class PathSegmentListBuilder implements GPathSegmentListBuilder {
	private GLinkedList<GPathSegment> _segments;
	private GLocation _lastLocation;

	/**
	 * Constructor
	 */
	public PathSegmentListBuilder() {
		_segments = new GLinkedList<GPathSegment>();
	}

	/** 
	 * Get the path segments
	 */
	@Override
	public GList<GPathSegment> getSegments() {
		return _segments;
	}
	
	/**
	 * Accuracy above 100 gives type 3; anything else, NaN included, gives type 2. For example 150
	 * gives 3 and 100 gives 2.
	 */
	private int segmentTypeForAccuracy(float accuracy) {
		if (!Float.isNaN(accuracy) && (accuracy > 100.0f)) {
			return 3;
		} else {
			return 2;
		}
	}

	/**
	 * Add more locations
	 * 
	 * @return     GList of new segments added by this process
	 */
	@Override
	public GList<GPathSegment> appendLocations(GList<GLocation> locations) {
		GLinkedList<GPathSegment> newSegments = new GLinkedList<GPathSegment>();
		// Null or empty input returns an empty list and leaves the state unchanged.
		if ((null != locations) && (locations.length() != 0)) {
			// Always prepend the last location used before any newly added locations
			GLocation previous = null;

			// Special case: a single location and no previous location
			if ((locations.length() == 1) && (null == _lastLocation)) {
				// A lone first location is only remembered; no segment is made until the next
				// call, which then starts from it.
				_lastLocation = locations.getFirst();
			} else {
				// Otherwise look for locations and prepend prior location if possible
				int segmentType = 0;
				// The last location of the previous call opens the first new segment so that
				// consecutive calls join up; its accuracy sets the starting type.
				if (null != _lastLocation) {
					previous = _lastLocation;
					segmentType = segmentTypeForAccuracy(previous.getHAccuracy());
				}

				// Continue
				long segmentStartTime = 0;
				GLocation loc = null;
				GVector<GLocation> synthLocations = null;
				Enumeration<GLocation> iter = locations.elements();
				while (iter.hasMoreElements()) {
					loc = iter.nextElement();
					
			   		// Start a new segment
					synthLocations = new GVector<GLocation>();

					// A location read while a previous one exists still has to be added below
					boolean pending = (null != previous);

					// If there is no previous location, start with this one
					if (null == previous) {
						synthLocations.addElement(loc);
						previous = loc;
						segmentType = segmentTypeForAccuracy(previous.getHAccuracy());
					} else {
						// Each segment after the first starts with the last location of the one
						// before, so segments share their endpoints.
						synthLocations.addElement(previous);
					}
					
					// Store the location time so we can look for a segment limit
					segmentStartTime = loc.getTime();

					// Loop through all locations until the end, or we fill a segment
					boolean segmentFull = false;
					while ((pending || iter.hasMoreElements()) && !segmentFull) {
						// Grab the current location, starting with one already read but not yet added
						if (pending) {
							pending = false;
						} else {
							loc = iter.nextElement();
						}
						
						// Add our location to this segment and move onto the next location
						synthLocations.addElement(loc);
						
						// Look for a time gap of 7 seconds
						long timeDiff = loc.getTime() - previous.getTime();
						// A gap over 7000 ms closes the segment as type 1, with the location after
						// the gap as its last point, e.g. times 0 and 8000.
						if (timeDiff > (7 * 1000)) {
							segmentFull = true;
							segmentType = 1;
						} else {
							// Look for a change in accuracy
							int currentType = segmentTypeForAccuracy(loc.getHAccuracy());
							int previousType = segmentTypeForAccuracy(previous.getHAccuracy());
							// An accuracy class change closes the segment with the type of the
							// earlier location.
							if (currentType != previousType) {
								// Loc accuracy changed - set the segment type according to the previous location
								segmentFull = true;
								segmentType = segmentTypeForAccuracy(previous.getHAccuracy());
							} else {
								// Look for a time-length segment limit
								timeDiff = loc.getTime() - segmentStartTime;
								// A segment is split once it spans more than 60000 ms from the
								// time taken when it opened. A segment closed because the input
								// ran out keeps the last type that was set.
								if (timeDiff > (60 * 1000)) {
									segmentFull = true;
									segmentType = segmentTypeForAccuracy(previous.getHAccuracy());
								}
							}
						}
						
						// Update the location reference
						previous = loc;
					}
					
		   			// Create the path segment with the array we just created
					PathSegment segment = new PathSegment(synthLocations, segmentType);
		   		   	
					// Append to our list of segments
			   	   	_segments.addLast(segment);
			   	   	
			   	   	// Append to the segments we just created
			   	   	newSegments.addLast(segment);
				}
				
				// Remember the last location for the next call
				_lastLocation = loc;
			}
		}		
		return newSegments;
	}

	/** 
	 * Remove all locations
	 */
	@Override
	public void removeAllLocations() {
		// Also forgets the last location, so the next append does not join onto the old path.
		_segments.clear();
		_lastLocation = null;
	}

	/** 
	 * Erase some segments
	 * 
	 * @param duration  How old a segment has to be (based off its last timestamp) to have it culled
	 * 
	 * @return 			List of the culled segments (oldest first), empty if nothing was culled
	 */
	@Override
	public GList<GPathSegment> cullSegments(long duration) {
		GLinkedList<GPathSegment> culledSegments = new GLinkedList<GPathSegment>();
		if (_segments.length() > 0) {
			// Capture the timestamp of the most recent segment so we can cull any segments older than the specified duration
			GPathSegment segment = null;
			// Age is measured against the newest segment, not the clock.
			long newestTimestamp = _segments.getLast().getTime();

			// Get rid of any segments that are too old
			segment = _segments.getFirst();
			// Culls oldest-first and stops at the first segment young enough; this assumes segment
			// times never decrease. With newest 100000 and duration 60000, a segment at 30000 is
			// culled and one at 40000 is kept, because the test is strictly greater.
			while (!_segments.isEmpty() && ((newestTimestamp - segment.getTime()) > duration)) {
				// Get rid of the oldest segment
				culledSegments.addLast(segment);
				_segments.removeFirst();
				
				// Access the next segment if it exists
				if (!_segments.isEmpty()) {
					segment = _segments.getFirst();
				}
			}
		}
		return culledSegments;
	}
}
