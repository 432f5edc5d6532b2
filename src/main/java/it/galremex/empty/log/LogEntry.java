/*
 * Holds one row of LogActivity's grouped query, or the trailing footer entry that carries only the
 * largest count; errorCode stays 0 unless the row has a non-NULL error.
 */
package it.galremex.empty.log;

import android.database.Cursor;

public class LogEntry
{
    public boolean isFooter;
    public int method;
    public int id;
    public int count;
    public int errorCode;
    public long time;
    public long date;

    // Initialize a footer log entry
    LogEntry(int maxCount)
    {
        this.count = maxCount;
        this.errorCode = 0;
        this.isFooter = true;
    }

    // Initialize log entry from a cursor
    LogEntry(Cursor cursor)
    {
        errorCode = 0;
        isFooter = false;

        date = cursor.getLong(cursor.getColumnIndex("date"));
        time = cursor.getLong(cursor.getColumnIndex("time"));
        count = cursor.getInt(cursor.getColumnIndex("count"));
        method = cursor.getInt(cursor.getColumnIndex("method"));

        // A NULL error column leaves errorCode at 0, which LogAdapter shows as a count rather than
        // an error icon.
        if (!cursor.isNull(cursor.getColumnIndex("error")))
            errorCode = cursor.getInt(cursor.getColumnIndex("error"));

        id = cursor.getInt(cursor.getColumnIndex("id"));
    }
}
