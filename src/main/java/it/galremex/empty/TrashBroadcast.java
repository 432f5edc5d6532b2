/*
 * Turns an alarm broadcast into a start of TrashService, copying every extra of the broadcast onto
 * the service intent so the service reads the same values.
 */
package it.galremex.empty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import it.galremex.empty.service.TrashService;

/**
 * Receives the alarm set by AlarmScheduler and starts TrashService with its extras (METHOD), as a
 * foreground service from API 26 on.
 */
public class TrashBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, TrashService.class);
        // A broadcast without extras starts the service with a bare intent; the check keeps a null
        // bundle away from putExtras.
        if (intent.getExtras() != null)
            serviceIntent.putExtras(intent.getExtras());

        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
