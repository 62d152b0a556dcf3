/*
 * Ties the six DAOs together at schema version 1: the constructor registers each DAO class so
 * newSession can build a DaoSession from their configs, and OpenHelper creates all six tables when
 * the database file is first made.
 */
package de.elbetec.gg.common.db;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * The version recorded in the database file and compared by the open helper each time it
     * opens.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // Creates the tables in this order, passing ifNotExists through; with false, a table that
        // already exists makes the call fail.
        CategoryDao.createTable(db, ifNotExists);
        DocumentDao.createTable(db, ifNotExists);
        EventDao.createTable(db, ifNotExists);
        EventToChildDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        SharedKeyDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        CategoryDao.dropTable(db, ifExists);
        DocumentDao.dropTable(db, ifExists);
        EventDao.dropTable(db, ifExists);
        EventToChildDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        SharedKeyDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(CategoryDao.class);
        registerDaoClass(DocumentDao.class);
        registerDaoClass(EventDao.class);
        registerDaoClass(EventToChildDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(SharedKeyDao.class);
    }

    public DaoSession newSession() {
        // Without a type, sessions use the Session identity scope, which keeps one object per key
        // for the session's life.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Runs only when the database is first created, so false is used: no table can exist
            // yet.
            createAllTables(db, false);
        }
    }
}
