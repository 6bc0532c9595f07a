/*
 * Stand-in (engine): see EngineStandIn. The static HistoryAPI of package com.dortatra.wcl: the
 * history the stand-in keeps is ready as soon as the account is loaded.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.HistoryAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HistoryAPI.class, isInAndroidSdk = false)
public class ShadowStaticHistoryAPI {
    @Implementation
    protected static boolean getHistoryReady() {
        return COMLibApp.comLibInstance() != null;
    }
}
