/*
 * Maps Event entities to rows of the EVENT table for greenDAO, and rows back to entities. Dates
 * are stored as epoch milliseconds, booleans as 1 or 0, and byte fields as integers. The two
 * bindValues overloads write fields at statement indexes ordinal + 1; the readEntity overloads
 * read them at cursor offset + ordinal. Nullable fields are bound only when set and are read
 * through isNull checks, so a missing value round-trips as null. Every positional list here
 * (Properties, CREATE TABLE, binds, reads) must stay in the same order.
 */
package de.elbetec.gg.common.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.android.gms.internal.measurement.N_2;

import de.elbetec.gg.model.Event;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "EVENT".
 */
public class EventDao extends AbstractDao<Event, Long> {

    /**
     * Table name, the same one used in the CREATE and DROP statements below.
     */
    public static final String TABLENAME = "EVENT";

    /**
     * Properties of entity Event.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * The local primary key is "_id"; serverId, below, is a separate nullable column that is
         * not the key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ServerId = new Property(1, Long.class, "serverId", false, "SERVER_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        /**
         * AUTHOR is declared Long but its column is NOT NULL, and bindValues binds it without a
         * null check, so it must be set before an insert.
         */
        public final static Property Author = new Property(3, Long.class, "author", false, "AUTHOR");
        public final static Property Start = new Property(4, java.util.Date.class, "start", false, "START");
        public final static Property End = new Property(5, java.util.Date.class, "end", false, "END");
        /**
         * Boolean properties are stored in INTEGER columns as 1 for true and 0 for false.
         */
        public final static Property AllDay = new Property(6, boolean.class, "allDay", false, "ALL_DAY");
        public final static Property Repeated = new Property(7, boolean.class, "repeated", false, "REPEATED");
        /**
         * FREQUENCY, INTERVAL, UNTIL, CREATED, EXCLUDE and PERSON are the nullable non-key
         * columns; each has a null check in bindValues and readEntity.
         */
        public final static Property Frequency = new Property(8, String.class, "frequency", false, "FREQUENCY");
        public final static Property Interval = new Property(9, Integer.class, "interval", false, "INTERVAL");
        public final static Property Until = new Property(10, java.util.Date.class, "until", false, "UNTIL");
        public final static Property Created = new Property(11, java.util.Date.class, "created", false, "CREATED");
        public final static Property Exclude = new Property(12, String.class, "exclude", false, "EXCLUDE");
        public final static Property Notes = new Property(13, String.class, "notes", false, "NOTES");
        public final static Property Seckey = new Property(14, int.class, "seckey", false, "SECKEY");
        public final static Property Type = new Property(15, String.class, "type", false, "TYPE");
        public final static Property Person = new Property(16, Long.class, "person", false, "PERSON");
        public final static Property Dirty = new Property(17, boolean.class, "dirty", false, "DIRTY");
        public final static Property Deleted = new Property(18, boolean.class, "deleted", false, "DELETED");
        /**
         * Byte values are stored in INTEGER columns and narrowed back to byte on read.
         */
        public final static Property DeletedByPartner = new Property(19, byte.class, "deletedByPartner", false, "DELETED_BY_PARTNER");
        public final static Property Status = new Property(20, byte.class, "status", false, "STATUS");
        public final static Property IsRead = new Property(21, boolean.class, "isRead", false, "IS_READ");
    }


    public EventDao(DaoConfig config) {
        super(config, null);
    }

    public EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as is instead of raising an error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The NOT NULL columns here are exactly the fields that bindValues binds without a null
        // check.
        db.execSQL(N_2.h("CREATE TABLE ", constraint, "\"EVENT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERVER_ID\" INTEGER," + // 1: serverId
                "\"TITLE\" TEXT NOT NULL ," + // 2: title
                "\"AUTHOR\" INTEGER NOT NULL ," + // 3: author
                "\"START\" INTEGER NOT NULL ," + // 4: start
                "\"END\" INTEGER NOT NULL ," + // 5: end
                "\"ALL_DAY\" INTEGER NOT NULL ," + // 6: allDay
                "\"REPEATED\" INTEGER NOT NULL ," + // 7: repeated
                "\"FREQUENCY\" TEXT," + // 8: frequency
                "\"INTERVAL\" INTEGER," + // 9: interval
                "\"UNTIL\" INTEGER," + // 10: until
                "\"CREATED\" INTEGER," + // 11: created
                "\"EXCLUDE\" TEXT," + // 12: exclude
                "\"NOTES\" TEXT NOT NULL ," + // 13: notes
                "\"SECKEY\" INTEGER NOT NULL ," + // 14: seckey
                "\"TYPE\" TEXT NOT NULL ," + // 15: type
                "\"PERSON\" INTEGER," + // 16: person
                "\"DIRTY\" INTEGER NOT NULL ," + // 17: dirty
                "\"DELETED\" INTEGER NOT NULL ," + // 18: deleted
                "\"DELETED_BY_PARTNER\" INTEGER NOT NULL ," + // 19: deletedByPartner
                "\"STATUS\" INTEGER NOT NULL ," + // 20: status
                "\"IS_READ\" INTEGER NOT NULL );")); // 21: isRead
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that does not exist raises no error.
        String sql = N_2.j(ifExists ? "IF EXISTS " : "", new StringBuilder("DROP TABLE "), "\"EVENT\"");
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Event entity) {
        // Clearing is required because statements are reused: parameters skipped for null values
        // (1, 2, 9 to 13, 17) must read as NULL, not as the previous entity's values.
        stmt.clearBindings();

        // A null id leaves _id unbound, so SQLite assigns a new AUTOINCREMENT key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(2, serverId);
        }
        stmt.bindString(3, entity.getTitle());
        // The author is bound without a null check, so a missing author fails here rather than
        // being stored as NULL.
        stmt.bindLong(4, entity.getAuthor());
        // Start and end are dereferenced directly and must be non-null; each is stored as epoch
        // milliseconds.
        stmt.bindLong(5, entity.getStart().getTime());
        stmt.bindLong(6, entity.getEnd().getTime());
        // Booleans become 1L or 0L, for example allDay true is stored as 1.
        stmt.bindLong(7, entity.getAllDay() ? 1L : 0L);
        stmt.bindLong(8, entity.getRepeated() ? 1L : 0L);

        String frequency = entity.getFrequency();
        if (frequency != null) {
            stmt.bindString(9, frequency);
        }

        // The Integer interval is widened to long for binding; a null interval leaves INTERVAL
        // NULL.
        Integer interval = entity.getInterval();
        if (interval != null) {
            stmt.bindLong(10, interval);
        }

        // Optional dates are stored as milliseconds only when present; otherwise the parameter
        // stays NULL after clearBindings.
        Date until = entity.getUntil();
        if (until != null) {
            stmt.bindLong(11, until.getTime());
        }

        Date created = entity.getCreated();
        if (created != null) {
            stmt.bindLong(12, created.getTime());
        }

        String exclude = entity.getExclude();
        if (exclude != null) {
            stmt.bindString(13, exclude);
        }
        // Notes and type go through bindString, which rejects null, matching their NOT NULL
        // columns.
        stmt.bindString(14, entity.getNotes());
        stmt.bindLong(15, entity.getSeckey());
        stmt.bindString(16, entity.getType());

        Long person = entity.getPerson();
        if (person != null) {
            stmt.bindLong(17, person);
        }
        stmt.bindLong(18, entity.getDirty() ? 1L : 0L);
        stmt.bindLong(19, entity.getDeleted() ? 1L : 0L);
        // Bytes widen to long keeping their sign, so a status of -1 is stored as -1.
        stmt.bindLong(20, entity.getDeletedByPartner());
        stmt.bindLong(21, entity.getStatus());
        stmt.bindLong(22, entity.getIsRead() ? 1L : 0L);
    }

    @Override
    public final void bindValues(DatabaseStatement statement, Event entity) {
        // Mirrors the SQLiteStatement overload index for index through greenDAO's Database
        // abstraction; both must change together.
        DatabaseStatement stmt = statement;
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(2, serverId);
        }
        stmt.bindString(3, entity.getTitle());
        stmt.bindLong(4, entity.getAuthor());
        stmt.bindLong(5, entity.getStart().getTime());
        stmt.bindLong(6, entity.getEnd().getTime());
        stmt.bindLong(7, entity.getAllDay() ? 1L : 0L);
        stmt.bindLong(8, entity.getRepeated() ? 1L : 0L);

        String frequency = entity.getFrequency();
        if (frequency != null) {
            stmt.bindString(9, frequency);
        }

        Integer interval = entity.getInterval();
        if (interval != null) {
            stmt.bindLong(10, interval);
        }

        Date until = entity.getUntil();
        if (until != null) {
            stmt.bindLong(11, until.getTime());
        }

        Date created = entity.getCreated();
        if (created != null) {
            stmt.bindLong(12, created.getTime());
        }

        String exclude = entity.getExclude();
        if (exclude != null) {
            stmt.bindString(13, exclude);
        }
        stmt.bindString(14, entity.getNotes());
        stmt.bindLong(15, entity.getSeckey());
        stmt.bindString(16, entity.getType());

        Long person = entity.getPerson();
        if (person != null) {
            stmt.bindLong(17, person);
        }
        stmt.bindLong(18, entity.getDirty() ? 1L : 0L);
        stmt.bindLong(19, entity.getDeleted() ? 1L : 0L);
        stmt.bindLong(20, entity.getDeletedByPartner());
        stmt.bindLong(21, entity.getStatus());
        stmt.bindLong(22, entity.getIsRead() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id at the entity's starting column and returns null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Event readEntity(Cursor cursor, int offset) {
        Event entity = new Event();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // Column index is offset + ordinal; with offset 0, exclude is read from column 12 and
        // isRead from column 21.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // The isNull check keeps a NULL server id as null instead of turning it into a number.
        entity.setServerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTitle(cursor.getString(offset + 2));
        entity.setAuthor(cursor.getLong(offset + 3));
        entity.setStart(new Date(cursor.getLong(offset + 4)));
        entity.setEnd(new Date(cursor.getLong(offset + 5)));
        // Any non-zero stored value reads as true; only 0 reads as false.
        entity.setAllDay(cursor.getShort(offset + 6) != 0);
        entity.setRepeated(cursor.getShort(offset + 7) != 0);
        entity.setFrequency(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setInterval(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        // NULL dates stay null; stored milliseconds are turned back into Date objects.
        entity.setUntil(cursor.isNull(offset + 10) ? null : new Date(cursor.getLong(offset + 10)));
        entity.setCreated(cursor.isNull(offset + 11) ? null : new Date(cursor.getLong(offset + 11)));
        entity.setExclude(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setNotes(cursor.getString(offset + 13));
        entity.setSeckey(cursor.getInt(offset + 14));
        entity.setType(cursor.getString(offset + 15));
        entity.setPerson(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setDirty(cursor.getShort(offset + 17) != 0);
        entity.setDeleted(cursor.getShort(offset + 18) != 0);
        // The short is cast to byte, so values outside -128 to 127 wrap; a stored 300, for
        // example, becomes 44.
        entity.setDeletedByPartner((byte) cursor.getShort(offset + 19));
        entity.setStatus((byte) cursor.getShort(offset + 20));
        entity.setIsRead(cursor.getShort(offset + 21) != 0);
    }

    @Override
    public final Long updateKeyAfterInsert(Event entity, long rowId) {
        // Stores the SQLite-assigned row id on the entity after an insert and returns it as the
        // key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Event entity) {
        // A null entity yields null; hasKey below would throw for null instead.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Event entity) {
        // The entity counts as keyed once it has an id, either from a load or from
        // updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }

}
