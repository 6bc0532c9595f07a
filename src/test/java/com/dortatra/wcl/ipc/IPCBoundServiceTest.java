package com.dortatra.wcl.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * The IPC service other apps bind to: it hands out its messenger, and takes messages only from
 * apps whose signing certificate assets/comlib/ipc.xml lists (none listed: others are refused).
 */
@RunWith(RobolectricTestRunner.class)
public class IPCBoundServiceTest {

    @Test
    public void bindingGivesAMessengerAndUnlistedAppsAreRefused() throws Exception {
        IPCBoundService service = Robolectric.buildService(IPCBoundService.class).create().get();
        assertTrue(IPCBoundService.isServiceInitialized());
        IBinder binder = service.onBind(new Intent("com.dortatra.wcl.ipc.BIND"));
        assertNotNull(binder);

        // A companion app, signed with a certificate the whitelist doesn't name, registers.
        int uid = 10123;
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.example.companion";
        companion.signatures = new Signature[] {new Signature("cafe")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, "com.example.companion");
        ShadowBinder.setCallingUid(uid);

        final List<Integer> replies = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        });
        Message register = new MessageRegister("com.example.companion", "secret").serialize();
        register.replyTo = client;
        new Messenger(binder).send(register);
        shadowOf(Looper.getMainLooper()).idle();

        // Refused before it reaches the service: no registration, no answer.
        assertEquals(0, replies.size());
    }
}
