// Stand-in for the HERE maps SDK (not served by any registry here): a plain stand-in with the called members, so the HERE map view compiles and runs; it draws no map.
package com.here.android.mpa.mapping;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private Map map;
    private final MapGesture mapGesture = new MapGesture();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMap(Map map) {
        this.map = map;
        if (map != null) {
            map.setSize(getWidth(), getHeight());
        }
    }

    public Map getMap() {
        return map;
    }

    public MapGesture getMapGesture() {
        return mapGesture;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null) {
            map.setSize(w, h);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
