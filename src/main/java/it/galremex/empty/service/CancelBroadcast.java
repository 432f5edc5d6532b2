/*
 * Sets the shared manualStopRequested flag on the application object; the TrashCleaner delete loop
 * checks it before each file.
 */
package it.galremex.empty.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.galremex.empty.MyApp;

public class CancelBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ((MyApp) context.getApplicationContext()).manualStopRequested = true;
        Log.d("TRASHED-TEST", "STOP!!!");
    }
}
