/*
 * Edits a TimePreference's H:mm text: the stored value seeds the picker, and a confirmed pick is
 * rebuilt in the same form.
 */
package it.galremex.empty.utils;

import android.content.Context;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Shows a TimePicker on the stored time of a TimePreference and saves the chosen one through the
 * preference, so that its change listener and the shared preference listeners follow.
 */
public class TimePreferenceDialog extends PreferenceDialogFragmentCompat {
    TimePicker timePicker;

    @Override
    protected View onCreateDialogView(Context context) {
        // The stored text must have numbers on both sides of a colon, so "9:05" gives hour 9 and
        // minute 5; a null time or any other form throws here.
        String[] time = ((TimePreference) getPreference()).getTime().split(":");

        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(Integer.parseInt(time[0]));
        timePicker.setCurrentMinute(Integer.parseInt(time[1]));
        return timePicker;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The hour stays unpadded and the minute gets two ASCII digits from Locale.US, so hour
            // 9 and minute 5 become "9:05"; if the change listener returns false, the old value
            // stays.
            String time = timePicker.getCurrentHour() + ":" + String.format(Locale.US, "%02d", timePicker.getCurrentMinute());
            TimePreference preference = (TimePreference) getPreference();
            if (preference.callChangeListener(time))
                preference.setTime(time);
        }
    }
}
