package de.elbetec.gg.common.db;

import android.content.Context;

/**
 * Opens (and on first use creates) the app's database file.
 */
public class DBHelper extends DaoMaster.OpenHelper {

    public DBHelper(Context context, String name) {
        // name is the database file name; the version comes from DaoMaster.SCHEMA_VERSION.
        super(context, name);
    }
}
