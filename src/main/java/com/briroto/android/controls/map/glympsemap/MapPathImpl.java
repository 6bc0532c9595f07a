package com.briroto.android.controls.map.glympsemap;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GCommon;
import com.briroto.android.map.GMapPath;
import com.briroto.android.map.GPathSegment;

/**
 * Map path template class.
 */
class MapPathImpl
    implements GMapPath
{
    /**
     * Keeps only the path type; the segment, track and property setters do nothing.
     */
    int pathType;

    public MapPathImpl(int pathType)
    {
        // Any type is accepted unchecked, unlike createAnnotation, which maps unknown types to 0.
        this.pathType = pathType;
    }

    @Override
    public int getPathType()
    {
        return pathType;
    }

    @Override
    public void setSegment(GPathSegment segment)
    {
        //  Do nothing by default.
    }

    @Override
    public void setTrack(GTrack track)
    {
        //  Do nothing by default.
    }

    @Override
    public void setProperty(int key, long value)
    {
        //  Do nothing by default.
    }

    @Override
    public void setProperty(int key, float value)
    {
        //  Do nothing by default.
    }

    @Override
    public void setProperty(int key, double value)
    {
        //  Do nothing by default.
    }

    @Override
    public void setProperty(int key, boolean value)
    {
        //  Do nothing by default.
    }

    @Override
    public void setProperty(int key, String value)
    {
        //  Do nothing by default.
    }

    @Override
    public void setProperty(int key, GCommon value)
    {
        //  Do nothing by default.
    }
}
