/*
 * Maps log error codes to an icon drawable and a message string resource, matching the legend
 * built in LogActivity.
 */
package it.galremex.empty.log;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import it.galremex.empty.R;

public class LogIcons
{
    public static Drawable getErrorDrawable(Context context, int errorCode)
    {
        // Show the correct error icon
        int drawableId;
        switch (errorCode)
        {
            // Codes 10, 20 and 40 get their own icons; any other code, including 30, falls back to
            // the no-network icon.
            case 10: drawableId = R.drawable.battery_50; break;
            case 20: drawableId = R.drawable.wifi_off; break;
            case 40: drawableId = R.drawable.account; break;
            default: drawableId = R.drawable.network_strength_off;
        }

        return ContextCompat.getDrawable(context, drawableId);
    }

    public static int getErrorMessage(int errorCode)
    {
        // Unlike the icon lookup, only 30 maps to the no-internet message; any code not listed
        // gets generic_error.
        switch (errorCode)
        {
            case 10: return R.string.battery_not_in_charge;
            case 20: return R.string.wifi_not_connected;
            case 40: return R.string.problem_account;
            case 30: return R.string.no_internet_connection;
        }

        return R.string.generic_error;
    }
}
