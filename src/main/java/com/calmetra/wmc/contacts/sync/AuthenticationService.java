package com.calmetra.wmc.contacts.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that exposes the account authenticator used by the contacts sync feature.
 */

public class AuthenticationService extends Service {

    private AccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so mAuthenticator is set when its binder is handed
        // to the system.
        return mAuthenticator.getIBinder();
    }
}
