// Stand-in for the Google Maps SDK's UiSettings (see OnMapReadyCallback for why): keeps the flags.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls = true, compass = true, myLocationButton = true, mapToolbar = true;
    private boolean scroll = true, zoom = true, tilt = true, rotate = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scroll = zoom = tilt = rotate = enabled;
    }
}
