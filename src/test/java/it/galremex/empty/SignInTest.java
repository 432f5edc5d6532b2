/*
 * Walks through the Google sign-in from the login button. Without the accounts permission the app
 * asks for it first; with it, the account chooser opens and the chosen name comes back as an
 * activity result. The Drive check then decides the outcome: an existing token stores the account,
 * slides the login header away and sets an alarm, a missing token requests consent, and an
 * unreachable server shows an error and leaves everything as it was.
 */
package it.galremex.empty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import drivestub.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    Context app = RuntimeEnvironment.getApplication();

    @Test
    public void loginAsksForTheAccountsPermissionFirst() {
        MainActivity activity = AppTestSupport.launch();
        // GET_ACCOUNTS is not granted in a fresh Robolectric application, so this click takes the
        // permission branch.
        activity.findViewById(R.id.login).performClick();

        assertEquals(app.getString(R.string.drive_after_permission_granted), ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS}, request.requestedPermissions);
    }

    /** Login with the permission, the chooser, the chosen account, then Drive's answer. */
    private MainActivity chooseAccount(boolean withToken) {
        // Granting the permission first lets the login click go straight to the account chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AppTestSupport.addAccount(withToken);
        MainActivity activity = AppTestSupport.launch();
        activity.findViewById(R.id.login).performClick();

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, chooser.requestCode);
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());

        // Delivers the chooser's answer the way onActivityResult gets it, with the account name
        // under KEY_ACCOUNT_NAME.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, AppTestSupport.ACCOUNT));
        return activity;
    }

    private String storedAccount() {
        // An empty string means no account has been stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("accountName", "");
    }

    @Test
    public void chosenAccountWithDriveAccessIsStoredAndScheduled() throws Exception {
        // The server is started before launch, so its URL is stored before the app reaches Drive.
        DriveServer drive = AppTestSupport.startDrive();
        MainActivity activity = chooseAccount(true);

        // The account name appears once the Drive check has passed, so the test polls for it
        // instead of asserting right away.
        AppTestSupport.idleUntil(() -> storedAccount().equals(AppTestSupport.ACCOUNT));
        // A header moved up by exactly its own height sits fully above the screen.
        assertEquals(-activity.loginLayoutHeight, activity.loginLayout.getY(), 0f);
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        drive.stop();
    }

    @Test
    public void chosenAccountWithoutDriveAccessAsksForConsent() throws Exception {
        DriveServer drive = AppTestSupport.startDrive();
        MainActivity activity = chooseAccount(false);

        // With no token stored, the Drive check ends in a consent request instead of a stored
        // account.
        AppTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, consent.requestCode);
        assertEquals(GoogleAuthUtil.ACTION_CONSENT, consent.intent.getAction());
        assertEquals("", storedAccount());
        drive.stop();
    }

    @Test
    public void unreachableDriveShowsTheErrorAndStoresNothing() throws Exception {
        // Starting the server stores its URL, and stopping it at once leaves that URL with nothing
        // listening, so the Drive calls fail to connect.
        AppTestSupport.startDrive().stop();
        MainActivity activity = chooseAccount(true);

        AppTestSupport.idleUntil(() -> app.getString(R.string.error_check_connection).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", storedAccount());
        // The header stays at 0 and no alarm is set, just as before sign-in.
        assertEquals(0f, activity.loginLayout.getY(), 0f);
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}
