package com.calmetra.botmanagement.db;

import android.content.Context;

/**
 * DAO helper to instantiate the database session.
 */

public class DatabaseHelper {

    /**
     * Database name
     */
    private static final String DB_NAME = "chatbots_database.db";

    // Shared DAO session instance
    private static DaoSession sDaoSession;

    /**
     * Returns the DAO session instance. If the session is not
     * instantiated, it creates a new one and initializes the
     * corresponding DAOs.
     *
     * @param context Application context.
     * @return Instance of DAO session.
     */
    private static DaoSession getInstance(Context context) {
        // The second null check under the lock keeps two threads that both saw null from opening
        // two sessions.
        if (sDaoSession == null) {
            synchronized (DaoSession.class) {
                if (sDaoSession == null) {
                    sDaoSession = init(context);
                }
            }
        }
        return sDaoSession;
    }

    /**
     * Initializes a new DAO session with the passed-in context.
     *
     * @param context Application context.
     * @return Instance of DAO session.
     */
    private static DaoSession init(Context context) {
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, DB_NAME) {

        };
        // Opens the writable database named DB_NAME when the session is first built.
        DaoMaster daoMaster = new DaoMaster(helper.getWritableDb());
        sDaoSession = daoMaster.newSession();
        return sDaoSession;
    }

    /**
     * Method to obtain the database DAO of the chatbot entity.
     *
     * @param context Application Context
     * @return Instance of the DAO of the database chatbot entity.
     */

    public static DbChatbotDao dbChatbotsDao(Context context) {
        // The context matters only on the first call; later calls reuse the session opened with
        // it.
        return getInstance(context).getDbChatbotDao();
    }
}
