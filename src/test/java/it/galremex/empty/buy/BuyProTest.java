/*
 * Drives the pro purchase screen against a billing service bound for the Play package. The buy_pro
 * preference on the settings tab starts BuyProActivity, whose buttons, feature list and restore
 * menu are checked before and after a pro_version purchase exists. Activation follows the latest
 * query to the billing service.
 */
package it.galremex.empty.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.galremex.empty.AppTestSupport;
import it.galremex.empty.MainActivity;
import it.galremex.empty.R;

@RunWith(RobolectricTestRunner.class)
public class BuyProTest {
    Context app = RuntimeEnvironment.getApplication();

    private String text(BuyProActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pricesFeaturesAndRestore() {
        BillingStandIn billing = new BillingStandIn();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingStandIn.BIND_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", BillingStandIn.class.getName()), billing);

        MainActivity main = AppTestSupport.launch();
        AppTestSupport.select(main, R.id.settings);
        main.settingsFragment.findPreference("buy_pro").performClick();
        // Robolectric only records the started intent, so the test builds BuyProActivity from it
        // by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        BuyProActivity activity = Robolectric.buildActivity(BuyProActivity.class, intent).setup().get();
        AppTestSupport.idle(100);

        // Each button shows buy_ filled with the price the bound billing service reports for its
        // product.
        assertEquals(app.getString(R.string.buy_, "€1.99"), text(activity, R.id.buy_pro_button));
        assertEquals(app.getString(R.string.buy_, "€2.99"), text(activity, R.id.buy_pro_coffee_button));
        assertEquals(app.getString(R.string.buy_, "€5.99"), text(activity, R.id.buy_pro_pizza_button));
        // One child view is expected for each entry of the feature array.
        assertEquals(app.getResources().getStringArray(R.array.pro_version_features).length,
                ((LinearLayout) activity.findViewById(R.id.features)).getChildCount());

        // Restoring with no purchase leaves the app not activated and says so in a toast.
        shadowOf(activity).clickMenuItem(R.id.restore_purchase);
        assertEquals(app.getString(R.string.pro_no_bought_restore), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingHelper.isActivated(app));

        // Once the purchase exists, the same menu item marks the main button bought and activates
        // the app.
        billing.addPurchase("pro_version");
        shadowOf(activity).clickMenuItem(R.id.restore_purchase);
        assertEquals(app.getString(R.string.bought), text(activity, R.id.buy_pro_button));
        assertTrue(BillingHelper.isActivated(app));

        // Refreshing against a new service instance, which holds no purchase, turns activation off
        // again.
        BillingHelper.refreshServiceCode(app, new BillingStandIn());
        assertFalse(BillingHelper.isActivated(app));
    }
}
