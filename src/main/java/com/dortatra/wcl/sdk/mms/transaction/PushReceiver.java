package com.dortatra.wcl.sdk.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sync.live.mms.WclMmsContentAuthorityTranslator;
import com.dortatra.wcl.sync.live.mms.WclMmsContentSubIdColumnTranslator;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.android.database.sqlite.SqliteWrapper;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.PduPersister;

/**
 * Hands the results of the TransactionService's transactions (broadcast within the app) to the
 * MMS module: a sent message is sent (2) or failed (4), a downloaded message is a new incoming one.
 */
public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "COMLib.Sync.Live.PushReceiver";
    static final String TRANSACTION_COMPLETED = "com.dortatra.wcl.sdk.mms.TRANSACTION_COMPLETED";

    /** Registration of the in-app receiver of transaction results. */
    public static final class LocalReceivers {
        private static PushReceiver sReceiver;

        private LocalReceivers() {
        }

        public static synchronized void register(Context context) {
            if (sReceiver == null) {
                sReceiver = new PushReceiver();
                LocalBroadcastManager.getInstance(context).registerReceiver(sReceiver, new IntentFilter(TRANSACTION_COMPLETED));
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TRANSACTION_COMPLETED.equals(intent.getAction())) {
            return;
        }
        final MmsModule mmsModule = PlatformService.getInstance().mmsModule();
        final int type = intent.getIntExtra(TransactionService.TYPE, -1);
        final int state = intent.getIntExtra(TransactionService.STATE, TransactionState.FAILED);
        final String localId = intent.getStringExtra(TransactionService.LOCALID);
        final int slotId = intent.getIntExtra(TransactionService.SLOTID, -1);
        final Uri uri = intent.getParcelableExtra(TransactionService.STATE_URI);
        final int xMmsStatus = intent.getIntExtra(TransactionService.XMMS_STATUS, 0);
        ReportManagerAPI.debug(TAG, "onReceive | type=" + type + " | state=" + state + " | localId=" + localId + " | uri=" + uri);

        final String nativeId = uri != null ? uri.getLastPathSegment() : null;
        switch (type) {
            case 1: // send
                mmsModule.processMmsStatusChange(nativeId, localId, null, state == TransactionState.SUCCESS ? 2 : 4, xMmsStatus);
                break;
            case 0: // retrieve
                if (state == TransactionState.SUCCESS && uri != null) {
                    ISqliteWrapper sqliteWrapper = new SqliteWrapper(new WclMmsContentAuthorityTranslator(),
                            new WclMmsContentSubIdColumnTranslator());
                    try {
                        GenericPdu pdu = PduPersister.getPduPersister(context,
                                PlatformService.getInstance().deviceController(), sqliteWrapper).load(uri);
                        mmsModule.processIncomingMms(pdu, localId, 2, slotId, Long.parseLong(nativeId));
                    } catch (Exception e) {
                        ReportManagerAPI.error(TAG, "onReceive | cannot load downloaded mms " + uri, e);
                        mmsModule.processMmsStatusChange(nativeId, localId, null, 4, xMmsStatus);
                    }
                } else if (state == TransactionState.FAILED) {
                    mmsModule.processMmsStatusChange(nativeId, localId, null, 4, xMmsStatus);
                }
                break;
            default:
                // reports and acknowledgements need no follow-up
                break;
        }
    }
}
