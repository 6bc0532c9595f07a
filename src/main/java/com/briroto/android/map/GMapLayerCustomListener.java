package com.briroto.android.map;

import com.briroto.android.core.GCommon;

/**
 * Told when one of a custom layer's annotations is tapped.
 */
public interface GMapLayerCustomListener extends GCommon {
    void layerAnnotationWasSelected(GMapLayerCustom layer, GMapAnnotation annotation);
}
