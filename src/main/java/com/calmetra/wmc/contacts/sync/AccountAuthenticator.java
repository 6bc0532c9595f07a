/*
 * Acts as the platform AccountManager authenticator for one account type. When asked to add an
 * account of that type, addAccount returns an Intent that opens AuthenticatorActivity and carries
 * the AccountAuthenticatorResponse, so the activity can report the outcome back to the caller. A
 * request for any other type gets an error bundle instead. The remaining callbacks log a trace
 * line and return null. The Context kept from construction is used to address the activity Intent.
 */
package com.calmetra.wmc.contacts.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixvoza.common_library.messageplus.Logger;

/**
 * Handles sync account operations.
 */

public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Context passed to the platform base class; addAccount also uses it to build the Intent that
     * starts AuthenticatorActivity.
     */
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
        Logger.debug("Authenticator", "Account authenticator created");
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Logger.debug("Authenticator", "addAccount: accountType=" + accountType + ", tokenType=" + authTokenType);

        // With the constant on the left, a null accountType takes this error branch instead of
        // throwing a NullPointerException.
        if (!"com.ixvoza.messaging".equals(accountType)) {
            Logger.error("Authenticator", "Invalid account type!");
            Bundle bundle = new Bundle();
            bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            bundle.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid account type");
            return bundle;
        } else {
            Intent intent = new Intent(context, AuthenticatorActivity.class);
            // AccountAuthenticatorActivity reads this response from its Intent and sends it the
            // stored result or an error when it finishes, which closes the addAccount request.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle bundle = new Bundle();
            // A bundle holding KEY_INTENT tells AccountManager to start that activity rather than
            // treat the request as complete.
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);

            return bundle;
        }
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        Logger.trace("Authenticator", "getAuthToken");
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        Logger.trace("Authenticator", "confirmCredentials");
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        Logger.trace("Authenticator", "getAuthTokenLabel");
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        Logger.trace("Authenticator", "updateCredentials");
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Logger.trace("Authenticator", "hasFeatures");
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        Logger.trace("Authenticator", "editProperties");
        return null;
    }
}
