/*
 * Stand-in (engine): see EngineStandIn. A history filter keeps the entry types it is given (a mask of
 * HistoryDefinitions.HISTORY_ENTRY_* bits; 0, never set, lets every type through), which
 * ShadowHistoryAPI applies to a conversation's entries as the engine does.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.HistoryFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HistoryFilter.class, isInAndroidSdk = false)
public class ShadowHistoryFilter {
    private int mTypes;

    @Implementation
    protected int getTypes() {
        return mTypes;
    }

    @Implementation
    protected void setTypes(int types) {
        mTypes = types;
    }
}
