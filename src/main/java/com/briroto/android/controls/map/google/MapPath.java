/*
 * Wraps a Google Maps polyline for one path, fills its points from either a path segment or a
 * track, and styles it through keyed setProperty calls. The host builds it with a path type, then
 * gives it a context and a polyline before setting data. setSegment, setTrack and the width and
 * visibility keys all call into the polyline. The colour is the parsed colour string with an alpha
 * chosen from the segment type. The width is scaled from density-independent units to pixels.
 */
package com.briroto.android.controls.map.google;

import android.content.Context;
import android.graphics.Color;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GVector;
import com.briroto.android.map.GMapPath;
import com.briroto.android.map.GPathSegment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Enumeration;

/** @hide **/ @SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public class MapPath implements GMapPath
{
    public MapPath(int nPathType)
    {
        m_nPathType = nPathType;
    }

    public Polyline getPolyline()
    {
        return polyline;
    }

    public void setPolyline(Polyline polyline)
    {
        this.polyline = polyline;
    }

    public int getPathColor()
    {
        return pathColor;
    }

    @Override
    public int getPathType()
    {
        return m_nPathType;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void setSegment(GPathSegment segment)
    {
        this.segment = segment;

        // Converts each segment location to a LatLng in index order. A null segment or location
        // list leaves the list empty, which clears the line's points.
        ArrayList<LatLng> points = new ArrayList<>();
        if (null != segment) {
            if (null !=polyline) {
                GVector<GLocation> locations = segment.getLocations();
                if (null != locations) {
                    for (int i = 0; i < locations.length(); ++i) {
                        GLocation pos = locations.at(i);
                        points.add(new LatLng(pos.getLatitude(), pos.getLongitude()));
                    }
                }
            }
        }
        polyline.setPoints(points);

        // The colour is reapplied here because its alpha depends on the new segment's type.
        int alpha = getSegmentAlpha(this.segment);
        polyline.setColor(Color.argb(alpha, Color.red(pathColor), Color.green(pathColor), Color.blue(pathColor)));
    }

    @Override
    public void setTrack(GTrack track)
    {
        this.track = track;

        ArrayList<LatLng> points = new ArrayList<>();
        if (null != track) {
            GList<GLocation> locations = track.getLocations();
            if (null != locations) {
                // Track locations are read through an enumeration in list order. Unlike
                // setSegment, a track leaves the colour as it was.
                Enumeration<GLocation> enumLocations = locations.elements();
                while (enumLocations.hasMoreElements()) {
                    GLocation pos = enumLocations.nextElement();
                    points.add(new LatLng(pos.getLatitude(), pos.getLongitude()));
                }
            }
        }
        polyline.setPoints(points);
    }

    public GPathSegment getSegment() {
        return segment;
    }

    // Segment type 1 gives 76 and type 3 gives 178. Any other type, or a null segment, stays fully
    // opaque at 255.
    private int getSegmentAlpha(GPathSegment segment)
    {
        int alpha = 255;

        if (null != segment) {
            if (1 == segment.getSegmentType()) {
                alpha = 76;  // about 30% opaque
            }
            else if (3 == segment.getSegmentType()) {
                alpha = 178; // about 70% opaque
            }
        }

        return alpha;
    }

    @Override
    public void setProperty(int hashedName, long property)
    {

    }

    @Override
    public void setProperty(int hashedName, float property)
    {
        if (15 == hashedName) {
            // Width arrives in density-independent units and is stored in pixels, and only for
            // path type 1. At density 2.0, a width of 4 becomes 8 pixels.
            if (1 == getPathType()) {
                pathWidth = property;
                float scale = context.getResources().getDisplayMetrics().density;
                pathWidth = pathWidth * scale;
                polyline.setWidth(pathWidth);
            }
        }
    }

    @Override
    public void setProperty(int hashedName, double property)
    {

    }

    @Override
    public void setProperty(int hashedName, boolean property)
    {
        if (3 == hashedName) {
            polyline.setVisible(property);
        }
    }

    @Override
    public void setProperty(int hashedName, String property)
    {
        if (8 == hashedName) {
            if (null != property) {
                // Only the RGB part of the parsed colour is used. For #80FF0000 on a type 1
                // segment, the line gets argb(76, 255, 0, 0). Until a polyline exists the colour
                // is only stored, and setSegment applies it later.
                pathColor = Color.parseColor(property);
                if (null != polyline) {
                    int alpha = getSegmentAlpha(this.segment);
                    polyline.setColor(Color.argb(alpha, Color.red(pathColor), Color.green(pathColor), Color.blue(pathColor)));
                }
            }
        }
    }

    @Override
    public void setProperty(int hashedName, GCommon property)
    {

    }

    private Context        context;

    private Polyline       polyline;
    private float          pathWidth = 5;
    private int            pathColor;
    private int            m_nPathType;

    private GPathSegment   segment;
    private GTrack         track;
}
