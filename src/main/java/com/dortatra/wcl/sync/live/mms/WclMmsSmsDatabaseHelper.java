package com.dortatra.wcl.sync.live.mms;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortatra.wcl.sync.live.LiveDbContract;

import java.util.HashSet;
import java.util.Set;

/**
 * The database of the SDK's own MMS store, kept in the app's credential-encrypted storage:
 * the messages (pdu), their addresses (addr) and parts (part), the messages waiting to be sent
 * or downloaded (pending_msgs), the send times for the rate limit (rate), and the MMS sync links
 * (pdu_sync: native id, network id, pending sync).
 */
public class WclMmsSmsDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "wcl_mmssms.db";
    private static final int DATABASE_VERSION = 1;
    private static WclMmsSmsDatabaseHelper sCeInstance;

    static final String TABLE_PDU = "pdu";
    static final String TABLE_ADDR = "addr";
    static final String TABLE_PART = "part";
    static final String TABLE_PENDING_MSGS = "pending_msgs";
    static final String TABLE_RATE = "rate";

    /* Message types and boxes the pending list is made from (PDU header values, box numbers). */
    private static final int MESSAGE_TYPE_SEND_REQ = 128;
    private static final int MESSAGE_TYPE_NOTIFICATION_IND = 130;
    private static final int MESSAGE_BOX_OUTBOX = 4;
    private static final int PROTO_TYPE_MMS = 1;

    private WclMmsSmsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized WclMmsSmsDatabaseHelper getInstanceForCe(Context context) {
        if (sCeInstance == null) {
            sCeInstance = new WclMmsSmsDatabaseHelper(context.getApplicationContext());
        }
        return sCeInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + LiveDbContract.Mms.TABLE_NAME + " ("
                + LiveDbContract.Mms._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LiveDbContract.Mms.COLUMN_NAME_NATIVE_ID + " TEXT, "
                + LiveDbContract.Mms.COLUMN_NAME_NETWORK_ID + " TEXT, "
                + LiveDbContract.Mms.COLUMN_NAME_PENDING_SYNC + " INTEGER DEFAULT 0)");

        // Column names are those of the platform's MMS contract (android.provider.Telephony.Mms),
        // plus allow_autoaccept (whether a notification may still be downloaded automatically).
        db.execSQL("CREATE TABLE " + TABLE_PDU + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, "
                + "date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, "
                + "seen INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, "
                + "ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, "
                + "pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT, "
                + "retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, "
                + "ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, "
                + "locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, creator TEXT, "
                + "text_only INTEGER DEFAULT 0, allow_autoaccept INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE " + TABLE_ADDR + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER, "
                + "address TEXT, type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_PART + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, "
                + "ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, "
                + "ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_PENDING_MSGS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, proto_type INTEGER, msg_id INTEGER, "
                + "msg_type INTEGER, err_type INTEGER DEFAULT 0, err_code INTEGER DEFAULT 0, "
                + "retry_index INTEGER NOT NULL DEFAULT 0, due_time INTEGER DEFAULT 0, "
                + "pending_sub_id INTEGER DEFAULT -1, last_try INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE " + TABLE_RATE + " (sent_time INTEGER)");

        // A notification to download, or a message put in the outbox, waits in pending_msgs until
        // it is done; its pending row goes with it.
        db.execSQL("CREATE TRIGGER pdu_pending_on_insert AFTER INSERT ON " + TABLE_PDU
                + " WHEN new.m_type = " + MESSAGE_TYPE_NOTIFICATION_IND
                + " OR (new.m_type = " + MESSAGE_TYPE_SEND_REQ + " AND new.msg_box = " + MESSAGE_BOX_OUTBOX + ")"
                + " BEGIN INSERT INTO " + TABLE_PENDING_MSGS
                + " (proto_type, msg_id, msg_type, pending_sub_id) VALUES ("
                + PROTO_TYPE_MMS + ", new._id, new.m_type, new.sub_id); END");
        db.execSQL("CREATE TRIGGER pdu_pending_on_outbox AFTER UPDATE OF msg_box ON " + TABLE_PDU
                + " WHEN new.m_type = " + MESSAGE_TYPE_SEND_REQ + " AND new.msg_box = " + MESSAGE_BOX_OUTBOX
                + " AND old.msg_box != " + MESSAGE_BOX_OUTBOX
                + " BEGIN INSERT INTO " + TABLE_PENDING_MSGS
                + " (proto_type, msg_id, msg_type, pending_sub_id) VALUES ("
                + PROTO_TYPE_MMS + ", new._id, new.m_type, new.sub_id); END");
        db.execSQL("CREATE TRIGGER pdu_pending_off_outbox AFTER UPDATE OF msg_box ON " + TABLE_PDU
                + " WHEN old.msg_box = " + MESSAGE_BOX_OUTBOX + " AND new.msg_box != " + MESSAGE_BOX_OUTBOX
                + " BEGIN DELETE FROM " + TABLE_PENDING_MSGS + " WHERE msg_id = new._id; END");
        db.execSQL("CREATE TRIGGER pdu_cleanup_on_delete AFTER DELETE ON " + TABLE_PDU
                + " BEGIN DELETE FROM " + TABLE_PENDING_MSGS + " WHERE msg_id = old._id;"
                + " DELETE FROM " + TABLE_ADDR + " WHERE msg_id = old._id; END");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // one version so far
    }

    /**
     * Adds to the table the columns of the given names that it lacks (a device's own columns,
     * such as its SIM slot column), so rows written with them are kept.
     */
    static void addMissingColumns(SQLiteDatabase db, String table, Set<String> columns) {
        Set<String> existing = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                existing.add(c.getString(1));
            }
        } finally {
            c.close();
        }
        for (String column : columns) {
            if (!existing.contains(column) && column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
            }
        }
    }
}
