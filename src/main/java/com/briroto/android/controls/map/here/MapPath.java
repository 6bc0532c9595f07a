package com.briroto.android.controls.map.here;

import android.content.Context;
import android.graphics.Color;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;
import com.briroto.android.map.GMapPath;
import com.briroto.android.map.GPathSegment;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapPolyline;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Draws a path as a HERE MapPolyline, built from a path segment or a track. Each setSegment or
 * setTrack replaces the polyline object.
 */
public class MapPath implements
        GMapPath
{
    private Context context;
    private Map map;
    private MapPolyline polyline;
    private GPathSegment segment;
    private GTrack track;
    private int lineColor = 0;
    private float lineWidth = 5;
    private int pathType;
    private boolean visible = true;

    public MapPath(int pathType)
    {
        this.pathType = pathType;
    }

    public Map getMap()
    {
        return map;
    }

    public void setMap(Map map)
    {
        this.map = map;
    }

    public void setPathType(int pathType)
    {
        this.pathType = pathType;
    }

    @Override
    public int getPathType()
    {
        return pathType;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void setSegment(GPathSegment segment)
    {
        this.segment = segment;

        // The build below creates a new polyline object, so the old one must leave the map first
        // or it would remain drawn.
        if (null != this.polyline && null != this.map)
        {
            // removing previously added line
            this.map.removeMapObject(polyline);
        }

        buildPolylineFromSegment();

        // The alpha is applied after the build, because the build sets lineColor with that
        // colour's own alpha.
        int alpha = segmentAlpha(this.segment);
        this.polyline.setLineColor(Color.argb(alpha, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor)));

        // Without a map the polyline is only built; setMap alone does not add it.
        if (null != this.map)
        {
            this.map.addMapObject(polyline);
        }
    }

    @Override
    public void setTrack(GTrack track)
    {
        this.track = track;

        if (null != this.polyline && null != this.map)
        {
            // removing previously added line
            this.map.removeMapObject(polyline);
        }

        // Track paths keep lineColor's own alpha; segment-type alpha applies only to segments.
        buildPolylineFromTrack();

        if (null != this.map)
        {
            this.map.addMapObject(polyline);
        }
    }

    public GPathSegment getSegment()
    {
        return segment;
    }

    public MapPolyline getPolyline()
    {
        return polyline;
    }

    public void setPolyline(MapPolyline polyline)
    {
        this.polyline = polyline;
    }

    private int segmentAlpha(GPathSegment s)
    {
        // Compound assignment truncates: type 1 gives 255 * 0.3 = 76.5, stored as 76, and type 3
        // gives 178. Other types and null keep 255.
        int a = 255;
        if (null != s)
        {
            if (1 == s.getSegmentType())
            {
                a *= 0.3;
            }
            else if (3 == s.getSegmentType())
            {
                a *= 0.7;
            }
        }
        return a;
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value New value for specified property.
     */
    @Override
    public void setProperty(int propId, long value)
    {
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value New value for specified property.
     */
    @Override
    public void setProperty(int propId, float value)
    {
        // The width only applies to path type 1. The value is in dp and is scaled to pixels, so 4
        // at density 2 gives 8. context and the polyline must already be set.
        if (15 == propId && 1 == getPathType())
        {
            lineWidth = value * context.getResources().getDisplayMetrics().density;
            this.polyline.setLineWidth((int)lineWidth);
        }
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value New value for specified property.
     */
    @Override
    public void setProperty(int propId, double value)
    {
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value New value for specified property.
     */
    @Override
    public void setProperty(int propId, boolean value)
    {
        // The visibility setting is ignored before the first polyline is built.
        if (3 == propId && polyline != null)
        {
            visible = value;
            polyline.setVisible(value);
        }
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value New value for specified property.
     */
    @Override
    public void setProperty(int propId, String value)
    {
        if (8 == propId && null != value)
        {
            // Color.parseColor throws IllegalArgumentException on an unknown format. The colour is
            // stored even without a polyline and is used on the next build.
            lineColor = Color.parseColor(value);
            if (null != this.polyline)
            {
                int alpha = segmentAlpha(this.segment);
                this.polyline.setLineColor(Color.argb(alpha, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor)));
            }
        }
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value New value for specified property.
     */
    @Override
    public void setProperty(int propId, GCommon value)
    {
    }

    public void buildPolylineFromSegment()
    {
        ArrayList<GeoCoordinate> points = new ArrayList<GeoCoordinate>();
        if (null != this.segment && null != this.segment.getLocations())
        {
            for (Iterator<GLocation> iter = this.segment.getLocations().iterator(); iter.hasNext();)
            {
                GLocation point = iter.next();
                points.add(new GeoCoordinate(point.getLatitude(), point.getLongitude()));
            }
        }

        // With no segment or no locations, the point list stays empty.
        GeoPolyline polyline = new GeoPolyline(points);
        this.polyline = new MapPolyline(polyline);
        // The default width is 5 px. Any fraction from density scaling is truncated.
        this.polyline.setLineWidth((int)this.lineWidth);
        this.polyline.setLineColor(this.lineColor);
        // Z 1 keeps paths below annotation markers (Z 2) and bubbles (Z 3).
        this.polyline.setZIndex(1);
        this.polyline.setVisible(this.visible);
    }

    public void buildPolylineFromTrack()
    {
        ArrayList<GeoCoordinate> points = new ArrayList<GeoCoordinate>();
        if (null != this.track)
        {
            GList<GLocation> list = this.track.getLocations();
            if (null != list)
            {
                // The points are added in the track's enumeration order, which is the order the
                // line is drawn in.
                Enumeration<GLocation> e = list.elements();
                while (e.hasMoreElements())
                {
                    GLocation point = e.nextElement();
                    points.add(new GeoCoordinate(point.getLatitude(), point.getLongitude()));
                }
            }
        }

        GeoPolyline polyline = new GeoPolyline(points);
        this.polyline = new MapPolyline(polyline);
        this.polyline.setLineWidth((int)this.lineWidth);
        this.polyline.setLineColor(this.lineColor);
        this.polyline.setZIndex(1);
        this.polyline.setVisible(this.visible);
    }
}
