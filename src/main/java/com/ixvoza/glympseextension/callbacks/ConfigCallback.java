/*
 * Callback interface that hands a loaded GConfig to its implementer.
 */
package com.ixvoza.glympseextension.callbacks;

import com.briroto.android.api.GConfig;

public interface ConfigCallback {
    void onConfigLoaded(GConfig config);
}
