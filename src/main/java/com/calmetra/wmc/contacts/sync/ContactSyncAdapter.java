/*
 * Provides the sync adapter for the account, but a sync request does nothing except write a debug
 * log entry. The constructor passes true for autoInitialize, and onPerformSync ignores the
 * account, authority, provider and SyncResult it receives.
 */
package com.calmetra.wmc.contacts.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;

/**
 * Sync adapter of the WMC account
 * 
 */
public class ContactSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "ContactSyncAdapter";

    /**
     * Constructor
     * 
     * @param context Application context
     */
    public ContactSyncAdapter(Context context) {
        // The true flag is autoInitialize, which lets the framework mark the adapter syncable for
        // an account without an explicit setting.
        super(context, true);
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "adapter created");
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        // Nothing is read or written, and syncResult is left untouched, so the framework records
        // every run as a success with no changes.
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Synchronizing contacts called");
    }

}
