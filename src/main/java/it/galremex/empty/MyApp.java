/*
 * Application subclass holding mutable process-wide flags and counters as public fields, which
 * MainActivity reads and writes through getApplicationContext.
 */
package it.galremex.empty;

import android.support.multidex.MultiDexApplication;

public class MyApp extends MultiDexApplication {
    public boolean enabled = true;
    public int deletedToday = 0;
    public String runCode = null;
    public int runningMethod = -1;
    public boolean manualStopRequested = false;
    public boolean logChanged = false;
    public boolean scheduleChanged = false;
}
