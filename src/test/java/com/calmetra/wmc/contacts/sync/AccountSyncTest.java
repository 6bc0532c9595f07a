package com.calmetra.wmc.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's contacts account: the system binds AuthenticationService, whose authenticator sends
 * an add request for the app's account type to AuthenticatorActivity, which adds the account and
 * turns contacts sync on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    /** The system asks the authenticator's binder to add an account of the type, as AccountManager does. */
    private static Bundle addAccount(IBinder binder, String type) throws Exception {
        Bundle[] answer = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle result) {
                answer[0] = result;
            }

            public void onRequestContinued() {
            }

            public void onError(int code, String message) {
            }
        }, type, null, null, new Bundle());
        return answer[0];
    }

    @Test
    public void addingTheAccountGoesThroughAuthenticatorActivity() throws Exception {
        // The system, which holds the account manager's permission, binds the service the manifest declares.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IBinder binder = Robolectric.buildService(AuthenticationService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator"));
        assertNotNull(binder);

        // The app's start adds the account; the user has removed it in the system settings.
        for (Account account : AccountManager.get(app).getAccountsByType("com.ixvoza.messaging")) {
            AccountManager.get(app).removeAccountExplicitly(account);
        }
        Bundle result = addAccount(binder, "com.ixvoza.messaging");
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());

        Bundle refused = addAccount(binder, "other.type");
        assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS, refused.getInt(AccountManager.KEY_ERROR_CODE));

        ActivityController<AuthenticatorActivity> controller =
                Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Account[] accounts = AccountManager.get(app).getAccountsByType("com.ixvoza.messaging");
        assertEquals(1, accounts.length);
        assertEquals("Message+", accounts[0].name);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void aSecondAddIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager.get(app).addAccountExplicitly(new Account("Message+", "com.ixvoza.messaging"), "", null);

        ActivityController<AuthenticatorActivity> controller =
                Robolectric.buildActivity(AuthenticatorActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(1, AccountManager.get(app).getAccountsByType("com.ixvoza.messaging").length);
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }
}
