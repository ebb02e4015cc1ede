/*
 * Maps WgQbUser entities to the WG_QB_USER SQLite table through greenDAO's AbstractDao, which
 * calls these hooks. Writes go through bindValues, which fills a reused statement from the entity.
 * Reads go through readKey and the readEntity overloads, which pull columns from a cursor starting
 * at a given offset. Column positions must agree in all three: _id at 0 and QB_ID at 1, as the
 * Properties ordinals state. After an insert, updateKeyAfterInsert copies the new row id back into
 * the entity.
 */
package com.nordatec.greendao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "WG_QB_USER".
*/
public class WgQbUserDao extends AbstractDao<WgQbUser, Long> {

    public static final String TABLENAME = "WG_QB_USER";

    /**
     * Properties of entity WgQbUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name;
         * ordinal 0 matches cursor position offset + 0 and bind index 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property QbId = new Property(1, Integer.class, "qbId", false, "QB_ID");
    };


    public WgQbUserDao(DaoConfig config) {
        super(config);
    }
    
    public WgQbUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column aliases SQLite's rowid, so a row inserted with _id left
        // unbound gets a generated id.
        db.execSQL("CREATE TABLE " + constraint + "\"WG_QB_USER\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"QB_ID\" INTEGER);"); // 1: qbId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_WG_QB_USER_QB_ID" +
                " ON WG_QB_USER" +
                " (\"QB_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WG_QB_USER\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, WgQbUser entity) {
        // Clearing is needed because the statement is reused: a null field skips its bind and must
        // leave NULL, not the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer qbId = entity.getQbId();
        if (qbId != null) {
            stmt.bindLong(2, qbId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public WgQbUser readEntity(Cursor cursor, int offset) {
        WgQbUser entity = new WgQbUser(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1) // qbId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WgQbUser entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setQbId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(WgQbUser entity, long rowId) {
        // Stores SQLite's generated row id so the entity is keyed for later updates and deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(WgQbUser entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
