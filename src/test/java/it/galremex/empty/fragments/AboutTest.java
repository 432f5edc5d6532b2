/*
 * Checks where the about links lead. The privacy policy link, tapped through the window while the
 * login header covers the screen, changes with the default locale. The site and mail links on the
 * info tab start a view intent and a chooser.
 */
package it.galremex.empty.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import it.galremex.empty.AppTestSupport;
import it.galremex.empty.MainActivity;
import it.galremex.empty.R;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private Intent click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Touches the centre of the view where it stands in the window, as a finger does. */
    private Intent touch(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        int[] place = new int[2];
        view.getLocationInWindow(place);
        // The centre in window coordinates: a view at (40, 100) sized 200 by 48 is touched at
        // (140, 124).
        float x = place[0] + view.getWidth() / 2f, y = place[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        // Sending the events through the decor view lets whatever view lies on top at that point
        // take the touch, unlike performClick, which skips hit testing.
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets the click run, since a click from a touch is posted rather than called at
        // once.
        AppTestSupport.idle(100);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheSiteTheMailAndThePolicy() {
        MainActivity activity = AppTestSupport.launch();

        // The policy link lies on the login header, which covers the bottom navigation until signing in.
        Locale locale = Locale.getDefault();
        // The default locale is set just before each tap, because the link is chosen from it at
        // tap time, and it is restored afterwards for later tests.
        Locale.setDefault(Locale.ITALIAN);
        assertEquals("https://www.app-author.example/privacy-policy-apps/", touch(activity, R.id.privacy_policy).getDataString());
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("https://www.app-author.example/privacy-policy-apps-en/", touch(activity, R.id.privacy_policy).getDataString());
        Locale.setDefault(locale);
        // The taps must not have reached the bottom navigation under the header, so home is still
        // selected.
        assertEquals(R.id.home, ((BottomNavigationView) activity.findViewById(R.id.navigationView)).getSelectedItemId());

        AppTestSupport.select(activity, R.id.info);

        Intent site = click(activity, R.id.social_site);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.app-author.example/", site.getDataString());

        Intent mail = click(activity, R.id.social_email);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // Only the end of the chooser's title is checked against the mail address.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TITLE).toString().endsWith("info@app-author.example"));
    }
}
