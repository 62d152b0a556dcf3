/*
 * Maps SharedKey objects to rows of the SHARED_KEY table through greenDAO's AbstractDao, using the
 * same flow as the other DAOs. Each row holds an optional server id, a date, a partner id and two
 * optional text keys. createTable, the Property ordinals, the bind indices and the cursor offsets
 * all follow the same six-column order. Inserts leave the id unbound when it is null so SQLite
 * picks the key, and updateKeyAfterInsert copies it back into the entity.
 */
package de.elbetec.gg.common.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import de.elbetec.gg.model.SharedKey;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SHARED_KEY".
 */
public class SharedKeyDao extends AbstractDao<SharedKey, Long> {

    /**
     * Table name used in the SQL below and exposed for queries elsewhere.
     */
    public static final String TABLENAME = "SHARED_KEY";

    /**
     * Properties of entity SharedKey.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key in "_id"; the ordinals give the column order used in every
         * method below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ServerId = new Property(1, Long.class, "serverId", false, "SERVER_ID");
        public final static Property Date = new Property(2, Date.class, "date", false, "DATE");
        /**
         * A primitive long type here matches the NOT NULL PARTNER_ID column.
         */
        public final static Property PartnerId = new Property(3, long.class, "partnerId", false, "PARTNER_ID");
        /**
         * Both key strings are nullable, matching TEXT columns that have no NOT NULL constraint.
         */
        public final static Property MyKey = new Property(4, String.class, "myKey", false, "MY_KEY");
        public final static Property PartnerKey = new Property(5, String.class, "partnerKey", false, "PARTNER_KEY");
    }


    public SharedKeyDao(DaoConfig config) {
        super(config, null);
    }
    
    public SharedKeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SHARED_KEY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERVER_ID\" INTEGER," + // 1: serverId
                "\"DATE\" INTEGER NOT NULL ," + // 2: date
                "\"PARTNER_ID\" INTEGER NOT NULL ," + // 3: partnerId
                "\"MY_KEY\" TEXT," + // 4: myKey
                "\"PARTNER_KEY\" TEXT);"); // 5: partnerKey
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Adds "IF EXISTS" only when asked, so the caller decides whether a missing table is an
        // error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHARED_KEY\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, SharedKey entity) {
        DatabaseStatement stmtW = stmt;
        // Clearing makes sure nullable fields left unbound below are NULL rather than leftovers
        // from the last entity bound to this statement.
        stmtW.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 as NULL, so SQLite assigns an AUTOINCREMENT row id.
            stmtW.bindLong(1, id);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmtW.bindLong(2, serverId);
        }
        // The date comes before partnerId here, so it is parameter 3, stored as epoch
        // milliseconds; the date must be non-null.
        stmtW.bindLong(3, entity.getDate().getTime());
        stmtW.bindLong(4, entity.getPartnerId());
 
        String myKey = entity.getMyKey();
        if (myKey != null) {
            // Parameter 5 is bound only when myKey is present, so a null key is stored as NULL.
            stmtW.bindString(5, myKey);
        }
 
        String partnerKey = entity.getPartnerKey();
        if (partnerKey != null) {
            stmtW.bindString(6, partnerKey);
        }
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, SharedKey entity) {
        // Mirrors the DatabaseStatement overload for the raw Android statement; both must keep the
        // same parameter order.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(2, serverId);
        }
        stmt.bindLong(3, entity.getDate().getTime());
        stmt.bindLong(4, entity.getPartnerId());
 
        String myKey = entity.getMyKey();
        if (myKey != null) {
            stmt.bindString(5, myKey);
        }
 
        String partnerKey = entity.getPartnerKey();
        if (partnerKey != null) {
            stmt.bindString(6, partnerKey);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first of this entity's columns, giving null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SharedKey readEntity(Cursor cursor, int offset) {
        // Creates an empty SharedKey and fills it through the overload below.
        SharedKey entity = new SharedKey();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SharedKey entity, int offset) {
        // With offset 0, the key is read from column 0, whereas the bind methods use parameter 1
        // for it.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setDate(new Date(cursor.getLong(offset + 2)));
        entity.setPartnerId(cursor.getLong(offset + 3));
        // Both key columns are checked with isNull, so a stored NULL comes back as null.
        entity.setMyKey(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPartnerKey(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(SharedKey entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so later updates and deletes address
        // that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SharedKey entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(SharedKey entity) {
        // An entity without an id has no row yet.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run updates for this table.
        return true;
    }

   
}
