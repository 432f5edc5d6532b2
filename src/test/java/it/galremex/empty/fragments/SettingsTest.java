/*
 * Exercises the settings screen. Before each test the user is signed in, a local DriveServer runs,
 * and the main activity opens on the settings page; the server stops after each test. Tests click
 * preferences and fill the dialogs they open, using the find helper. They then check the default
 * SharedPreferences, the preference summaries, and the AlarmManager and UiModeManager services.
 */
package it.galremex.empty.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import drivestub.DriveServer;
import it.galremex.empty.AppTestSupport;
import it.galremex.empty.MainActivity;
import it.galremex.empty.R;
import it.galremex.empty.service.AlarmScheduler;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Context app = RuntimeEnvironment.getApplication();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    DriveServer drive;
    MainActivity activity;
    SettingsFragment settings;

    @Before
    public void openSettings() throws Exception {
        // Sign-in and Drive come before launch, so the activity opens with an account; the logout
        // test relies on that account name being shown.
        AppTestSupport.signedIn();
        drive = AppTestSupport.startDrive();
        activity = AppTestSupport.launch();
        AppTestSupport.select(activity, R.id.settings);
        settings = activity.settingsFragment;
    }

    @After
    public void stopDrive() {
        drive.stop();
    }

    /**
     * Searches depth-first: the root first, then its children in order. Returns the first view of
     * the type, or null, so a dialog's decor view yields its first EditText or TimePicker.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private void enterOlderThan(String days) {
        settings.findPreference("olderThan").performClick();
        // ShadowAlertDialog tracks framework AlertDialogs only; the time dialog in the next test
        // is a support AlertDialog, which is why that test reads ShadowDialog.getLatestDialog
        // instead.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(days);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(100);
    }

    @Test
    public void olderThanDialogStoresAndSummarisesTheDays() {
        enterOlderThan("14");
        // 7 is only the fallback for a missing key, and getInt throws on a string value, so this
        // proves an int 14 was stored.
        assertEquals(14, preferences.getInt("olderThan", 7));
        assertEquals(app.getString(R.string.n_days, 14), settings.findPreference("olderThan").getSummary().toString());

        enterOlderThan("");
        assertEquals(14, preferences.getInt("olderThan", 7));
    }

    @Test
    public void automaticTimeMovesTheAlarmAndSwitchingOffCancelsIt() {
        settings.findPreference("automaticTime").performClick();
        AppTestSupport.idle(100);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        // Hour 5 and minute 7 are expected back as 5:07: the hour without padding, the minute
        // padded to two digits.
        picker.setCurrentHour(5);
        picker.setCurrentMinute(7);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(100);

        assertEquals("5:07", preferences.getString("automaticTime", ""));
        assertEquals("5:07", settings.findPreference("automaticTime").getSummary().toString());
        // Compared with nextRunTime from the stored preferences, so the test holds whatever rule
        // the scheduler uses to pick the next 5:07.
        assertEquals(AlarmScheduler.nextRunTime(preferences), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // The key reads true when absent, so false after one click shows the click wrote false;
        // turning the service off must leave no alarm.
        settings.findPreference("enableAutomaticService").performClick();
        assertFalse(preferences.getBoolean("enableAutomaticService", true));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void themeChoiceSetsNightModeAndTheHours() {
        ListPreference theme = (ListPreference) settings.findPreference("themeSelected");
        Preference start = settings.findPreference("startDarkTheme"), end = settings.findPreference("endDarkTheme");

        // Value 1 must switch UiModeManager to night mode and disable both dark-hour preferences;
        // value 2 must enable them again.
        theme.setValue("1");
        assertEquals(UiModeManager.MODE_NIGHT_YES, ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).getNightMode());
        assertFalse(start.isEnabled() || end.isEnabled());

        theme.setValue("2");
        assertTrue(start.isEnabled() && end.isEnabled());
    }

    @Test
    public void logOutForgetsTheAccountAndTheAlarm() {
        assertEquals(AppTestSupport.ACCOUNT, settings.findPreference("accountName").getSummary().toString());
        settings.findPreference("logout").performClick();

        // Logout stores an empty name instead of removing the key; a removed key would read as the
        // null default and fail this.
        assertEquals("", preferences.getString("accountName", null));
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
