package com.ixvoza.messaging;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device the app runs on, for the start command (StartApp) and every test alike: a phone.
 * This is the one place that sets it; nothing about the device is set per test.
 * Robolectric calls {@link #onSetupApplicationState} before it creates the Application (listed in
 * src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin);
 * the shadows below are listed in src/test/resources/robolectric.properties. The heap (under 2 GiB,
 * as a phone's) is set for the JVMs that host the app in pom.xml (surefire's argLine, exec@start).
 */
public class PhoneDevice implements TestEnvironmentLifecyclePlugin {

    /** The SIM's and the network's operator, MCC + MNC: a Spanish operator. */
    public static final String OPERATOR = "21401";
    public static final String OPERATOR_NAME = "Operator";
    public static final String COUNTRY_ISO = "es";

    @Override
    public void onSetupApplicationState() {
        // The external storage is mounted (Robolectric makes it a folder of the run).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Google Play services, up to date (the host has none, and the library accepts only Google-signed ones). */
    @Implements(value = GooglePlayServicesUtilLight.class, isInAndroidSdk = false)
    public static class PlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** Each TelephonyManager starts with the phone's SIM and network (Robolectric keeps them per instance). */
    @Implements(TelephonyManager.class)
    public static class Sim extends ShadowTelephonyManager {
        @Implementation
        protected void __constructor__(Context context, int subId) {
            Shadow.invokeConstructor(TelephonyManager.class, realTelephonyManager,
                    ClassParameter.from(Context.class, context), ClassParameter.from(int.class, subId));
            setSimOperator(OPERATOR);
            setSimOperatorName(OPERATOR_NAME);
            setSimCountryIso(COUNTRY_ISO);
            setNetworkOperator(OPERATOR);
            setNetworkOperatorName(OPERATOR_NAME);
            setNetworkCountryIso(COUNTRY_ISO);
        }
    }
}
