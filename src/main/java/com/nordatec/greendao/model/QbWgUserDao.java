/*
 * Maps QbWgUser objects to the two-column QB_WG_USER table for greenDAO's AbstractDao. Static
 * methods create and drop the table and its WG_ID index, bindValues writes an entity into an
 * insert or update statement, and the readers rebuild entities from cursor columns. A column's
 * position is shared by its Properties ordinal, its bind index (ordinal plus one) and its cursor
 * offset, so all three must move together.
 */
package com.nordatec.greendao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "QB_WG_USER".
*/
public class QbWgUserDao extends AbstractDao<QbWgUser, Long> {

    public static final String TABLENAME = "QB_WG_USER";

    /**
     * Properties of entity QbWgUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks id as the primary key, stored in SQLite's _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property WgId = new Property(1, Long.class, "wgId", false, "WG_ID");
    };


    public QbWgUserDao(DaoConfig config) {
        super(config);
    }
    
    public QbWgUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on the index, so a repeat call with ifNotExists true leaves an
        // existing table and index alone instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"QB_WG_USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"WG_ID\" INTEGER);"); // 1: wgId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_QB_WG_USER_WG_ID ON QB_WG_USER" +
                " (\"WG_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"QB_WG_USER\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, QbWgUser entity) {
        // Clearing first matters because the statement is reused. A null field is simply not
        // bound, and a cleared parameter binds as SQL NULL instead of keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long wgId = entity.getWgId();
        if (wgId != null) {
            stmt.bindLong(2, wgId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row. A NULL _id gives null rather
        // than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public QbWgUser readEntity(Cursor cursor, int offset) {
        QbWgUser entity = new QbWgUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1) // wgId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, QbWgUser entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setWgId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
     }
    
    @Override
    protected Long updateKeyAfterInsert(QbWgUser entity, long rowId) {
        // Copies the rowid that SQLite assigned into the entity, so an entity inserted with a null
        // id carries its key afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(QbWgUser entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
