/*
 * Shows the settings screen built from R.xml.settings and keeps summaries, enabled states, the
 * theme and the automatic-cleaning schedule in step with the saved values. onActivityCreated
 * writes default times, binds summaries through one shared static listener, and sets click
 * handlers for the day-count dialog, the pro purchase screen and sign-out. Changes to the
 * fragment's shared preferences reach onSharedPreferenceChanged only between onResume and onPause.
 * There theme changes are passed to MainActivity, and schedule changes reschedule the alarm and
 * set app.scheduleChanged. TimePreference entries open TimePreferenceDialog, and the other
 * preferences use the default dialog.
 */
package it.galremex.empty.fragments;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.galremex.empty.AppUtils;
import it.galremex.empty.MainActivity;
import it.galremex.empty.MyApp;
import it.galremex.empty.R;
import it.galremex.empty.buy.BuyProActivity;
import it.galremex.empty.service.AlarmScheduler;
import it.galremex.empty.utils.TimePreference;
import it.galremex.empty.utils.TimePreferenceDialog;

/**
 * Shows all the settings.xml (inflated in code)
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    Context context;
    SharedPreferences prefs;
    MyApp app;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // General fields
        context = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        app = (MyApp) context.getApplicationContext();

        // Time
        if (prefs.getString("automaticTime","").equals(""))
            prefs.edit().putString("automaticTime", "3:00").apply();

        // The empty time strings are replaced before the summaries are bound, so those summaries
        // show the default times rather than a blank.
        if (prefs.getString("startDarkTheme","").equals(""))
            prefs.edit().putString("startDarkTheme", "20:00").apply();

        if (prefs.getString("endDarkTheme","").equals(""))
            prefs.edit().putString("endDarkTheme", "6:00").apply();

        // bindPreferenceSummary reads each value with getString, so only string preferences are
        // bound here; "olderThan" is stored as an int and gets its summary separately below.
        bindPreferenceSummary(findPreference("automaticTime"));
        bindPreferenceSummary(findPreference("themeSelected"));
        bindPreferenceSummary(findPreference("startDarkTheme"));
        bindPreferenceSummary(findPreference("endDarkTheme"));

        bindPreferenceSummary(findPreference("accountName"));

        String themeValue = prefs.getString("themeSelected", "0");
        // parseInt throws on a non-numeric stored value. The start and end times can be edited
        // only when the theme is 2, the value that onSharedPreferenceChanged routes through
        // isNightHours.
        int theme = themeValue != null ? Integer.parseInt(themeValue) : 0;

        findPreference("startDarkTheme").setEnabled(theme == 2);
        findPreference("endDarkTheme").setEnabled(theme == 2);

        findPreference("olderThan").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                );
                // setMargins takes pixels, so the 72 margin is not scaled to screen density.
                param.setMargins(72, 0, 72, 0);
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


                TextView tv = new TextView(context);
                tv.setText(R.string.zero_is_all);
                tv.setLayoutParams(param);

                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setRawInputType(InputType.TYPE_CLASS_PHONE);
                input.setText(String.valueOf(prefs.getInt("olderThan", 7)));
                // The length filter allows at most four characters, so the largest day count that
                // can be typed is 9999.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                input.setLayoutParams(param);

                linearLayout.addView(tv);
                linearLayout.addView(input);

                new AlertDialog.Builder(context)
                        .setTitle(R.string.insert_days)
                        .setView(linearLayout)
                        .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int days;
                                try {
                                    days = Integer.parseInt(input.getText().toString());
                                } catch (NumberFormatException e) {
                                    // Empty or invalid input: keep the current value
                                    return;
                                }
                                // The summary is set by hand because "olderThan" has no summary
                                // listener bound to it.
                                prefs.edit().putInt("olderThan", days).apply();
                                findPreference("olderThan").setSummary(formatOlderThan(days));
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();

                // Returning false reports the click as not consumed by this listener.
                return false;
            }
        });
        findPreference("olderThan").setSummary(formatOlderThan(prefs.getInt("olderThan", 7)));

        findPreference("buy_pro").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                context.startActivity(new Intent(context, BuyProActivity.class));
                return false;
            }
        });

        findPreference("logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Sign-out happens only when the host is MainActivity; in any other host the click
                // does nothing.
                if (context instanceof MainActivity)
                    ((MainActivity) context).signOut();

                return false;
            }
        });
    }

    /**
     * For example 0 gives the all-files text, 1 the one-day text, and 14 the n_days text filled
     * with 14.
     */
    private String formatOlderThan(int days) {
        switch (days) {
            case 0:
                return getString(R.string.all_files);
            case 1:
                return getString(R.string.one_day);
            default:
                return getString(R.string.n_days, days);
        }
    }

    /**
     * One static listener serves every bound preference. A ListPreference shows the entry label
     * that matches its value, and a value missing from its entry values gives index -1 and an
     * empty summary. Other preferences show the raw string. Returning true lets the new value be
     * saved.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            String stringValue = value.toString();

            if (preference instanceof ListPreference) {

                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {

                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value.
     */
    private static void bindPreferenceSummary(Preference preference) {

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryListener);

        // Trigger the listener immediately with the preference's current value.
        summaryListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    public void onDisplayPreferenceDialog(final Preference preference) {

        DialogFragment dialogFragment = null;
        if (preference instanceof TimePreference) {
            // The preference key goes in the arguments so the dialog can find the preference, and
            // the target fragment set below links the dialog back to this fragment.
            dialogFragment = new TimePreferenceDialog();
            Bundle bundle = new Bundle(1);
            bundle.putString("key", preference.getKey());
            dialogFragment.setArguments(bundle);
        }

        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");

        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {

            case "themeSelected":

                String themeValue = sharedPreferences.getString(key, "0");
                // The parsing and enabling repeat what onActivityCreated does, so the time fields
                // follow a theme change while the screen is open.
                int theme = themeValue != null ? Integer.parseInt(themeValue) : 0;

                findPreference("startDarkTheme").setEnabled(theme == 2);
                findPreference("endDarkTheme").setEnabled(theme == 2);

                Log.d("THEME", theme + " - " + (context instanceof MainActivity));

                // theme is replaced before use: value 2 becomes the result of isNightHours, value 3
                // hands night mode to the system and skips applyTheme, and other values are
                // applied as they are.
                if (theme == 2) {
                    theme = AppUtils.isNightHours(sharedPreferences);
                } else if (theme == 3) {
                    ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).setNightMode(UiModeManager.MODE_NIGHT_AUTO);
                    break;
                }
                if (context instanceof MainActivity)
                    ((MainActivity) context).applyTheme(theme);
                break;

            case "enableAutomaticService":
            case "automaticTime":
                // Time changed, now reschedule or unschedule
                AlarmScheduler.manageService(context, sharedPreferences.getBoolean("enableAutomaticService", true));
                app.scheduleChanged = true;
                break;
            case "startDarkTheme":
            case "endDarkTheme":
                if (context instanceof MainActivity)
                    ((MainActivity) context).applyTheme(AppUtils.isNightHours(sharedPreferences));
                break;
        }
    }

    // Listen to preference changes while visible
    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing the listener in onPause means that changes made while the
        // screen is paused are never handled here, and the two calls must stay paired.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
}
