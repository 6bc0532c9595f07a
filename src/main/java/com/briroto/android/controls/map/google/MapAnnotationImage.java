package com.briroto.android.controls.map.google;

import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.controls.map.glympsemap.R;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.ui.GDrawableExt;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

/**
 * Flat image marker centered on its position. It shows an empty placeholder icon until property 7
 * supplies one.
 */
public class MapAnnotationImage extends MapAnnotation {

    public MapAnnotationImage() {
        super(1);
    }

    @Override
    public void setMarker(Marker marker) {
        // Set flat so the marker image lies flat on the map
        marker.setFlat(true);

        // Set anchor X,Y to the center of the icon
        marker.setAnchor(0.5f, 0.5f);

        // Start with an empty placeholder icon until a real icon is set
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.empty));

        super.setMarker(marker);
    }

    @Override
    public void setProperty(int id, float value) {
        // Opacity
        if (9 == id) {
            // Requires a marker, as set by createAnnotation.
            marker.setAlpha(value);
        }

        super.setProperty(id, value);
    }

    @Override
    public void setProperty(int id, boolean value) {
        // Visible
        if (3 == id) {
            // Changes marker visibility directly, independent of the valid flag.
            marker.setVisible(value);
        }

        super.setProperty(id, value);
    }


    @Override
    public void setProperty(int id, GCommon value) {
        // Icon
        if (7 == id) {
            if (null != value) {
                GDrawable d = (GDrawable) value;
                BitmapDrawable bd = ((GDrawableExt) d).getImage();
                // The value must be a GDrawableExt.
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bd.getBitmap()));
            }
        }

        super.setProperty(id, value);
    }

    @Override
    public void remove() {
        if (marker != null) {
            marker.remove();
        }
    }
}
