/*
 * Registers the account type with Android's account framework and answers its add-account request
 * by pointing the caller at a login screen. AccountManager calls addAccount, which returns a
 * Bundle holding either an error code or an Intent for AuthenticatorActivity. The Context given to
 * the constructor is kept only so that Intent can be built. Every other authenticator callback
 * writes a trace log entry and returns null without using the response object.
 */
package com.calmetra.wmc.contacts.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;

/**
 * Class that handles the authentication on the WMC account
 * 
 */
public class Authenticator extends AbstractAccountAuthenticator {

    private static final String TAG = "Authenticator";

    /**
     * Used only by addAccount, as the package context for the explicit Intent to
     * AuthenticatorActivity.
     */
    private final Context mContext;

    /**
     * Constructor
     * 
     * @param context Application context
     */
    public Authenticator(Context context) {
        super(context);
        mContext = context;

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Account authenticator created");
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "addAccount: accountType=" + accountType
                + ", tokenType=" + authTokenType);
        Bundle loginBundle = new Bundle();

        // Only this one account type is accepted. Calling equals on the constant means a null
        // accountType counts as invalid instead of throwing.
        if (!"com.ixvoza.messaging".equals(accountType)) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Invalid account type!");
            // The failure goes back inside the returned Bundle rather than as an exception, so
            // AccountManager passes the code and message on to whoever asked to add the account.
            loginBundle.putInt(AccountManager.KEY_ERROR_CODE,
                    AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            loginBundle.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid account type");
        } else {
            Intent intent = new Intent(mContext, AuthenticatorActivity.class);
            // The activity gets the caller's response object so it can report the login outcome
            // once the user finishes.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            // A Bundle with KEY_INTENT tells AccountManager to start the login screen rather than
            // treat the account as already added.
            loginBundle.putParcelable(AccountManager.KEY_INTENT, intent);
        }

        return loginBundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) throws NetworkErrorException {
        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "confirmCredentials");
        // This and the following overrides are stubs: they write a trace log entry and return
        // null.
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "editProperties");
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {
        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "getAuthToken");
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "getAuthTokenLabel");
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) throws NetworkErrorException {
        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "hasFeatures");
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {
        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "updateCredentials");
        return null;
    }

}
