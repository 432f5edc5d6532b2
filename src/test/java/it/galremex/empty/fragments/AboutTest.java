package it.galremex.empty.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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

    @Test
    public void linksOpenTheSiteTheMailAndThePolicy() {
        MainActivity activity = AppTestSupport.launch();
        AppTestSupport.select(activity, R.id.info);

        Intent site = click(activity, R.id.social_site);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.app-author.example/", site.getDataString());

        Intent mail = click(activity, R.id.social_email);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TITLE).toString().endsWith("info@app-author.example"));

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ITALIAN);
        assertEquals("https://www.app-author.example/privacy-policy-apps/", click(activity, R.id.privacy_policy).getDataString());
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("https://www.app-author.example/privacy-policy-apps-en/", click(activity, R.id.privacy_policy).getDataString());
        Locale.setDefault(locale);
    }
}
