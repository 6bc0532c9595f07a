package com.briroto.android.map;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * The view that hosts a map manager: it shows the map or another view, and places the logo.
 */
public interface GMapManagerViewListener extends GCommon {
    void showView(int viewId, GPrimitive params);

    void configureLogo(GPrimitive config);
}
