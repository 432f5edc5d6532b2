/*
 * Collects the steps the Robolectric tests share: starting a local DriveServer and storing its
 * root URL in the driveRootUrl preference, registering a Google account with an optional Drive
 * token, launching MainActivity with the launcher intent, and advancing the main looper. The idle
 * helpers step the looper clock in 50 ms slices and sleep for real between them, so work on other
 * threads, such as calls to the DriveServer, can finish while posted main-thread work runs.
 */
package it.galremex.empty;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import drivestub.DriveServer;

/** Shared steps of the tests: the stand-ins, an account, the launch, waiting for the app. */
public class AppTestSupport {
    public static final String ACCOUNT = "user@example.com";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final long DAY = 86_400_000L;

    /** Starts the Drive stand-in and points the app at it. */
    public static DriveServer startDrive() throws Exception {
        DriveServer drive = new DriveServer();
        // commit writes before returning, so the URL is in place before any activity is launched.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("driveRootUrl", drive.start()).commit();
        return drive;
    }

    /** Adds the Google account to the device, with a token granted for Drive when asked. */
    public static Account addAccount(boolean withToken) {
        Account account = new Account(ACCOUNT, "com.google");
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(manager).addAccount(account);
        if (withToken)
            manager.setAuthToken(account, GoogleAccountCredential.usingOAuth2(RuntimeEnvironment.getApplication(),
                    Arrays.asList(DriveScopes.DRIVE_METADATA, DriveScopes.DRIVE, DriveScopes.DRIVE_FILE)).getScope(), "token-1");
        return account;
    }

    /** A device signed in already: the account, its token, and the stored account name. */
    public static void signedIn() {
        addAccount(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("accountName", ACCOUNT).commit();
    }

    public static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets work posted during start-up run, as six 50 ms looper steps.
        idle(300);
        return activity;
    }

    /** Selects the bottom navigation item, as a tap does. */
    public static void select(MainActivity activity, int item) {
        activity.navigationView.setSelectedItemId(item);
        idle(100);
    }

    /** Runs the main looper, and its clock, for about that long. */
    public static void idle(long millis) {
        // Steps are whole 50 ms slices counted from zero, so 300 runs six of them and 120 rounds
        // up to three.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real 5 ms sleep gives background threads time, since advancing the looper clock
            // does not move them.
            sleep(5);
        }
    }

    /** Runs the main looper until the condition holds, for 20 s at the most. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The 20 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
