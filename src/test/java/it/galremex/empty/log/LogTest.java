/*
 * Tests the log screen and its database. Runs are written with TrashCleaner.logCleanRun, and
 * LogActivity is opened through open(), which holds back its background load so that the finished
 * load and the main thread's update can be checked separately. The tests then check the list rows,
 * the info and clean menu items, the empty-log view, and the upgrade of a version 1 table.
 */
package it.galremex.empty.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import it.galremex.empty.AppTestSupport;
import it.galremex.empty.LogDatabaseHelper;
import it.galremex.empty.MyApp;
import it.galremex.empty.R;
import it.galremex.empty.service.TrashCleaner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    MyApp app = (MyApp) RuntimeEnvironment.getApplication();

    private LogActivity open() throws Exception {
        // The load waits behind a held task, so that it ends in the background while the main
        // thread stands still; the adapter's list is still untouched then: only the main thread
        // fills it, and tells the list.
        CountDownLatch release = new CountDownLatch(1), loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        // Queued after the load on the same serial executor, so its countdown means the load has
        // finished in the background.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        release.countDown();
        loaded.await();
        assertEquals(0, activity.adapter.getItemCount());
        AppTestSupport.idleUntil(() -> activity.entries.size() > 0);
        AppTestSupport.idle(100);
        return activity;
    }

    /**
     * Counts through a new helper, so it sees what is committed to the database, not what the
     * activity holds.
     */
    private long rows() {
        SQLiteDatabase db = new LogDatabaseHelper(app).getReadableDatabase();
        return android.database.DatabaseUtils.queryNumEntries(db, LogDatabaseHelper.tableName);
    }

    @Test
    public void listsTheRunsAndCleansTheLog() throws Exception {
        // The first run has count 5 and no error, the second an error and no count; the rows below
        // read them in that logged order.
        TrashCleaner.logCleanRun(app, app, 5, 0, 0);
        TrashCleaner.logCleanRun(app, app, 0, 0, 20);
        LogActivity activity = open();

        RecyclerView list = activity.findViewById(R.id.recycler);
        // Two logged runs make three adapter items, and the first two children are the runs.
        assertEquals(3, list.getAdapter().getItemCount());
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("5", ((TextView) first.findViewById(R.id.count)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.error).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.count).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Clean asks for confirmation in a support AlertDialog; its positive button confirms, and
        // the idle lets the deletion and the switch to the no-log view finish.
        shadowOf(activity).clickMenuItem(R.id.clean);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_log).getVisibility());
        assertEquals(0, rows());
    }

    @Test
    public void emptyLogShowsNoLog() throws Exception {
        LogActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_log).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler).getVisibility());
    }

    @Test
    public void versionOneDatabaseIsUpgraded() {
        // The database trash is created by hand at version 1 with the old log table, which has no
        // error column; the helper's open must upgrade it before logCleanRun can store the error
        // read back below.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("trash"), null);
        old.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY, date LONG, time LONG, count INTEGER, method INTEGER, code TEXT)");
        old.setVersion(1);
        old.close();

        TrashCleaner.logCleanRun(app, app, 0, 0, 10);
        android.database.Cursor cursor = new LogDatabaseHelper(app).getReadableDatabase().rawQuery("SELECT error FROM log", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(10, cursor.getInt(0));
        cursor.close();
    }
}
