/*
 * Maps WGProfile objects to the four-column WGPROFILE table for greenDAO's AbstractDao.
 * createTable and dropTable manage the table and an index on QB_ID. bindValues turns an entity
 * into statement parameters, and readKey and the two readEntity methods turn a cursor row back
 * into a key or an entity. Each column sits at the same position in Properties, at its bind index
 * minus one and at its cursor offset, so reordering one means reordering all.
 */
package com.nordatec.greendao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "WGPROFILE".
*/
public class WGProfileDao extends AbstractDao<WGProfile, Long> {

    public static final String TABLENAME = "WGPROFILE";

    /**
     * Properties of entity WGProfile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ClanId = new Property(1, Long.class, "clanId", false, "CLAN_ID");
        /**
         * qbId is an Integer in Java but an INTEGER column like the Long fields, so only the read
         * side narrows it with getInt.
         */
        public final static Property QbId = new Property(2, Integer.class, "qbId", false, "QB_ID");
        public final static Property Nickname = new Property(3, String.class, "nickname", false, "NICKNAME");
    };


    public WGProfileDao(DaoConfig config) {
        super(config);
    }
    
    public WGProfileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WGPROFILE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CLAN_ID\" INTEGER," + // 1: clanId
                "\"QB_ID\" INTEGER," + // 2: qbId
                "\"NICKNAME\" TEXT);"); // 3: nickname
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_WGPROFILE_QB_ID ON WGPROFILE" +
                " (\"QB_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WGPROFILE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, WGProfile entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long clanId = entity.getClanId();
        if (clanId != null) {
            stmt.bindLong(2, clanId);
        }
 
        // Example: a qbId of 42 is widened to long and bound at index 3, the column after CLAN_ID.
        // A null qbId leaves index 3 unbound, which stores NULL.
        Integer qbId = entity.getQbId();
        if (qbId != null) {
            stmt.bindLong(3, qbId);
        }
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public WGProfile readEntity(Cursor cursor, int offset) {
        WGProfile entity = new WGProfile( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // clanId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // qbId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // nickname
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, WGProfile entity, int offset) {
        // This overload overwrites an existing instance in place, so it stays the same object.
        // Every field is reset, so a NULL column clears a value the instance had.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setClanId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setQbId(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setNickname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected Long updateKeyAfterInsert(WGProfile entity, long rowId) {
        // For an insert without an id, SQLite picks the rowid, for example 1 in an empty table,
        // and this stores it on the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(WGProfile entity) {
        // A null entity yields a null key instead of throwing.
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
