package com.dortatra.wcl.sync.live;

import android.provider.BaseColumns;

/**
 * Holds table and column names only. The private constructor prevents instances.
 */
public class LiveDbContract {
    
    private LiveDbContract() {
    }
    
    /**
     * Maps native ids to network ids and marks entries still waiting to sync. _ID comes from
     * BaseColumns.
     */
    public static class Mms implements BaseColumns {
        public static final String TABLE_NAME = "pdu_sync";
        public static final String COLUMN_NAME_NATIVE_ID = "nativeId";
        public static final String COLUMN_NAME_NETWORK_ID = "networkId";
        public static final String COLUMN_NAME_PENDING_SYNC = "pendingSync";
    }
    /**
     * The column strings are SQL identifiers, so renaming one changes the schema that existing
     * databases must match.
     */
    public static class Sms implements BaseColumns {
        public static final String TABLE_NAME = "sms";
        public static final String COLUMN_NAME_SMS_STATE = "state";
        public static final String COLUMN_NAME_ADDRESS = "address";
        public static final String COLUMN_NAME_SUB_ID = "sub_id";
        public static final String COLUMN_NAME_SMS_DIRECTION = "direction";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_BODY = "body";
        public static final String COLUMN_NAME_PROTOCOL = "protocol";
        public static final String COLUMN_NAME_REPLACE = "replace";
        public static final String COLUMN_NAME_MESSAGE_CLASS = "messageClass";
        public static final String COLUMN_NAME_PENDING_SYNC = "pendingSync";
        public static final String COLUMN_NAME_HEADLESS_SYNC = "headless";
        public static final String COLUMN_NAME_NETWORK_ID = "networkId";
        public static final String COLUMN_NAME_READ = "read";
    }
}
