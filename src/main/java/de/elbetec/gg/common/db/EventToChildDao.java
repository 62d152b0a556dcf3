/*
 * Maps EventToChild link rows, each pairing a child id with an event id, to and from the
 * EVENT_TO_CHILD table for greenDAO. The table has an autoincrement key plus two required integer
 * columns. bindValues writes them at statement indexes 1 to 3, and readEntity reads them at cursor
 * offset + 0 to + 2.
 */
package de.elbetec.gg.common.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.android.gms.internal.measurement.N_2;

import de.elbetec.gg.model.EventToChild;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "EVENT_TO_CHILD".
 */
public class EventToChildDao extends AbstractDao<EventToChild, Long> {

    /**
     * Table name, the same one used in the CREATE and DROP statements below.
     */
    public static final String TABLENAME = "EVENT_TO_CHILD";

    /**
     * Properties of entity EventToChild.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * Only the key is a boxed Long that can be null; ChildId and EventId are primitive long,
         * so they always carry a value.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ChildId = new Property(1, long.class, "childId", false, "CHILD_ID");
        public final static Property EventId = new Property(2, long.class, "eventId", false, "EVENT_ID");
    }


    public EventToChildDao(DaoConfig config) {
        super(config, null);
    }

    public EventToChildDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as is instead of raising an error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // No UNIQUE or foreign-key constraint is declared, so the same child and event pair can be
        // inserted more than once, as long as both ids are present.
        db.execSQL(N_2.h("CREATE TABLE ", constraint, "\"EVENT_TO_CHILD\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CHILD_ID\" INTEGER NOT NULL ," + // 1: childId
                "\"EVENT_ID\" INTEGER NOT NULL );")); // 2: eventId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = N_2.j(ifExists ? "IF EXISTS " : "", new StringBuilder("DROP TABLE "), "\"EVENT_TO_CHILD\"");
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, EventToChild entity) {
        // Clearing keeps a skipped id bind as NULL instead of the previous entity's key when the
        // statement is reused.
        stmt.clearBindings();

        // A null id lets SQLite assign the AUTOINCREMENT key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getChildId());
        stmt.bindLong(3, entity.getEventId());
    }

    @Override
    public final void bindValues(DatabaseStatement statement, EventToChild entity) {
        // Same bindings as the SQLiteStatement overload through greenDAO's Database abstraction;
        // keep both in step.
        DatabaseStatement stmt = statement;
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getChildId());
        stmt.bindLong(3, entity.getEventId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id at the starting column yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public EventToChild readEntity(Cursor cursor, int offset) {
        EventToChild entity = new EventToChild();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, EventToChild entity, int offset) {
        // With offset 4, for example, childId comes from cursor column 5 and eventId from column
        // 6.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChildId(cursor.getLong(offset + 1));
        entity.setEventId(cursor.getLong(offset + 2));
    }

    @Override
    public final Long updateKeyAfterInsert(EventToChild entity, long rowId) {
        // Writes the SQLite row id back after an insert; rowId 7 sets the entity's id to 7.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(EventToChild entity) {
        // A null entity yields null rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(EventToChild entity) {
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }

}
