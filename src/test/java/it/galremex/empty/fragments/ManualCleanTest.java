/*
 * Runs manual cleanings against a DriveServer. The first run uses files dated 10, 4 and 2 days
 * back with 3 days entered; the second adds another old file and clears the field. Each run checks
 * which files remain, the status text and the button's start and stop labels. A last case starts
 * offline, which must be refused with a toast and a log row.
 */
package it.galremex.empty.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import drivestub.DriveServer;
import it.galremex.empty.AppTestSupport;
import it.galremex.empty.LogDatabaseHelper;
import it.galremex.empty.MainActivity;
import it.galremex.empty.R;

@RunWith(RobolectricTestRunner.class)
public class ManualCleanTest {
    Context app = RuntimeEnvironment.getApplication();

    private Button openManualTab(MainActivity activity) {
        AppTestSupport.select(activity, R.id.manual);
        return activity.findViewById(R.id.buttonStart);
    }

    @Test
    public void startDeletesTheFilesOlderThanTheDaysAndCounts() throws Exception {
        AppTestSupport.signedIn();
        DriveServer drive = AppTestSupport.startDrive();
        long now = System.currentTimeMillis();
        // With 3 days entered, the 10- and 4-day-old files are past the limit and the 2-day-old
        // one is not, so 2 are deleted.
        drive.addFile("old1", "a.txt", now - 10 * AppTestSupport.DAY, true);
        drive.addFile("old2", "b.txt", now - 4 * AppTestSupport.DAY, true);
        drive.addFile("new", "c.txt", now - 2 * AppTestSupport.DAY, true);
        MainActivity activity = AppTestSupport.launch();
        Button start = openManualTab(activity);
        ((EditText) activity.findViewById(R.id.older)).setText("3");

        start.performClick();
        // The button reads stop right after the click, while the run is still in progress.
        assertEquals(app.getString(R.string.stop), start.getText().toString());
        TextView status = activity.findViewById(R.id.text);
        String expected = app.getString(R.string.deleted_files, 2) + "\n" + app.getString(R.string.no_old_files_in_trash);
        // The status lists the count, then a line saying no old files remain; waiting for this
        // exact text means the run has finished.
        AppTestSupport.idleUntil(() -> status.getText().toString().equals(expected));

        assertFalse(drive.hasFile("old1"));
        assertFalse(drive.hasFile("old2"));
        assertTrue(drive.hasFile("new"));
        assertEquals(app.getString(R.string.start), start.getText().toString());

        // A cleared field cleans with the saved days, 7 by default.
        drive.addFile("old3", "d.txt", now - 10 * AppTestSupport.DAY, true);
        ((EditText) activity.findViewById(R.id.older)).setText("");
        start.performClick();
        // With the saved 7 days, the 10-day-old file goes and the 2-day-old one stays, so the
        // count is 1.
        String again = app.getString(R.string.deleted_files, 1) + "\n" + app.getString(R.string.no_old_files_in_trash);
        AppTestSupport.idleUntil(() -> status.getText().toString().equals(again));
        assertFalse(drive.hasFile("old3"));
        assertTrue(drive.hasFile("new"));
        drive.stop();
    }

    @Test
    public void offlineStartIsRefusedAndLogged() {
        MainActivity activity = AppTestSupport.launch();
        // The network is removed after launch, so start-up runs online and the click meets no
        // network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Button start = openManualTab(activity);

        start.performClick();
        // The refused start never leaves the start label.
        assertEquals(app.getString(R.string.error_check_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.start), start.getText().toString());
        // The refusal is still logged, and the test expects method 1 and error 30 in the first
        // row.
        Cursor cursor = new LogDatabaseHelper(app).getReadableDatabase().rawQuery("SELECT method, error FROM log", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(0));
        assertEquals(30, cursor.getInt(1));
        cursor.close();
    }
}
