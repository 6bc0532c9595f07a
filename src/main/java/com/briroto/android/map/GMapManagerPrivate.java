package com.briroto.android.map;

/**
 * The map manager as its hosting view drives it.
 */
public interface GMapManagerPrivate extends GMapManager {
    void setMapManagerViewListener(GMapManagerViewListener listener);

    void mapSizeChanged();
}
