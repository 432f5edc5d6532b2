/*
 * Drives the daily automatic clean from alarm to log row. setUp signs in and gives the local
 * DriveServer three trashed files: two 10 and 8 days old, one 1 day old. fireAlarm schedules and
 * fires the alarm, then builds TrashService from the intent its receiver started. run executes the
 * service's work on a worker thread and returns the one log row as count, method and error. Each
 * test sets Wi-Fi, charging or the server's answers, then checks the files left, that row and the
 * next alarm.
 */
package it.galremex.empty.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;

import drivestub.DriveServer;
import it.galremex.empty.AppTestSupport;
import it.galremex.empty.LogDatabaseHelper;
import it.galremex.empty.MyApp;

@RunWith(RobolectricTestRunner.class)
public class AutomaticCleanTest {
    MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    DriveServer drive;
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() throws Exception {
        AppTestSupport.signedIn();
        drive = AppTestSupport.startDrive();
        long now = System.currentTimeMillis();
        drive.addFile("old1", "a.txt", now - 10 * AppTestSupport.DAY, true);
        drive.addFile("old2", "b.txt", now - 8 * AppTestSupport.DAY, true);
        drive.addFile("new", "c.txt", now - AppTestSupport.DAY, true);
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    private void onWifi() {
        // Without this call the shadow's default active network, a mobile one, stays in place,
        // which mobileDataStopsTheRun relies on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void charging() {
        // Sticky, so a later registerReceiver with a null receiver for this action still returns
        // it; batteryNotChargingStopsTheRun never sends it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    }

    /** Schedules the daily cleanup, fires the alarm and creates the service that the receiver starts. */
    private ServiceController<TrashService> fireAlarm() throws Exception {
        AlarmScheduler.scheduleDailyCleanup(app);
        // The shadow never fires alarms by itself, so the test sends the operation PendingIntent
        // as the alarm would at its time.
        alarms.getNextScheduledAlarm().operation.send();
        AppTestSupport.idle(100);
        // The shadow only records startService, so the service is built below from that same
        // intent and only created; run does the work.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrashService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(TrashService.class, started).create();
    }

    /** Runs the service's work off the main thread, as IntentService does, until the run is logged. */
    private int[] run(ServiceController<TrashService> service) throws Exception {
        Thread worker = new Thread(() -> service.get().onHandleIntent(service.getIntent()));
        worker.start();
        // idleUntil instead of join keeps the main looper turning while the worker runs, so work
        // it posts to the main thread can finish.
        AppTestSupport.idleUntil(() -> !worker.isAlive());

        SQLiteDatabase db = new LogDatabaseHelper(app).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT count, method, error FROM log", null);
        // Each test starts with an empty database, so exactly one row means the run logged once.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        int[] row = {cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)};
        cursor.close();
        return row;
    }

    @Test
    public void dailyAlarmDeletesTheOldTrashedFilesAndLogsTheRun() throws Exception {
        onWifi();
        charging();
        int[] row = run(fireAlarm());

        assertFalse(drive.hasFile("old1"));
        assertFalse(drive.hasFile("old2"));
        assertTrue(drive.hasFile("new"));
        assertEquals(2, row[0]);
        assertEquals(0, row[1]);
        assertEquals(0, row[2]);
        // A finished run leaves the alarm set at the scheduler's own next run time, computed from
        // the same preferences.
        assertEquals(AlarmScheduler.nextRunTime(PreferenceManager.getDefaultSharedPreferences(app)),
                alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void mobileDataStopsTheRun() throws Exception {
        charging();
        int[] row = run(fireAlarm());

        assertEquals(20, row[2]);
        assertTrue(drive.hasFile("old1"));
    }

    @Test
    public void batteryNotChargingStopsTheRun() throws Exception {
        onWifi();
        int[] row = run(fireAlarm());

        assertEquals(10, row[2]);
        assertTrue(drive.hasFile("old1"));
    }

    @Test
    public void refusedDeletesAreLoggedAsAnErrorAndWaitForTheNextDay() throws Exception {
        onWifi();
        charging();
        // A Drive that lists an old trashed file and refuses to delete it, as it does for a file
        // that the user may not delete.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            // GET is the listing; the DELETE that follows gets 403 with a Drive-style error body.
            boolean list = exchange.getRequestMethod().equals("GET");
            byte[] body = (list ? "{\"files\":[{\"id\":\"old1\",\"name\":\"a.txt\",\"modifiedTime\":\"2020-01-01T00:00:00.000Z\"}]}"
                    : "{\"error\":{\"code\":403,\"message\":\"insufficientFilePermissions\"}}").getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(list ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        // commit writes synchronously, so the URL is stored before the alarm fires and the service
        // starts its work.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("driveRootUrl", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/").commit();
        int[] row = run(fireAlarm());
        // Stopped only after run returns, since the service talks to it until the worker ends.
        refusing.stop(0);

        // A refused delete still ends with a logged error and the daily alarm set for the next run
        // time.
        assertEquals(50, row[2]);
        assertEquals(AlarmScheduler.nextRunTime(PreferenceManager.getDefaultSharedPreferences(app)),
                alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void notificationStopEndsTheRunLogged() throws Exception {
        onWifi();
        charging();
        ServiceController<TrashService> service = fireAlarm();
        // Presses the first action of the foreground notification before the work starts; the idle
        // delivers its PendingIntent.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        AppTestSupport.idle(100);

        int[] row = run(service);
        // The stopped run logs no deletions and no error, keeps the files, and leaves
        // manualStopRequested false afterwards.
        assertEquals(0, row[0]);
        assertEquals(0, row[2]);
        assertTrue(drive.hasFile("old1"));
        assertFalse(app.manualStopRequested);
    }
}
