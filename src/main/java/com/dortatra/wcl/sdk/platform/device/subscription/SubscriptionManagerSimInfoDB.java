/*
 * Maps slots and subscription ids by querying the telephony siminfo content provider directly. The
 * constructor probes the provider, chooses which column holds the slot, and caches the projection
 * and column indexes that both lookups reuse. It throws when the query returns no cursor or
 * neither slot column exists, which makes the factory move on. Lookups return -1 for negative
 * input, a null cursor or no matching row.
 */
package com.dortatra.wcl.sdk.platform.device.subscription;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SubscriptionManagerSimInfoDB
        extends SubscriptionManagerBase {
    private static final String TAG = "COMLib.SubscriptionManagerSimInfoDB";

    private static final Uri PROVIDER = Uri.parse("content://telephony/siminfo");
    /**
     * Tried in this order; the first name present among the provider's columns is used.
     */
    private static final String[] SIM_ID_COLUMN_NAMES = { "sim_id", "slot" };

    private ContentResolver mResolver;
    private String mSlotIdColumn;       // one of SIM_ID_COLUMN_NAMES
    private String[] mProjection;       // "_id", simSlotId
    /**
     * Column positions within mProjection; they are valid for any cursor queried with that
     * projection.
     */
    private int mId;
    private int mSlotId;

    public SubscriptionManagerSimInfoDB(Context context)
            throws Exception {
        super(TAG);

        mResolver = context.getContentResolver();
        Cursor cur = null;
        try {
            // The selection is never true, so no rows are read, and the cursor only exposes the
            // provider's columns.
            cur = mResolver.query(PROVIDER, null, "0 <> 0", null, null);        // test connection

            if (cur == null) {
                throw new Exception("not supported");
            }

            for (String candidate : SIM_ID_COLUMN_NAMES) {
                if (cur.getColumnIndex(candidate) != -1) {
                    mSlotIdColumn = candidate;
                    break;
                }
            }

            if (mSlotIdColumn == null) {
                // The message lists every column found, separated by spaces, to show why neither
                // slot column matched.
                String what = "";
                for (String column : cur.getColumnNames()) {
                    what += column + " ";
                }
                throw new Exception("not supported [" + what.trim() + "]");
            }

            mProjection = new String[] { "_id", mSlotIdColumn };
            cur.close();
            // The requery with the chosen projection makes the cached indexes match the cursors of
            // later lookups.
            cur = mResolver.query(PROVIDER, mProjection, "0 <> 0", null, null);
            mId = cur.getColumnIndexOrThrow("_id");
            mSlotId = cur.getColumnIndexOrThrow(mSlotIdColumn);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    @Override
    public int getSlotId(final int subId) {
        int result = -1;

        if (subId < 0) {
            return result;
        }

        Cursor cur = null;
        try {
            // Appending the subscription id to the provider URI addresses that single row.
            cur = mResolver.query(ContentUris.withAppendedId(PROVIDER, subId), mProjection, null, null, null);

            if (cur != null && cur.moveToNext()) {
                return cur.getInt(mSlotId);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    @Override
    public int getSubscriptionId(final int slotId) {
        int result = -1;

        if (slotId < 0) {
            return result;
        }

        Cursor cur = null;
        try {
            // Matches rows whose slot column equals slotId; only the first row's _id is returned.
            cur = mResolver.query(PROVIDER, mProjection, mSlotIdColumn + " == " + slotId, null, null);

            if (cur != null && cur.moveToNext()) {
                return cur.getInt(mId);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }
}
