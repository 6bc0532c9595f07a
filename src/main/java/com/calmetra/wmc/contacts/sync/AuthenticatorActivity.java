/*
 * Creates the sync account with no user input once addAccount has launched it. onCreate posts an
 * empty message to a Handler that calls back into this activity. One second later handleMessage
 * registers the account, turns on automatic contacts sync, stores a success or error bundle as the
 * authenticator result, and finishes. The result must be set before finish(), because the base
 * activity passes the stored bundle to the waiting response at that point.
 */
package com.calmetra.wmc.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.utils.UtilsHolder;

/**
 * Activity that adds the sync account automatically after a short delay.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements Handler.Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler uses this thread's looper, so handleMessage runs on the UI thread. The
        // message code 0 is never checked.
        Handler handler = new Handler(this);
        handler.sendEmptyMessageDelayed(0, 1000);

    }

    @Override
    public boolean handleMessage(Message message) {
        final AccountManager mAccountManager = AccountManager.get(this);

        Account mAccount = new Account("Message+", "com.ixvoza.messaging");


        // Create the account in the System
        Logger.debug("AccountSyncActivity", "Adding account to account manager...");
        // addAccountExplicitly returns false if an account with this name and type already exists
        // or the add fails, and that case goes to the error branch.
        if (mAccountManager.addAccountExplicitly(mAccount, UtilsHolder.NONE_VALUE, null)) {
            Logger.info("AccountSyncActivity", "Account successfully added");
            // Without this flag, the contacts provider's sync would not run for the new account
            // unless requested by hand.
            ContentResolver.setSyncAutomatically(mAccount,
                    ContactsContract.AUTHORITY, true);

            Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mAccount.name);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, mAccount.type);
            // The name and type extras become the success bundle returned to whoever called
            // addAccount.
            setAccountAuthenticatorResult(intent.getExtras());
            setResult(RESULT_OK, intent);
        } else {
            Logger.warn("AccountSyncActivity", "Failed to add account");
            Bundle bundle = new Bundle();
            // Only the authenticator error is set here. setResult is not called, so the activity
            // result stays at its default.
            bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_REQUEST);
            bundle.putString(AccountManager.KEY_ERROR_MESSAGE, "Failed to add account");
            setAccountAuthenticatorResult(bundle);
        }

        // finish() triggers the base class to deliver the bundle stored above.
        finish();

        // Returning true tells the Handler the message was handled.
        return true;
    }
}
