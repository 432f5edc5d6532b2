/*
 * Deletes files from the signed-in user's Google Drive trash whose modified time is older than a
 * retention period. It records every outcome as a row in the local log database.
 * CleanTask.cleanTrash runs on the AsyncTask worker, returns a status code, and resetCleaning then
 * runs in onPostExecute. State is shared through the MyApp object: runningMethod marks a busy run,
 * runCode tags a run chain, deletedToday holds the daily total, manualStopRequested asks for a
 * stop, and logChanged marks new log rows. Follow-up runs are armed through AlarmScheduler, either
 * as a 2 s retry or as the next daily run.
 */
package it.galremex.empty.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import it.galremex.empty.AppUtils;
import it.galremex.empty.LogDatabaseHelper;
import it.galremex.empty.MyApp;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class TrashCleaner {

    /**
     * These scopes are requested for the OAuth credential; the full DRIVE scope is what allows
     * deleting trashed files.
     */
    private static final String[] driveScopes = {DriveScopes.DRIVE_METADATA, DriveScopes.DRIVE, DriveScopes.DRIVE_FILE};

    private static void logCleanRun(MyApp app, Context context, int count, int cleanMethod) {
        logCleanRun(app, context, count, cleanMethod, 0);
    }

    /**
     * Error code 0 means a normal run. "time" is seconds since midnight, so 14:05:30 gives 30 +
     * 300 + 50400 = 50730. "date" is local midnight of today in epoch seconds.
     */
    public static void logCleanRun(MyApp app, Context context, int count, int cleanMethod, int errorCode) {
        SQLiteDatabase db = new LogDatabaseHelper(context).getWritableDatabase();

        Calendar calendar = Calendar.getInstance();
        // Milliseconds are cleared so the midnight value divides exactly into whole seconds.
        calendar.set(Calendar.MILLISECOND, 0);

        ContentValues values = new ContentValues();

        values.put("count", count);
        values.put("method", cleanMethod);
        // runCode tags every log row of one run chain. Retries keep it, and it is cleared
        // whenever the chain ends with a daily reschedule.
        values.put("code", app.runCode);
        values.put("time", calendar.get(Calendar.SECOND) + (calendar.get(Calendar.MINUTE) * 60) + (calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60));

        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        values.put("date", calendar.getTimeInMillis() / 1000);

        values.put("error", errorCode);

        db.insert(LogDatabaseHelper.tableName, null, values);

        // A helper and connection are opened and closed on each call.
        db.close();

        app.logChanged = true;
    }

    public static class CleanTask extends AsyncTask {
        private WeakReference<Context> contextRef;
        private int method;
        /**
         * -1 means the preference is read later. After the first listing, the field holds
         * milliseconds instead of days.
         */
        private long retention = -1;
        MyApp app;
        Context context;

        /**
         * Leaves retention at -1, so the "olderThan" preference decides the age.
         */
        CleanTask(Context context, int method) {
            this.contextRef = new WeakReference<>(context);
            this.context = context;
            this.method = method;
        }

        public CleanTask(Context context, int method, int retentionDays) {
            this.contextRef = new WeakReference<>(context);
            this.context = context;
            this.method = method;
            this.retention = retentionDays;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return cleanTrash();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Status codes from cleanTrash: 5 for a finished run or one stopped by a gate, 10 for
            // an empty trash or a failed run, 15 for no account, 20 for a manual stop, 25 for
            // method 1 reaching a file that is too new, and 30 for busy.
            resetCleaning((Integer) result);
        }

        protected Integer cleanTrash(Void... params) {

            Context context = contextRef.get();

            // The result is cast to MyApp below, so it must resolve to the application object.
            context = (context.getApplicationContext() != null) ? context.getApplicationContext() : this.context;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            app = (MyApp) context;

            // runningMethod is the busy marker: -1 means idle, and any other value means
            // a run is in progress. In that case this run returns 30; a scheduled one reschedules
            // first, while a manual one leaves the day's total and the alarm to the busy run.
            // resetCleaning restores -1 after every run that got past this check.
            if (app.runningMethod != -1) {
                if (method == 0)
                    AlarmScheduler.scheduleDailyCleanup(context, method);
                return 30;
            }

            // The marker is set before any slow step, so an alarm that arrives during the network
            // wait is already turned away.
            app.runningMethod = method;

            boolean isStopped = false;

            // Offline devices get one 3 s grace period. If the network is still missing, error 30
            // is logged. An interrupted sleep leaves the run going ahead.
            if (!AppUtils.isNetworkAvailable(context)) {
                try {
                    Thread.sleep(3000);
                    isStopped = !AppUtils.isNetworkAvailable(context);

                    if (isStopped)
                        TrashCleaner.logCleanRun(app, context, 0, this.method, 30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (method == 0 && !isStopped) {
                // These preference gates apply only to method 0. Having no active network counts
                // as mobile, as does TYPE_MOBILE.
                if (!preferences.getBoolean("useMobileData", false)) {
                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo info;
                    if (connectivityManager != null)
                        info = connectivityManager.getActiveNetworkInfo();
                    else
                        info = null;

                    if (info == null || info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        isStopped = true;
                        TrashCleaner.logCleanRun(app, context, 0, this.method, 20);
                        Log.d("STOP", "is mobile data");
                    }
                }

                if (!preferences.getBoolean("useBattery", false) && !isStopped) {
                    if (!AppUtils.isCharging(context)) {
                        isStopped = true;
                        TrashCleaner.logCleanRun(app, context, 0, this.method, 10);
                        Log.d("STOP", "not charging");
                    }
                }

            }

            // Any stop, including for a non-zero method, ends the chain: the tag is cleared, the
            // next daily run (method 0) is set, and 5 is returned.
            if (isStopped) {
                app.runCode = null;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                AlarmScheduler.scheduleDailyCleanup(context);

                return 5;
            }

            // Login

            if (app.runCode == null)
                app.runCode = AppUtils.randomString(8);

            // ExponentialBackOff makes token requests retry with growing delays.
            GoogleAccountCredential credential;
            try {
                credential =
                        GoogleAccountCredential.usingOAuth2(context.getApplicationContext(), Arrays.asList(driveScopes))
                                .setBackOff(new ExponentialBackOff());

                String accountName = preferences.getString("accountName", "");

                Log.d("TRASHED-SERVICE", "accountName: " + accountName);

                // With no account chosen, error 40 is logged and only the daily run is kept. An
                // IllegalArgumentException below returns 15 without logging or rescheduling.
                if (accountName == null || accountName.length() < 1) { // error
                    AlarmScheduler.scheduleDailyCleanup(context);

                    TrashCleaner.logCleanRun(app, context, 0, this.method, 40);

                    return 15;
                }

                credential.setSelectedAccountName(accountName);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();

                return 15;
            }

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            // The root URL can be overridden through the "driveRootUrl" preference.
            Drive driveService = new Drive.Builder(transport, jsonFactory, credential)
                    .setApplicationName("empty")
                    .setRootUrl(preferences.getString("driveRootUrl", Drive.DEFAULT_ROOT_URL))
                    .build();

            FileList result;

            try {
                // A single page of at most 1000 trashed files is fetched, oldest modifiedTime
                // first. That order lets the loop stop at the first file that is too new, since
                // every later file is newer.
                result = driveService.files().list()
                        .setPageSize(1000)
                        .setOrderBy("modifiedTime")
                        .setQ("trashed = true")
                        .setFields("nextPageToken, files(id, name, modifiedTime)")
                        .execute();

                List<File> files = result.getFiles();

                // An empty trash logs a zero-count row and then leaves the if. It ends at the
                // shared tail below, which returns 10 and sets the daily run.
                if (files == null || files.size() == 0) { // no files
                    TrashCleaner.logCleanRun(app, context, 0, this.method);
                    Log.d("TRASHED-TEST", "No files");
                } else {
                    int removed = 0;
                    int failed = 0;
                    // The cutoff is taken once, as currentTime minus retention, for the whole
                    // page.
                    long currentTime = Calendar.getInstance().getTimeInMillis();

                    // -1 reads the "olderThan" preference in days: the default 7 gives 604,800,000
                    // ms. Any other value is the day count given to the constructor, so 30 becomes
                    // 2,592,000,000 ms. Zero disables the age check, and every listed file is
                    // deleted.
                    if (retention < 0) {
                        int olderThanDays = preferences.getInt("olderThan", 7);
                        retention = (olderThanDays * 86_400L * 1_000);
                    } else {
                        retention *= 86_400L * 1_000;
                    }

                    boolean tooNew = false;

                    for (int i = 0; i < files.size(); i++) {
                        // The stop request is checked before each file. On a stop, the run waits 2
                        // s and sets the daily run. It then clears the flag and the tag, logs the
                        // partial count, and returns 20.
                        if (app.manualStopRequested) {
                            waitAndReschedule(context);
                            app.manualStopRequested = false;
                            app.runCode = null;
                            TrashCleaner.logCleanRun(app, context, removed, this.method);
                            return 20;
                        }

                        File file = files.get(i);

                        // With 7 days kept, a file changed 3 days ago has a value above now minus
                        // 7 days, so it is too new. Method 1 then returns 25 without logging or
                        // rescheduling. Otherwise i jumps past any possible page size of 1000 to
                        // end the loop.
                        if (retention > 0 && (file.getModifiedTime().getValue() > (currentTime - retention))) {
                            Log.d("TRASHED-TEST", "too new. olderThan: "+retention+" - "+file.getModifiedTime().getValue());

                            if (method == 1)
                                return 25;

                            i = 100_000;
                            tooNew = true;
                        } else {
                            try {
                                driveService.files().delete(file.getId()).execute();
                                // Only successful deletes are counted and published as progress. A
                                // failed delete is counted separately, and the loop goes on.
                                removed++;

                                publishProgress(removed);

                                Log.d("TRASHED-TEST", file.getName() + " - " + file.getId() + " - " + file.getModifiedTime().getValue());
                            } catch (Exception ex) {
                                failed++;
                            }
                        }
                    }

                    // When no file could be deleted, the run is logged as error 50 and ends as a
                    // failed listing does.
                    if (removed == 0 && failed > 0) {
                        TrashCleaner.logCleanRun(app, context, 0, this.method, 50);
                        throw new IOException("No trashed file could be deleted");
                    }

                    TrashCleaner.logCleanRun(app, context, removed, this.method);
                    // The day total feeds the 10,000 cap below.
                    app.deletedToday += removed;

                    // Only method 0 chains. Reaching 10,000 deletions or a file that is too new
                    // ends the day, and scheduleDailyCleanup resets the total. Otherwise a 2 s
                    // retry fetches the next page, so 1000 deletes per page need 10 runs to reach
                    // the cap. Other methods set no alarm.
                    if (method == 0) {
                        if (app.deletedToday >= 10_000 || tooNew) {
                            app.runCode = null;

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            AlarmScheduler.scheduleDailyCleanup(context, method);
                        } else
                            AlarmScheduler.scheduleRetry(context, method);
                    }

                    return 5;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // An IOException from listing, or a page whose files all failed to delete, also ends
            // here: the session is cleared, a 2 s pause follows, the next daily run is set, and
            // the result is 10.
            app.runCode = null;

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            AlarmScheduler.scheduleDailyCleanup(context, method);
            return 10;
        }

        /**
         * A 30 result means this task never took the busy marker, so it must leave the running
         * task's marker alone. Every other result, or null, frees it.
         */
        protected void resetCleaning(Integer result) {
            super.onPostExecute(result);
            if (result == null || result != 30)
                app.runningMethod = -1;
            Log.d("STATUS", "cleaning reset");
        }
    }
    
    /**
     * Used on a manual stop: waits 2 s, then sets the next daily run with method 0.
     */
    private static void waitAndReschedule(Context context)
    {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        AlarmScheduler.scheduleDailyCleanup(context);
    }
}
