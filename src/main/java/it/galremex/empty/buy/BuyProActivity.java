/*
 * Shows the screen for buying one of three pro SKUs, fills in their local prices and starts the
 * purchase flow. onCreate binds the in-app billing service; once it connects, the callback asks
 * for SKU details, writes each price onto its button, then calls refreshPurchaseState to mark
 * items already owned. A button click asks for a buy intent on a worker thread and launches it
 * with requestCode. onActivityResult reads the purchase JSON and, for a pro SKU, savePurchase
 * stores a random code under BillingHelper.SERVICE_CODE_KEY so that BillingHelper.isActivated
 * turns true. billingService is null until the connection is made and again after a disconnect.
 */
package it.galremex.empty.buy;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import it.galremex.empty.AppUtils;
import it.galremex.empty.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyProActivity extends AppCompatActivity
{
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every billing call on this
     * screen goes through it.
     */
    IInAppBillingService billingService;
    ServiceConnection serviceConnection;

    Context context = this;
    /**
     * Sent with every buy intent and matched in onActivityResult to pick out results of this
     * screen's purchase flow.
     */
    final int requestCode = 12345;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_pro);

        // --------------------------------------------------
        // Load billing service and fetch all the data
        // --------------------------------------------------
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Once cleared, restore_purchase in onOptionsItemSelected sees no service and
                // shows the not-bought message.
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // Connect to the billing service
                billingService = IInAppBillingService.Stub.asInterface(service);

                // Get the products
                ArrayList<String> skuList = new ArrayList<>();
                // The same three SKUs appear in BillingHelper, the buy buttons and
                // onActivityResult; a new tier has to be added in all of them.
                skuList.add("pro_version");
                skuList.add("pro_version_coffee");
                skuList.add("pro_version_pizza");

                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skuList);

                try
                {
                    // Api call
                    Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", query);
                    ArrayList<String> list = skuDetails.getStringArrayList("DETAILS_LIST");

                    // Show the correct local prices to the user
                    if (list != null)
                    {
                        for (String object : list)
                        {
                            // Each entry is a JSON string; a malformed one throws JSONException,
                            // which the catch below logs, and the remaining prices are left
                            // unfilled.
                            JSONObject jsonObject = new JSONObject(object);

                            String productId = jsonObject.getString("productId");
                            String price = jsonObject.getString("price");

                            // SKUs outside the three cases are ignored.
                            switch (productId)
                            {
                                case "pro_version":
                                    ((TextView)findViewById(R.id.buy_pro_button)).setText(getString(R.string.buy_, price));

                                    // Show the promo banner
                                    String description = jsonObject.getString("description");
                                    // The promo banner appears only when the product description
                                    // ends with "!", e.g. "Unlock everything!" shows it.
                                    if (description.substring(description.length() - 1).equals("!"))
                                    {
                                        findViewById(R.id.promo).setVisibility(View.VISIBLE);
                                    }
                                    break;

                                case "pro_version_coffee":
                                    ((TextView)findViewById(R.id.buy_pro_coffee_button)).setText(getString(R.string.buy_, price));
                                    break;

                                case "pro_version_pizza":
                                    ((TextView)findViewById(R.id.buy_pro_pizza_button)).setText(getString(R.string.buy_, price));
                                    break;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Refresh the button state
                refreshPurchaseState();
            }
        };

        // Launch the service
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which bindService requires for this action on
        // newer platform versions; only the com.android.vending package can answer it.
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed; the connection callback runs later on the
        // main thread, so prices appear after the layout is already shown.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // --------------------------------------------------
        // Initialize the buttons
        // --------------------------------------------------
        findViewById(R.id.buy_pro).setOnClickListener(buyClickListener("pro_version"));
        findViewById(R.id.buy_pro_coffee).setOnClickListener(buyClickListener("pro_version_coffee"));
        findViewById(R.id.buy_pro_pizza).setOnClickListener(buyClickListener("pro_version_pizza"));

        // --------------------------------------------------
        // Fill the list of the features
        // --------------------------------------------------
        LinearLayout features = (LinearLayout) findViewById(R.id.features);
        // One TextView per string in the pro_version_features array, each prefixed with a bullet
        // character.
        for (String feature : getResources().getStringArray(R.array.pro_version_features))
        {
            TextView bullet = new TextView(context);
            bullet.setText("\u2022 " + feature);
            features.addView(bullet);
        }
    }

    // --------------------------------------------------
    // Set the button state to bought on each already purchased item
    // --------------------------------------------------
    private void refreshPurchaseState()
    {
        // Each SKU needs its own call, and each call fetches the whole owned list again. Owned
        // items are dimmed to half opacity and relabelled as bought; nothing here reverts a
        // button, so it stays marked until the activity is recreated.
        if (BillingHelper.findPurchase(context, billingService, "pro_version"))
        {
            findViewById(R.id.buy_pro).setAlpha(0.5f);
            ((TextView)findViewById(R.id.buy_pro_button)).setText(R.string.bought);
        }

        if (BillingHelper.findPurchase(context, billingService, "pro_version_coffee"))
        {
            findViewById(R.id.buy_pro_coffee).setAlpha(0.5f);
            ((TextView)findViewById(R.id.buy_pro_coffee_button)).setText(R.string.bought);
        }

        if (BillingHelper.findPurchase(context, billingService, "pro_version_pizza"))
        {
            findViewById(R.id.buy_pro_pizza).setAlpha(0.5f);
            ((TextView)findViewById(R.id.buy_pro_pizza_button)).setText(R.string.bought);
        }
    }

    /**
     * The SKU is a final parameter, so the anonymous listener and the thread inside it can capture
     * it.
     */
    private View.OnClickListener buyClickListener(final String sku)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Waits half a second before asking for the buy intent; an interrupt
                            // is only logged and the purchase still goes ahead.
                            sleep(500);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        ArrayList<String> skuList = new ArrayList<>();
                        skuList.add(sku);
                        Bundle query = new Bundle();
                        query.putStringArrayList("ITEM_ID_LIST", skuList);

                        try
                        {
                            // The final argument fills the developer payload parameter of
                            // getBuyIntent.
                            Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), sku, "inapp", "u635BPEtBeja3VIho3kMDEtpcZcWXDfDc7amMzHT");
                            PendingIntent pendingIntent;
                            // Without a BUY_INTENT in the bundle, no purchase screen is launched
                            // and the click has no visible effect.
                            if ((pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT")) != null)
                            {
                                // The outcome comes back to onActivityResult tagged with
                                // requestCode.
                                startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                            }
                        }
                        catch (Exception e)
                        {
                            // Any failure of the billing call or of the launch is only logged.
                            e.printStackTrace();
                        }
                    }
                };

                thread.start();
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data)
    {
        // Results for other request codes are ignored.
        if (requestCode == this.requestCode)
        {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            // A cancelled or failed purchase saves nothing and shows no message.
            if (resultCode == RESULT_OK)
            {
                try
                {
                    // Decode the sku
                    JSONObject jsonObject = new JSONObject(purchaseData);
                    String productId = jsonObject.getString("productId");

                    // All three tiers give the same activation; the tier only matters for which
                    // button refreshPurchaseState marks.
                    if (productId.equals("pro_version") || productId.equals("pro_version_coffee") || productId.equals("pro_version_pizza"))
                    {
                        savePurchase();
                    }
                }
                catch (JSONException e)
                {
                    // Only malformed purchase JSON shows the error toast.
                    Toast.makeText(context, R.string.pro_buy_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike BillingHelper.refreshServiceCode, this only ever sets a code and never clears it;
     * afterwards it queries the service again to mark the bought buttons.
     */
    private void savePurchase()
    {
        // Generate a random code and save it
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // A new random code on every call; isActivated only cares about its length.
        preferencesEditor.putString(BillingHelper.SERVICE_CODE_KEY, AppUtils.randomString(BillingHelper.CODE_LENGTH));
        preferencesEditor.apply();

        refreshPurchaseState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.buy_pro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.restore_purchase:
                // Restore reuses hasPurchase, so owning any pro SKU restores activation; with no
                // connected service the not-bought toast is shown instead.
                if (billingService != null && BillingHelper.hasPurchase(context, billingService))
                    savePurchase();
                else
                    Toast.makeText(context, R.string.pro_no_bought_restore, Toast.LENGTH_SHORT).show();
                return false;
            // Back arrow pressed
            case android.R.id.home:
                // The back arrow just finishes this activity.
                finish();
                return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // No parent activity is offered for up navigation; the home case in onOptionsItemSelected
        // finishes the screen instead.
        return null;
    }

}
