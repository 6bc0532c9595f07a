// Stand-in for the HERE maps SDK (not served by any registry here): a plain stand-in with the called members, so the HERE map view compiles and runs; it draws no map.
package com.here.android.mpa.common;

/** The map engine. Without the HERE SDK's renderer and service it can't start: init reports UNKNOWN. */
public class MapEngine {
    private static MapEngine instance;

    public static synchronized MapEngine getInstance() {
        if (instance == null) {
            instance = new MapEngine();
        }
        return instance;
    }

    public void init(OnEngineInitListener listener) {
        listener.onEngineInitializationCompleted(OnEngineInitListener.Error.UNKNOWN);
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
