/*
 * Maps Message objects to rows of the MESSAGE table through greenDAO's AbstractDao, which calls
 * these methods to create and drop the table, bind an entity's fields to insert or update
 * statements, and rebuild entities from query cursors. The column order is shared by the Property
 * ordinals, the CREATE TABLE statement, the 1-based bind indices and the 0-based cursor offsets,
 * so all four must change together. After an insert, the row id that SQLite assigns is written
 * back into the entity as its key.
 */
package de.elbetec.gg.common.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import de.elbetec.gg.model.Message;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MESSAGE".
 */
public class MessageDao extends AbstractDao<Message, Long> {

    /**
     * Table name used in the SQL below and exposed for queries elsewhere.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column's position in the table, and "true" marks this as the primary
         * key stored in the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ServerId = new Property(1, Long.class, "serverId", false, "SERVER_ID");
        /**
         * A primitive long type here matches the NOT NULL column, whereas Long.class properties
         * such as serverId may be null.
         */
        public final static Property Partner = new Property(2, long.class, "partner", false, "PARTNER");
        public final static Property Child = new Property(3, Long.class, "child", false, "CHILD");
        public final static Property Author = new Property(4, long.class, "author", false, "AUTHOR");
        public final static Property Date = new Property(5, Date.class, "date", false, "DATE");
        public final static Property Text = new Property(6, String.class, "text", false, "TEXT");
        public final static Property FileName = new Property(7, String.class, "fileName", false, "FILE_NAME");
        public final static Property FileLink = new Property(8, String.class, "fileLink", false, "FILE_LINK");
        public final static Property EventId = new Property(9, Long.class, "eventId", false, "EVENT_ID");
        public final static Property Seckey = new Property(10, Long.class, "seckey", false, "SECKEY");
        public final static Property Dirty = new Property(11, boolean.class, "dirty", false, "DIRTY");
        public final static Property Deleted = new Property(12, boolean.class, "deleted", false, "DELETED");
        /**
         * Status and type are stored as whole-number columns but held as bytes in the entity.
         */
        public final static Property Status = new Property(13, byte.class, "status", false, "STATUS");
        public final static Property Type = new Property(14, byte.class, "type", false, "TYPE");
        public final static Property IsRead = new Property(15, boolean.class, "isRead", false, "IS_READ");
    }


    /**
     * Builds the DAO without a session; the other constructor passes the DaoSession to
     * AbstractDao.
     */
    public MessageDao(DaoConfig config) {
        super(config, null);
    }
    
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes "CREATE TABLE IF NOT EXISTS", so calling it
        // on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are listed in Property ordinal order; the trailing comments give each ordinal.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERVER_ID\" INTEGER," + // 1: serverId
                "\"PARTNER\" INTEGER NOT NULL ," + // 2: partner
                "\"CHILD\" INTEGER," + // 3: child
                "\"AUTHOR\" INTEGER NOT NULL ," + // 4: author
                "\"DATE\" INTEGER NOT NULL ," + // 5: date
                "\"TEXT\" TEXT NOT NULL ," + // 6: text
                "\"FILE_NAME\" TEXT NOT NULL ," + // 7: fileName
                "\"FILE_LINK\" TEXT NOT NULL ," + // 8: fileLink
                "\"EVENT_ID\" INTEGER," + // 9: eventId
                "\"SECKEY\" INTEGER," + // 10: seckey
                "\"DIRTY\" INTEGER NOT NULL ," + // 11: dirty
                "\"DELETED\" INTEGER NOT NULL ," + // 12: deleted
                "\"STATUS\" INTEGER NOT NULL ," + // 13: status
                "\"TYPE\" INTEGER NOT NULL ," + // 14: type
                "\"IS_READ\" INTEGER NOT NULL );"); // 15: isRead
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Message entity) {
        DatabaseStatement stmtW = stmt;
        // Clearing first matters because a nullable field left unbound below must read as NULL,
        // not as the value bound for the previous entity on this reused statement.
        stmtW.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 as NULL, so SQLite assigns the next AUTOINCREMENT row
            // id.
            stmtW.bindLong(1, id);
        }

        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmtW.bindLong(2, serverId);
        }
        // Bind indices are 1-based, so ordinal 2 (partner) goes to parameter 3.
        stmtW.bindLong(3, entity.getPartner());

        Long child = entity.getChild();
        if (child != null) {
            stmtW.bindLong(4, child);
        }
        stmtW.bindLong(5, entity.getAuthor());
        // The date must be non-null and is stored as milliseconds since the epoch; a Date of 1500
        // ms is stored as 1500.
        stmtW.bindLong(6, entity.getDate().getTime());
        // Text, fileName and fileLink are bound without a null check, matching their NOT NULL
        // columns.
        stmtW.bindString(7, entity.getText());
        stmtW.bindString(8, entity.getFileName());
        stmtW.bindString(9, entity.getFileLink());
 
        Long eventId = entity.getEventId();
        if (eventId != null) {
            stmtW.bindLong(10, eventId);
        }
 
        Long seckey = entity.getSeckey();
        if (seckey != null) {
            stmtW.bindLong(11, seckey);
        }
        // Booleans are stored as 1 for true and 0 for false.
        stmtW.bindLong(12, entity.getDirty() ? 1L: 0L);
        stmtW.bindLong(13, entity.getDeleted() ? 1L: 0L);
        // The byte widens to long with its sign kept, so a status of -1 is stored as -1.
        stmtW.bindLong(14, entity.getStatus());
        stmtW.bindLong(15, entity.getType());
        stmtW.bindLong(16, entity.getIsRead() ? 1L: 0L);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Message entity) {
        // Same binding as the DatabaseStatement overload, for the raw Android statement; both must
        // keep the same parameter order.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(2, serverId);
        }
        stmt.bindLong(3, entity.getPartner());
 
        Long child = entity.getChild();
        if (child != null) {
            stmt.bindLong(4, child);
        }
        stmt.bindLong(5, entity.getAuthor());
        stmt.bindLong(6, entity.getDate().getTime());
        stmt.bindString(7, entity.getText());
        stmt.bindString(8, entity.getFileName());
        stmt.bindString(9, entity.getFileLink());
 
        Long eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindLong(10, eventId);
        }
 
        Long seckey = entity.getSeckey();
        if (seckey != null) {
            stmt.bindLong(11, seckey);
        }
        stmt.bindLong(12, entity.getDirty() ? 1L: 0L);
        stmt.bindLong(13, entity.getDeleted() ? 1L: 0L);
        stmt.bindLong(14, entity.getStatus());
        stmt.bindLong(15, entity.getType());
        stmt.bindLong(16, entity.getIsRead() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is in the first of this entity's columns; offset is where those columns start in
        // the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Creates an empty Message and fills it through the overload below.
        Message entity = new Message();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Nullable columns are checked with isNull first, because getLong on NULL would give 0
        // rather than null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setPartner(cursor.getLong(offset + 2));
        entity.setChild(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setAuthor(cursor.getLong(offset + 4));
        // Turns the stored milliseconds back into a Date.
        entity.setDate(new Date(cursor.getLong(offset + 5)));
        entity.setText(cursor.getString(offset + 6));
        entity.setFileName(cursor.getString(offset + 7));
        entity.setFileLink(cursor.getString(offset + 8));
        entity.setEventId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setSeckey(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        // Any non-zero value reads as true, the reverse of the 1/0 binding.
        entity.setDirty(cursor.getShort(offset + 11) != 0);
        entity.setDeleted(cursor.getShort(offset + 12) != 0);
        // The value is narrowed back to a byte, which restores any value that was written from a
        // byte.
        entity.setStatus((byte) cursor.getShort(offset + 13));
        entity.setType((byte) cursor.getShort(offset + 14));
        entity.setIsRead(cursor.getShort(offset + 15) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(Message entity, long rowId) {
        // Called after an insert with the row id SQLite assigned, so the in-memory entity gets the
        // same key as its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Message entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(Message entity) {
        // A non-null id means the entity already has a row key.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run update operations on Message rows.
        return true;
    }

   
}
