// Stand-in for the HERE maps SDK (not served by any registry here): a plain stand-in with the called members, so the HERE map view compiles and runs; it draws no map.
package com.here.android.mpa.common;

public interface OnEngineInitListener {
    enum Error {
        NONE, MISSING_APP_CREDENTIAL, UNKNOWN
    }

    void onEngineInitializationCompleted(Error error);
}
