/*
 * Stand-in (engine): see EngineStandIn. The push configuration the engine hands its push provider:
 * GCM, with normal pushes, when the app declares a receiver of GCM's messages (its manifest), else
 * none; the engine's configuration names no sender, so no token is asked for.
 */
package com.dortatra.wcl.standin;

import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.sdk.push.PushProviderConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PushProviderConfig.class, isInAndroidSdk = false)
public class ShadowPushProviderConfig {
    private static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Implementation
    protected long jniCtor() {
        return EngineStandIn.newPeer();
    }

    @Implementation
    protected void jniDtor(long ref) {
    }

    @Implementation
    protected String getPushSetup() {
        Context context = COMLibApp.getContext();
        Intent receive = new Intent(GCM_RECEIVE).setPackage(context.getPackageName());
        return context.getPackageManager().queryIntentServices(receive, 0).isEmpty() ? "" : "GCM";
    }

    @Implementation
    protected int getPushTypesMask() {
        return getPushSetup().isEmpty() ? 0 : 1;
    }

    @Implementation
    protected String getSenderID() {
        return "";
    }
}
