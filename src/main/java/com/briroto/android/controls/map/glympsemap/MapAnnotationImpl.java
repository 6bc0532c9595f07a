package com.briroto.android.controls.map.glympsemap;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;
import com.briroto.android.map.GMapAnnotation;

/**
 * Map annotation template class.
 */
class MapAnnotationImpl
    implements GMapAnnotation
{
    /**
     * Holds only the type and position. Validity and all properties are discarded, and isValid
     * always returns false.
     */
    protected int annotationType;
    protected GLatLng position;

    public MapAnnotationImpl(int annotationType)
    {
        this.annotationType = annotationType;
    }

    @Override
    public int getAnnotationType()
    {
        return annotationType;
    }

    @Override
    public void setPosition(GLatLng position)
    {
        // The position is kept by reference; null is accepted and returned as is.
        this.position = position;
    }

    @Override
    public GLatLng getPosition()
    {
        return position;
    }

    @Override
    public void setValid(boolean valid)
    {
        //  Not used.
    }

    @Override
    public boolean isValid()
    {
        //  Not used.
        return false;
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
