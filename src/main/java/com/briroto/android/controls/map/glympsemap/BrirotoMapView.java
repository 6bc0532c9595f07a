package com.briroto.android.controls.map.glympsemap;

import android.os.Bundle;

/**
 * A map view that BrirotoMapFragment hosts: it is initialized once, started when ready, and
 * follows the fragment's life cycle.
 */
public interface BrirotoMapView {
    void initialize(OnProviderInitializedListener listener);

    void start();

    void onLowMemory();

    void onDestroy();

    void onPause();

    void onResume();

    void onSaveInstanceState(Bundle outState);
}
