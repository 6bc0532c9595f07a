package com.briroto.android.controls.map.glympsemap;

/**
 * Told when BrirotoMapFragment's map is ready and its map manager has started.
 */
public interface OnMapAvailableListener {
    void onMapAvailable();
}
