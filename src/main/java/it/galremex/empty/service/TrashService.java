/*
 * Runs a cleanup as a foreground IntentService, showing a minimum-priority notification with a
 * Stop action that broadcasts to CancelBroadcast. onHandleIntent reads the clean method from the
 * "METHOD" extra. If MyApp's `enabled` flag is set, it only arms a 2 s retry. Otherwise it starts
 * a ServiceCleanTask and keeps its worker thread busy, polling once per second until that task's
 * resetCleaning clears the `cleaning` flag. Waiting this way keeps the service and its foreground
 * notification alive for as long as the asynchronous cleanup runs.
 */
package it.galremex.empty.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import it.galremex.empty.MyApp;
import it.galremex.empty.R;

public class TrashService extends IntentService {

    /**
     * volatile because the task's reset writes it on another thread while onHandleIntent polls it.
     */
    volatile boolean cleaning = true;
    /**
     * Method 0 is kept when the intent or its extras are missing.
     */
    int cleanMethod = 0;
    Context appContext;

    public TrashService() {
        super("TrashService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.appContext = getApplicationContext();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is created only once. Its importance is lowered to MIN before
        // createNotificationChannel, so the lower value is the one registered.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel("Trash - Main") == null) {
            NotificationChannel channel;
            channel = new NotificationChannel("Trash - Main", "Trash", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Do not disable!");
            channel.enableVibration(false);
            channel.setImportance(NotificationManager.IMPORTANCE_MIN);
            manager.createNotificationChannel(channel);
        }

        String CHANNEL_ID = "Trash - Main";

        // The Stop action uses request code 561234, which is separate from the alarm's 561165.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.icon_one_color)
                .setContentText(getString(R.string.cleaning_in_progress))
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setOngoing(true)
                .addAction(R.drawable.delete_empty, appContext.getString(R.string.stop),
                        PendingIntent.getBroadcast(appContext, 561234, new Intent(appContext, CancelBroadcast.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .setPriority(NotificationCompat.PRIORITY_MIN);

        Notification notification = notificationBuilder.build();

        startForeground(1002, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null)
                cleanMethod = bundle.getInt("METHOD", 0);

        }

        MyApp app = (MyApp) appContext;
        // AlarmScheduler clears this flag whenever it arms an alarm. While it is set, the run is
        // pushed back 2 s instead of starting.
        if (app.enabled) {
            AlarmScheduler.scheduleRetry(appContext, cleanMethod);
            return;
        }

        cleaning = true;
        new ServiceCleanTask(appContext, cleanMethod).execute();

        // Returning from onHandleIntent would let the IntentService stop itself. This loop holds
        // the thread until the task reports it is done.
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!cleaning)
                break;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ServiceCleanTask extends TrashCleaner.CleanTask {

        ServiceCleanTask(Context context, int method) {
            super(context, method);
        }

        @Override
        protected void resetCleaning(Integer result) {
            // The parent runs first, so runningMethod is already freed before the polling loop
            // lets the service finish.
            super.resetCleaning(result);
            cleaning = false;
        }

        @Override
        protected void onPostExecute(Object result) {
            resetCleaning((Integer) result);
        }

    }
}
