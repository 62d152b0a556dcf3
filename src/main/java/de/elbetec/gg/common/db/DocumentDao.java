/*
 * Maps Document entities to rows of the DOCUMENT table for greenDAO, and rows back to entities.
 * createTable and dropTable run DDL on a Database. The two bindValues overloads write an entity's
 * fields into a prepared statement in column order. readKey and the readEntity overloads read one
 * row from a cursor, starting at a given column offset. The Properties ordinals, the CREATE TABLE
 * column list, the bind indexes and the cursor offsets are all positional, so a column change must
 * update all four consistently.
 */
package de.elbetec.gg.common.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.android.gms.internal.measurement.N_2;

import de.elbetec.gg.model.Document;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DOCUMENT".
 */
public class DocumentDao extends AbstractDao<Document, Long> {

    /**
     * Table name, the same one used in the CREATE and DROP statements below.
     */
    public static final String TABLENAME = "DOCUMENT";

    /**
     * Properties of entity Document.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key (the true flag), stored in "_id". Property ordinal n is
         * bound at statement index n + 1 and read at cursor column offset + n.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Text = new Property(1, String.class, "text", false, "TEXT");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Notes = new Property(4, String.class, "notes", false, "NOTES");
        /**
         * Dates are kept in INTEGER columns as epoch milliseconds. They are written with getTime()
         * and rebuilt with new Date(long).
         */
        public final static Property From = new Property(5, java.util.Date.class, "from", false, "FROM");
        public final static Property To = new Property(6, java.util.Date.class, "to", false, "TO");
        /**
         * Apart from the key, CATEGORY_ID is the only column the table allows to be NULL, matching
         * its Long type and the null check in bindValues.
         */
        public final static Property CategoryId = new Property(7, Long.class, "categoryId", false, "CATEGORY_ID");
        public final static Property FileName = new Property(8, String.class, "fileName", false, "FILE_NAME");
        public final static Property FileLink = new Property(9, String.class, "fileLink", false, "FILE_LINK");
    }


    /**
     * Session-less constructor; it passes null as the session to the base class.
     */
    public DocumentDao(DaoConfig config) {
        super(config, null);
    }

    public DocumentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists is a no-op instead of an
        // error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT on _id lets SQLite assign the key when the id parameter stays unbound.
        // Every column except _id and CATEGORY_ID is NOT NULL.
        db.execSQL(N_2.h("CREATE TABLE ", constraint, "\"DOCUMENT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TEXT\" TEXT NOT NULL ," + // 1: text
                "\"TITLE\" TEXT NOT NULL ," + // 2: title
                "\"DESCRIPTION\" TEXT NOT NULL ," + // 3: description
                "\"NOTES\" TEXT NOT NULL ," + // 4: notes
                "\"FROM\" INTEGER NOT NULL ," + // 5: from
                "\"TO\" INTEGER NOT NULL ," + // 6: to
                "\"CATEGORY_ID\" INTEGER," + // 7: categoryId
                "\"FILE_NAME\" TEXT NOT NULL ," + // 8: fileName
                "\"FILE_LINK\" TEXT NOT NULL );")); // 9: fileLink
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that does not exist raises no error.
        String sql = N_2.j(ifExists ? "IF EXISTS " : "", new StringBuilder("DROP TABLE "), "\"DOCUMENT\"");
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Document entity) {
        // Clearing first matters because statements are reused: a skipped nullable bind (id or
        // categoryId) then leaves NULL instead of the previous entity's value.
        stmt.clearBindings();

        // A null id leaves parameter 1 NULL, so SQLite assigns the next AUTOINCREMENT key, which
        // updateKeyAfterInsert then stores on the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // SQLiteStatement.bindString rejects null, so text, title, description, notes, fileName
        // and fileLink must be set before an insert, matching their NOT NULL columns.
        stmt.bindString(2, entity.getText());
        stmt.bindString(3, entity.getTitle());
        stmt.bindString(4, entity.getDescription());
        stmt.bindString(5, entity.getNotes());
        // getTime() is called directly, so From and To must be non-null; a date of 1000 ms after
        // the epoch is stored as 1000.
        stmt.bindLong(6, entity.getFrom().getTime());
        stmt.bindLong(7, entity.getTo().getTime());

        Long categoryId = entity.getCategoryId();
        if (categoryId != null) {
            stmt.bindLong(8, categoryId);
        }
        stmt.bindString(9, entity.getFileName());
        stmt.bindString(10, entity.getFileLink());
    }

    @Override
    public final void bindValues(DatabaseStatement statement, Document entity) {
        // Same column-to-index mapping as the SQLiteStatement overload, but through greenDAO's
        // Database abstraction; both overloads must change together.
        DatabaseStatement stmt = statement;
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getText());
        stmt.bindString(3, entity.getTitle());
        stmt.bindString(4, entity.getDescription());
        stmt.bindString(5, entity.getNotes());
        stmt.bindLong(6, entity.getFrom().getTime());
        stmt.bindLong(7, entity.getTo().getTime());

        Long categoryId = entity.getCategoryId();
        if (categoryId != null) {
            stmt.bindLong(8, categoryId);
        }
        stmt.bindString(9, entity.getFileName());
        stmt.bindString(10, entity.getFileLink());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, which lets a query place it
        // after other columns. A NULL _id yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Document readEntity(Cursor cursor, int offset) {
        Document entity = new Document();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Document entity, int offset) {
        // Each column is read at offset plus its property ordinal; with offset 3, for example, the
        // title comes from cursor column 5.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setText(cursor.getString(offset + 1));
        entity.setTitle(cursor.getString(offset + 2));
        entity.setDescription(cursor.getString(offset + 3));
        entity.setNotes(cursor.getString(offset + 4));
        // No null check is needed here, because FROM and TO are NOT NULL and always hold
        // milliseconds.
        entity.setFrom(new Date(cursor.getLong(offset + 5)));
        entity.setTo(new Date(cursor.getLong(offset + 6)));
        entity.setCategoryId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setFileName(cursor.getString(offset + 8));
        entity.setFileLink(cursor.getString(offset + 9));
    }

    @Override
    public final Long updateKeyAfterInsert(Document entity, long rowId) {
        // greenDAO calls this after an insert with the row id SQLite assigned; for example, rowId
        // 42 sets the entity's id to 42.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Document entity) {
        // A null entity yields null rather than an exception; hasKey has no such guard.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Document entity) {
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }

}
