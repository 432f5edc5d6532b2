/*
 * Launches the app and checks that the login header is visible at the top, that each tab selection
 * shows only its own fragment container, and that switching tabs creates no extra fragments.
 */
package it.galremex.empty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheLoginHeaderAndSwitchesTabs() {
        MainActivity activity = AppTestSupport.launch();

        View login = activity.findViewById(R.id.login_layout);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(0f, login.getY(), 0f);

        // Visits every tab and ends by going from home back to manual, so each container is both
        // shown and hidden at least once.
        int[] items = {R.id.manual, R.id.info, R.id.settings, R.id.home, R.id.manual};
        int[] containers = {R.id.fragment_home, R.id.fragment_manual, R.id.fragment_info, R.id.fragment_settings};
        for (int item : items) {
            activity.navigationView.setSelectedItemId(item);
            AppTestSupport.idle(100);
            int shown = item == R.id.home ? R.id.fragment_home : item == R.id.manual ? R.id.fragment_manual
                    : item == R.id.info ? R.id.fragment_info : R.id.fragment_settings;
            for (int container : containers)
                assertEquals(container == shown ? View.VISIBLE : View.GONE, activity.findViewById(container).getVisibility());
        }
        for (int container : containers) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
            assertNotNull(fragment);
        }
        // Exactly four fragments, one per container, show that tab switches reuse them.
        assertEquals(4, activity.getSupportFragmentManager().getFragments().size());
    }
}
