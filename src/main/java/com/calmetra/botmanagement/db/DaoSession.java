/*
 * Holds one greenDAO session with a single DAO, for DbChatbot rows. The constructor copies that
 * DAO's configuration from the map, gives the copy its own identity scope and registers the DAO so
 * the session's generic entity calls can find it.
 */
package com.calmetra.botmanagement.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig dbChatbotDaoConfig;

    private final DbChatbotDao dbChatbotDao;

    public DaoSession(Database db, IdentityScopeType identityScopeType,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning means the scope set up on the next line belongs to this session's copy rather
        // than to the config held in the map.
        dbChatbotDaoConfig = daoConfigMap.get(DbChatbotDao.class).clone();
        dbChatbotDaoConfig.initIdentityScope(identityScopeType);

        dbChatbotDao = new DbChatbotDao(dbChatbotDaoConfig, this);

        registerDao(DbChatbot.class, dbChatbotDao);
    }

    /**
     * Empties the identity scope cache of this session's copy.
     */
    public void clear() {
        dbChatbotDaoConfig.clearIdentityScope();
    }

    public DbChatbotDao getDbChatbotDao() {
        return dbChatbotDao;
    }
}
