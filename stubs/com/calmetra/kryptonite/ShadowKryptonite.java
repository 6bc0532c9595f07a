/*
 * Stand-in for the native credentials library behind com.calmetra.kryptonite.Kryptonite
 * (kryptonite-lib, which can't be had here): a Robolectric shadow of its native getValue. It holds
 * no credentials, so every key reads as an empty value (no key configured), which the app treats as
 * a missing setting.
 */
package com.calmetra.kryptonite;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Kryptonite.class, isInAndroidSdk = false)
public class ShadowKryptonite {

    @Implementation
    protected String getValue(int key) {
        return "";
    }
}
