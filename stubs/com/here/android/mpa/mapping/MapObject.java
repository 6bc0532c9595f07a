// Stand-in for the HERE maps SDK (not served by any registry here): a plain stand-in with the called members, so the HERE map view compiles and runs; it draws no map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;

public class MapObject extends ViewObject {
    private int zIndex;
    private boolean visible = true;

    public MapObject setZIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MapObject setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
