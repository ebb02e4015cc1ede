/*
 * Owns schema version 6 and the list of seven DAO classes. Static helpers create or drop all their
 * tables, OpenHelper creates them for a new file, and DevOpenHelper rebuilds them on an upgrade.
 * An instance registers each DAO's config against an open database, and newSession hands those
 * configs to a DaoSession that clones them.
 */
package com.nordatec.greendao.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.nordatec.helper.PrefHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 6): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 6;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        TimelineDao.createTable(db, ifNotExists);
        ClanDao.createTable(db, ifNotExists);
        WGProfileDao.createTable(db, ifNotExists);
        QbWgUserDao.createTable(db, ifNotExists);
        WgQbUserDao.createTable(db, ifNotExists);
        QbMsgDao.createTable(db, ifNotExists);
        CachedDialogDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        TimelineDao.dropTable(db, ifExists);
        ClanDao.dropTable(db, ifExists);
        WGProfileDao.dropTable(db, ifExists);
        QbWgUserDao.dropTable(db, ifExists);
        WgQbUserDao.dropTable(db, ifExists);
        QbMsgDao.dropTable(db, ifExists);
        CachedDialogDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Runs before the drop, so the LAST_DIALOGS_SUCCESS_CHECK preference is 0 whenever the
            // rebuilt tables start out empty.
            PrefHelper.put("LAST_DIALOGS_SUCCESS_CHECK", 0L);
            dropAllTables(db, true);
            // Recreating through onCreate leaves an empty schema at the new version, and every
            // cached row is gone.
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registered class gets a DaoConfig in daoConfigMap. DaoSession looks up exactly
        // these seven, so an entity missing here makes its constructor fail on a null config.
        registerDaoClass(TimelineDao.class);
        registerDaoClass(ClanDao.class);
        registerDaoClass(WGProfileDao.class);
        registerDaoClass(QbWgUserDao.class);
        registerDaoClass(WgQbUserDao.class);
        registerDaoClass(QbMsgDao.class);
        registerDaoClass(CachedDialogDao.class);
    }
    
    public DaoSession newSession() {
        // Session scope gives each session an identity cache, so loading the same key twice
        // returns the same object until DaoSession.clear.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
