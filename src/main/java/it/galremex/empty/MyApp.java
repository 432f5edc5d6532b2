package it.galremex.empty;

import android.support.multidex.MultiDexApplication;

/**
 * These fields live only as long as the process; each returns to its default on restart.
 */
public class MyApp extends MultiDexApplication {
    public boolean enabled = true;
    public int selectedCount = 0;
    public String pendingAccount = null;
    public int lastErrorCode = -1;
    public boolean manualStopRequested = false;
    public boolean loginPending = false;
    public boolean trashRunning = false;
}
