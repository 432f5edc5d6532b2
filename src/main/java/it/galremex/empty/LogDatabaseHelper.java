/*
 * SQLite helper for a database holding one log table. Each row stores date, time, count, method,
 * code and error columns under an integer id. A fresh install creates the full table at schema
 * version 2, while a database still at version 1 gets the error column added by onUpgrade.
 */
package it.galremex.empty;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDatabaseHelper extends SQLiteOpenHelper {

    public static String tableName = "log";
    private static String databaseName = "trash";

    public LogDatabaseHelper(Context context) {
        // The version number 2 is what makes SQLiteOpenHelper call onUpgrade on databases created
        // at version 1.
        super(context, databaseName, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String CREATE_TABLE =
                "CREATE TABLE " + tableName +
                        " (id INTEGER PRIMARY KEY" +
                        ", date LONG" +
                        ", time LONG" +
                        ", count INTEGER" +
                        ", method INTEGER" +
                        ", code TEXT" +
                        ", error INTEGER" +
                        ")";

        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Only the 1 to 2 step is handled; any other old version passes through with no schema
        // change.
        if(oldVersion == 1) {
            String UPGRADE_DB = "ALTER TABLE "+ tableName +" ADD COLUMN error INTEGER";
            sqLiteDatabase.execSQL(UPGRADE_DB);
        }

    }
}
