/*
 * Listener for a custom map layer that adds no event handling of its own, so every event gets only
 * MapLayerCommon's handling. It holds the layer and parent passed to its constructor.
 */
package com.briroto.android.map;

import com.briroto.android.api.GBriroto;

class CustomLayerListener extends MapLayerCommon
{
    public CustomLayerListener(MapLayerCustom layer, GBriroto briroto, GMapProvider provider, MapLayerCustom parent)
    {
        super(briroto, provider);
        customLayer = layer;
        layerRef = parent;
    }

    /********************************** GEventListener **********************************/

    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int eventFlags, Object eventObj)
    {
        // Only delegates; any custom-layer reaction to events would go after this call.
        super.eventsOccurred(briroto, eventType, eventFlags, eventObj);
    }

    final MapLayerCustom customLayer;

    private MapLayerCustom layerRef;
}
