/*
 * Stand-in (engine): see EngineStandIn. A history filter keeps the entry types it is given (a mask of
 * HistoryDefinitions.HISTORY_ENTRY_* bits; 0, never set, lets every type through) and its spam
 * filter (IGNORE unless set), which ShadowHistoryAPI applies as the engine does.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.HistoryFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HistoryFilter.class, isInAndroidSdk = false)
public class ShadowHistoryFilter {
    private int mTypes;
    private HistoryFilter.SpamFilterType mSpamFilter = HistoryFilter.SpamFilterType.IGNORE;

    @Implementation
    protected int getTypes() {
        return mTypes;
    }

    @Implementation
    protected void setTypes(int types) {
        mTypes = types;
    }

    @Implementation
    protected HistoryFilter.SpamFilterType getSpamFilter() {
        return mSpamFilter;
    }

    @Implementation
    protected void setSpamFilter(HistoryFilter.SpamFilterType filter) {
        mSpamFilter = filter;
    }
}
