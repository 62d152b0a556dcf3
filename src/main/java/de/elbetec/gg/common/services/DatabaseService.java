/*
 * Opens the app's gg.db database once at construction and hands out a single DAO session built on
 * it.
 */
package de.elbetec.gg.common.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.elbetec.gg.common.db.DBHelper;
import de.elbetec.gg.common.db.DaoMaster;
import de.elbetec.gg.common.db.DaoSession;

import org.greenrobot.greendao.database.Database;

public class DatabaseService {
    public Database db;
    private DaoSession defaultSession;
    private DBHelper helper;
    private static final String TAG = "DatabaseServie";

    public DatabaseService(Context context) {
        // Any failure is only logged and leaves db and defaultSession null, so getDefSession can
        // return null. Write-ahead logging is switched on only when the raw database is an Android
        // SQLiteDatabase.
        try {
            Log.i(TAG, "call DaoMaster");
            helper = new DBHelper(context, "gg.db");
            db = helper.getWritableDb();
            if (db.getRawDatabase() instanceof SQLiteDatabase) {
                ((SQLiteDatabase) db.getRawDatabase()).enableWriteAheadLogging();
            }
            defaultSession = new DaoMaster(db).newSession();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public DaoSession getDefSession() {
        return defaultSession;
    }
}
