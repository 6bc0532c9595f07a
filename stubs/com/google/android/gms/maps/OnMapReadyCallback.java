// Stand-in for the Google Maps SDK's OnMapReadyCallback (the served play-services-maps 17.0.0 is
// AndroidX-based and needs Google Play services on the device).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
