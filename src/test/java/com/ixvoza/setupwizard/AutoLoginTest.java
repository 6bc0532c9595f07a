package com.ixvoza.setupwizard;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Automatic login from the setup wizard: a request from the wizard without a valid number is
 * answered with an error result; a request from another package is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    /** Credentials as the wizard parcels them; these do not decrypt, so they carry no number. */
    private static Credentials unreadableCredentials() {
        Parcel parcel = Parcel.obtain();
        for (int i = 0; i < 4; i++) {
            parcel.writeString("00");
        }
        parcel.setDataPosition(0);
        Credentials credentials = Credentials.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return credentials;
    }

    @Test
    public void requestWithoutAValidNumberGetsAnErrorResult() {
        AutoLogin service = Robolectric.buildService(AutoLogin.class).create().get();
        Intent request = new Intent();
        request.putExtra("package", "com.ixvoza.autologinstub");
        request.putExtra("object", unreadableCredentials());

        service.onHandleWork(request);

        Intent result = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.ixvoza.setupwizard.LOGINRESULT".equals(i.getAction())) {
                result = i;
            }
        }
        assertEquals("error", result.getStringExtra("result"));
        assertEquals("Received incorrect MSISDN parameter", result.getStringExtra("result_desc"));
    }

    @Test
    public void requestFromAnotherPackageIsIgnored() {
        AutoLogin service = Robolectric.buildService(AutoLogin.class).create().get();
        Intent request = new Intent();
        request.putExtra("package", "com.example.other");
        request.putExtra("object", unreadableCredentials());

        service.onHandleWork(request);

        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertTrue(!"com.ixvoza.setupwizard.LOGINRESULT".equals(i.getAction()));
        }
    }
}
