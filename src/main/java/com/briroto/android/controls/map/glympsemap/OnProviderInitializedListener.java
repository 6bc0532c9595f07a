package com.briroto.android.controls.map.glympsemap;

/**
 * Told once a map view has finished (or failed) setting up its map.
 */
public interface OnProviderInitializedListener {
    void onProviderInitialized(boolean success);
}
