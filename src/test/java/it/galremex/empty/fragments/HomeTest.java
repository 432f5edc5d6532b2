/*
 * Checks the home tab's cards: the last-clean text follows the newest log row and its button opens
 * the log. The authorization card appears on request or when a background Drive check needs
 * consent, and its button starts a connection check, shown by the progress view.
 */
package it.galremex.empty.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import drivestub.DriveServer;
import it.galremex.empty.AppTestSupport;
import it.galremex.empty.MainActivity;
import it.galremex.empty.MyApp;
import it.galremex.empty.R;
import it.galremex.empty.log.LogActivity;
import it.galremex.empty.service.TrashCleaner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    MyApp app = (MyApp) RuntimeEnvironment.getApplication();

    /**
     * Leaving the home tab and selecting it again makes the fragment pick up the logged runs and
     * redraw its cards.
     */
    private void selectHome(MainActivity activity) {
        AppTestSupport.select(activity, R.id.manual);
        AppTestSupport.select(activity, R.id.home);
    }

    @Test
    public void lastCleaningCardFollowsTheLogAndOpensIt() {
        MainActivity activity = AppTestSupport.launch();
        TextView lastClean = activity.findViewById(R.id.last_clean_text);
        // A fresh install has no log rows, so the card shows no_cleaning_yet.
        assertEquals(app.getString(R.string.no_cleaning_yet), lastClean.getText().toString());

        TrashCleaner.logCleanRun(app, app, 0, 0, 20);
        selectHome(activity);
        // The newest row has error 20, and the card is expected to end with the wifi_not_connected
        // text instead of a count.
        assertTrue(lastClean.getText().toString().endsWith(app.getString(R.string.wifi_not_connected)));

        TrashCleaner.logCleanRun(app, app, 4, 1, 0);
        selectHome(activity);
        // A later row without an error replaces the earlier one on the card, which then shows
        // deleted_files with 4.
        assertTrue(lastClean.getText().toString().endsWith(app.getString(R.string.deleted_files, 4)));

        activity.findViewById(R.id.open_log).performClick();
        assertEquals(LogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void authPromptShowsAndItsButtonChecksTheConnection() throws Exception {
        AppTestSupport.signedIn();
        DriveServer drive = AppTestSupport.startDrive();
        MainActivity activity = AppTestSupport.launch();
        View prompt = activity.findViewById(R.id.card_auth);
        // A signed-in start with Drive access keeps the prompt hidden.
        assertFalse(prompt.isShown());

        ((HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_home)).setAuthPrompt(true);
        // Idling lets the RecyclerView lay out the added card before isShown is checked.
        AppTestSupport.idle(100);
        assertTrue(prompt.isShown());

        // The launch's own connection check must finish first; otherwise the progress view would
        // already be visible and the click would prove nothing.
        AppTestSupport.idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        activity.findViewById(R.id.authorize).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        drive.stop();
    }

    @Test
    public void backgroundCheckNeedingConsentShowsThePrompt() throws Exception {
        AppTestSupport.signedIn();
        // Dropping the token makes the start-up check meet a consent request, which shows the card
        // and starts the consent screen with code 1010.
        android.accounts.AccountManager.get(app).invalidateAuthToken("com.google", "token-1");
        DriveServer drive = AppTestSupport.startDrive();
        MainActivity activity = AppTestSupport.launch();

        AppTestSupport.idleUntil(() -> activity.findViewById(R.id.card_auth).isShown());
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1010, consent.requestCode);
        drive.stop();
    }
}
