/*
 * Axis-aligned latitude/longitude rectangle kept as bottom-left and top-right corners. It offers a
 * point test, an overlap test and a widening step that enforces a minimum span.
 */
package com.briroto.android.map;

import com.briroto.android.core.GLatLng;

public class MapRegion implements GMapRegion {
	private GLatLng _bottomLeft;
    private GLatLng _topRight;

	public MapRegion(double blLat, double blLng, double trLat, double trLng) {
		_bottomLeft = new MapLatLng(blLat, blLng);
		_topRight = new MapLatLng(trLat, trLng);
	} 

	@Override
	public GLatLng getBottomLeft() {
		return _bottomLeft;
	}

	@Override
	public GLatLng getTopRight() {
		return _topRight;
	}

	public void setCorners(GLatLng bl, GLatLng tr) {
		_bottomLeft = bl;
		_topRight = tr;
	}
	
	@Override
	public boolean containsLatLng(GLatLng loc) {
		// Bounds are inclusive, so a point exactly on an edge or corner counts as inside.
		boolean latValid = (loc.getLatitude() >= _bottomLeft.getLatitude()) && (loc.getLatitude() <= _topRight.getLatitude());
		boolean lngValid = (loc.getLongitude() >= _bottomLeft.getLongitude()) && (loc.getLongitude() <= _topRight.getLongitude());
		return (latValid && lngValid);
	}
	
	@Override
	public boolean intersectsRegion(GMapRegion region) {
		double l1 = _bottomLeft.getLongitude();
		double r1 = _topRight.getLongitude();
		double t1 = _bottomLeft.getLatitude();
		double b1 = _topRight.getLatitude();

		double l2 = region.getBottomLeft().getLongitude();
		double r2 = region.getTopRight().getLongitude();
		double t2 = region.getBottomLeft().getLatitude();
		double b2 = region.getTopRight().getLatitude();

		// Comparisons are strict, so regions that only share an edge do not intersect: longitudes
		// 0–10 and 10–20 fail on 10 > 10.
		boolean intersects = (l1 < r2) && (r1 > l2) && (t1 < b2) && (b1 > t2);
		return intersects;
	}

	@Override
	public void capToMinimumSpan(double minSpan) {
		// Any axis shorter than minSpan is widened to exactly minSpan about its center. For
		// latitudes 10 and 11 with minSpan 4, the span is 1 and the center 10.5, giving 8.5 to
		// 12.5. The variables named Lng carry latitudes, matching how the corners are rebuilt.
		double halfSpan = (0.5 * minSpan);
		double leftLng = _bottomLeft.getLatitude();
		double bottomLat = _bottomLeft.getLongitude();
		double rightLng = _topRight.getLatitude();
		double topLat = _topRight.getLongitude();
		double latSpan = (rightLng - leftLng);
		if (latSpan < 0.0) {
			latSpan *= -1.0;
		}
		if (latSpan < minSpan) {
			double latCenter = (leftLng + (latSpan * 0.5));
			leftLng = latCenter - halfSpan;
			rightLng = latCenter + halfSpan;
		}
		double lngSpan = topLat - bottomLat;
		if (lngSpan < 0.0) {
			lngSpan *= -1.0;
		}
		if (lngSpan < minSpan) {
			double lngCenter = (bottomLat + (lngSpan * 0.5));
			topLat = lngCenter + halfSpan;
			bottomLat = lngCenter - halfSpan;
		}
		_bottomLeft = new MapLatLng(leftLng, bottomLat);
		_topRight = new MapLatLng(rightLng, topLat);
	}
}
