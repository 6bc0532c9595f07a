package com.briroto.android.controls.map.here;

import android.content.Context;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;
import com.briroto.android.map.GMapAnnotation;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;

/**
 * A map annotation represents a marker (point) to be displayed on the map.
 */
public class MapAnnotation implements GMapAnnotation
{
    /**
     * Constructor.
     */
    public MapAnnotation()
    {
        // No marker is created here, so marker stays null for annotations built this way. Only
        // setPosition and the float setProperty check for that.
        this.annotationType = 0;
    }

    /**
     * Constructor.
     */
    public MapAnnotation(int annotationType)
    {
        this.annotationType = annotationType;
        this.marker = new MapMarker();
        // The Z index of 2 draws the marker above paths (Z 1 in MapPath) and below the bubble
        // markers of the subclasses (Z 3).
        this.marker.setZIndex(2);
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    @Override
    public GLatLng getPosition() {
        return this.position;
    }

    @Override
    public void setValid(boolean valid)
    {
        // The marker is only touched when the flag actually changes.
        if (valid != this.valid)
        {
            this.valid = valid;
            marker.setVisible(valid);
        }
    }

    @Override
    public boolean isValid()
    {
        return valid;
    }

    public void addToMap(Map map)
    {
        map.addMapObject(marker);
    }

    public void removeFromMap(Map map)
    {
        map.removeMapObject(marker);
    }

    @Override
    public void setPosition(GLatLng position)
    {
        // The position is stored before the marker check, so getPosition returns it even when
        // there is no marker.
        this.position = position;
        if (this.marker != null)
        {
            this.marker.setCoordinate(new GeoCoordinate(position.getLatitude(), position.getLongitude()));
        }
    }

    public void setAnnotationType(int type)
    {
        this.annotationType = type;
    }

    @Override
    public int getAnnotationType()
    {
        return annotationType;
    }

    public MapMarker getMarker()
    {
        return marker;
    }

    /**
     * Checks whether the given map marker is the one owned by this annotation.
     */
    public boolean isMarkerOwner(MapMarker marker)
    {
        // equals is called on the argument, so the argument must be non-null. Comparing against an
        // annotation with no marker returns false.
        return marker.equals(this.marker);
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value  New value for specified property.
     */
    @Override
    public void setProperty(int propId, long value)
    {
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value  New value for specified property.
     */
    @Override
    public void setProperty(int propId, boolean value)
    {
        // ID 3 shows or hides the marker directly and leaves the valid flag as it is.
        if (3 == propId)
        {
            marker.setVisible(value);
        }
        else if (11 == propId)
        {
            // The flag is stored so subclasses can read it when they rebuild their own bubble.
            infoBubbleVisible = value;
            if (infoBubbleVisible)
            {
                marker.showInfoBubble();
            }
            else
            {
                marker.hideInfoBubble();
            }
        }
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value  New value for specified property.
     */
    @Override
    public void setProperty(int propId, float value)
    {
        if (9 == propId)
        {
            if (marker != null)
            {
                // ID 9 sets the marker transparency. It is ignored when there is no marker.
                marker.setTransparency(value);
            }
        }
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value  New value for specified property.
     */
    @Override
    public void setProperty(int propId, double value)
    {
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value  New value for specified property.
     */
    @Override
    public void setProperty(int propId, String value)
    {
    }

    /**
     * Set/change a property value by ID.
     *
     * @param propId ID of property to set value for.
     * @param value  New value for specified property.
     */
    @Override
    public void setProperty(int propId, GCommon value)
    {
    }

    /**
     * Flag specifying whether or not this marker is valid.
     */
    protected boolean valid = true;

    /**
     * The Android context.
     */
    protected Context context;

    /**
     * The position of this annotation.
     */
    protected GLatLng position; 

    /**
     * The actual map marker.
     */
    protected MapMarker marker;

    /**
     * The type of annotation we currently represent.
     */
    protected int annotationType;

    /**
     * The visibility flag of the info bubble attached to the annotation.
     */
    protected boolean infoBubbleVisible = false;
}
