package com.ixvoza.glympseextension;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ixvoza.glympseextension.callbacks.ErrorCallback;
import com.ixvoza.glympseextension.core.BrirotoApiService;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.model.ShareIntentData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the live location tests set up as the user would have it. */
public final class LocationTestSupport {
    private LocationTestSupport() {
    }

    /**
     * Permissions granted and the share service created; binding to it hands the screens
     * the service's own binder, as the system does.
     */
    public static BrirotoApiService deviceWithShareService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BrirotoApiService service = Robolectric.buildService(BrirotoApiService.class).create().get();
        Intent bind = new Intent(app, BrirotoApiService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BrirotoApiService.class), service.onBind(bind));
        settle();
        return service;
    }

    /** The entry of a share that the service started for this chat (as the creation screen does). */
    public static com.ixvoza.glympseextension.database.TicketEntry share(BrirotoApiService service, String sender,
                                                                         String receiver, int minutes) {
        return share(service, sender, receiver, minutes, null, false);
    }

    public static com.ixvoza.glympseextension.database.TicketEntry share(BrirotoApiService service, String sender,
            String receiver, int minutes, com.ixvoza.glympseextension.model.SharePoint destination, boolean expireOnArrival) {
        Bundle blackbox = new Bundle();
        blackbox.putString("action_extra_original_type", "gsma-extension-v1/location-sharing");
        Intent request = new Intent().putExtra("action_extra_sender", sender).putExtra("action_extra_receiver", receiver)
                .putExtra("action_extra_mimetype", "text/plain").putExtra("action_extra_blackbox", blackbox);
        final int[] failure = {0};
        service.updateShare(new ErrorCallback() {
            @Override
            public void onError(int errorCode) {
                failure[0] = errorCode;
            }

            @Override
            public void onCancel() {
            }
        }, new ShareIntentData(request), minutes * 60 * 1000, destination, expireOnArrival);
        settle(() -> failure[0] != 0 || !BrirotoDao.getActiveEntries(RuntimeEnvironment.getApplication().getContentResolver(),
                sender, receiver).isEmpty());
        if (failure[0] != 0) {
            throw new AssertionError("share failed: " + failure[0]);
        }
        return BrirotoDao.getActiveEntries(RuntimeEnvironment.getApplication().getContentResolver(), sender, receiver).get(0);
    }

    /** Runs the main thread's queue while other threads (Play services' client) post to it. */
    public static void settle() {
        settle(() -> true);
    }

    /** As settle, then on until the condition holds (up to 30 s on the monotonic clock). */
    public static void settle(BooleanSupplier done) {
        for (long i = 0, until = System.nanoTime() + 30_000_000_000L; i < 40 || !done.getAsBoolean() && System.nanoTime() < until; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
