/*
 * Keeps the time both in a field, which the dialog reads, and in the persisted preference string,
 * and setTime always updates the two together.
 */
package it.galremex.empty.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A time of day kept as the text "H:mm", the form AlarmScheduler and AppUtils parse. It is edited
 * through TimePreferenceDialog.
 */
public class TimePreference extends DialogPreference {
    private String time;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
        persistString(time);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as plain text, which onSetInitialValue receives when nothing is
        // restored.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current field, still null at this point, is the fallback passed to
        // getPersistedString.
        setTime(restorePersistedValue ? getPersistedString(time) : (String) defaultValue);
    }
}
