/*
 * Static helpers with no shared state: date formatting and privacy-policy links chosen by the
 * default locale's language, random alphanumeric strings, opening web and email links through
 * intents, and network and charging checks. It also decides whether the current time falls inside
 * a dark-theme window stored as "H:mm" strings in SharedPreferences. The result is returned as 0
 * or 1 so MainActivity.applyTheme can use it directly as a light or dark theme code.
 */
package it.galremex.empty;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class AppUtils {

    /**
     * Italian uses day-first order and every other language month-first. The year part is "yy"
     * plus an optional "yy", so includeYear true gives "dd/MM/yyyy - HH:mm" and false still shows
     * a two-digit year as "dd/MM/yy - HH:mm". The date is epoch milliseconds, formatted in the
     * default time zone.
     */
    public static String formatDate(long date, boolean includeYear) {
        Date d = new Date(date);
        if(Locale.getDefault().getLanguage().equals("it")) {
            return new SimpleDateFormat("dd/MM/" + (includeYear ? "yy" : "") + "yy - HH:mm", Locale.getDefault()).format(d);
        } else {
            return new SimpleDateFormat("MM/dd/" + (includeYear ? "yy" : "") + "yy - HH:mm", Locale.getDefault()).format(d);
        }
    }

    /**
     * Shortcut that always asks for the four-digit year.
     */
    public static String formatDate(long date) {
        return formatDate(date, true);
    }

    /**
     * Each character is picked uniformly from 62 letters and digits with a fresh Random. A len of
     * 0 or less skips the loop and returns an empty string.
     */
    public static String randomString( int len ){

        final String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        char[] arr = chars.toCharArray();
        StringBuilder sb = new StringBuilder();
        Random rnd = new Random();
        for( int i = 0; i < len; i++ )
            sb.append( arr[rnd.nextInt(arr.length)] );
        return sb.toString();
    }

    /**
     * The URL is chosen at click time, not when the listener is built, so a language change
     * applies without rebuilding the view.
     */
    public static View.OnClickListener privacyPolicyListener(final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url;
                if(Locale.getDefault().getLanguage().equals("it")) {
                    url = "https://www.app-author.example/privacy-policy-apps/";
                } else {
                    url = "https://www.app-author.example/privacy-policy-apps-en/";
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        };
    }

    /**
     * Maps the clicked view's id to a profile URL and opens it with ACTION_VIEW. The email case
     * starts a chooser directly and leaves url null, so the check below skips it. Ids not listed
     * do nothing.
     */
    public static void openSocialLink(final Context context, View v) {
        String url = null;
        switch(v.getId()) {

            case R.id.social_site:
                url = "https://www.app-author.example/";
                break;

            case R.id.social_telegram:
                url = "https://telegram.me/example_user";
                break;

            case R.id.social_instagram:
                url = "http://instagram.com/_u/example_user/";
                break;

            case R.id.social_instagram_cat:
                url = "http://instagram.com/_u/example_cats/";
                break;

            case R.id.social_twitter:
                url = "https://twitter.com/ExampleDev";
                break;

            case R.id.social_email:
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@app-author.example" });
                context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.about_send_email) + "info@app-author.example"));
                break;
        }

        if(url != null) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Returns false when the connectivity service is unavailable or there is no active network,
     * and true while connecting as well as when connected.
     */
    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
            return false;

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static boolean isCharging(Context c) {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering a null receiver only
        // returns the last battery intent. A null intent gives 0 and a missing extra gives -1;
        // neither matches a plug type, so both report not charging.
        Intent intent = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargePlug = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : 0;
        return chargePlug == BatteryManager.BATTERY_PLUGGED_AC
                || chargePlug == BatteryManager.BATTERY_PLUGGED_USB
                || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    // Returns 1 if night hours, 0 otherwise
    public static int isNightHours(SharedPreferences preferences) {

        // Missing or null preference values fall back to 20:00 and 6:00. A value without a colon
        // or with non-numeric parts throws instead of returning 0.
        int result = 0;
        String start = preferences.getString("startDarkTheme", "20:00");
        String end = preferences.getString("endDarkTheme", "6:00");

        if(start == null) {
            start = "20:00";
        }

        if(end == null) {
            end = "6:00";
        }

        String[] s = start.split(":");
        String[] e = end.split(":");

        // Converts each time to minutes since midnight, e.g. "6:00" becomes 6 * 60 + 0 = 360.
        int startMinutes = Integer.parseInt(s[0]) * 60 + Integer.parseInt(s[1]);
        int endMinutes = Integer.parseInt(e[0]) * 60 + Integer.parseInt(e[1]);

        Calendar cal = Calendar.getInstance();
        int nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

        // If endMinutes < startMinutes, for example from 20 to 6, we add 24 hours to end range
        if(endMinutes < startMinutes) {
            endMinutes += 60*24;
        }

        // Add 24 hours to nowMinutes if needed
        if(nowMinutes < startMinutes) {
            // Shifting now only when it is before start puts it on the same timeline as the range.
            // With a same-day range such as 08:00–18:00 at 07:00, now becomes 420 + 1440 = 1860,
            // which is above 1080, so the result is 0.
            nowMinutes += 60*24;
        }

        // Example with the defaults 20:00–6:00: startMinutes = 1200 and endMinutes = 360 + 1440 =
        // 1800. At 02:30, nowMinutes = 150 + 1440 = 1590, which is inside, so 1. At 12:00,
        // nowMinutes = 720 + 1440 = 2160, which is outside, so 0. If start equals end, only that
        // exact minute counts.
        if (startMinutes <= nowMinutes && nowMinutes <= endMinutes) {
            result = 1;
        }

        return result;
    }
}
