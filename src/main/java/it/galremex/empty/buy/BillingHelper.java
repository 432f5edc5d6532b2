/*
 * Decides whether the pro upgrade counts as active, and keeps that state in the default shared
 * preferences. Activation is nothing more than a string stored under SERVICE_CODE_KEY whose length
 * is exactly CODE_LENGTH. refreshServiceCode writes a fresh random code when the billing service
 * reports an owned pro item and an empty string otherwise, and isActivated only checks the length.
 * findPurchase queries the connected in-app billing service, so callers must pass a bound service.
 */
package it.galremex.empty.buy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import it.galremex.empty.AppUtils;

import java.util.ArrayList;

public class BillingHelper
{
    /**
     * Preference key shared with BuyProActivity, which writes the same kind of code right after a
     * purchase.
     */
    static String SERVICE_CODE_KEY = "serviceCode";
    static int CODE_LENGTH = 16;

    public static boolean isActivated(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key falls back to "", whose length is 0, so a fresh install reads as not
        // activated.
        return preferences.getString(SERVICE_CODE_KEY, "").length() == CODE_LENGTH;
    }

    static boolean hasPurchase(Context context, IInAppBillingService billingService)
    {
        // A null product id makes findPurchase accept any of the three pro SKUs.
        return findPurchase(context, billingService, null);
    }

    static boolean findPurchase(Context context, IInAppBillingService billingService, String productId)
    {
        try
        {
            // One call with a null continuation token; no further pages of owned items are
            // requested.
            Bundle purchasedProducts = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
            int responseCode = purchasedProducts.getInt("RESPONSE_CODE");

            // Any non-zero response code falls through to the false result below.
            if (responseCode == 0)
            {
                ArrayList<String> skuList = purchasedProducts.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = purchasedProducts.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = purchasedProducts.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                if (purchaseDataList != null && signatureList != null && skuList != null)
                {
                    // The three lists are parallel, so index i in each describes the same
                    // purchase.
                    for (int i = 0; i < purchaseDataList.size(); i++)
                    {
                        String sku = skuList.get(i);

                        Log.d("SKU", "sku: " + sku + " - " + context);

                        // With a product id such as "pro_version_coffee", only an exact match
                        // returns true; without one, any of the three pro SKUs does.
                        if (productId != null)
                        {
                            if (sku.equals(productId))
                            {
                                return true;
                            }
                        }
                        else
                        {
                            if (sku.equals("pro_version") || sku.equals("pro_version_coffee") || sku.equals("pro_version_pizza"))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        catch (RemoteException e)
        {
            // A failed remote call is logged and then treated the same as having no purchase.
            e.printStackTrace();
        }

        Log.d("SKU", "no sku found");
        return false;
    }

    public static void refreshServiceCode(Context context, IInAppBillingService billingService)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        // Example: owning "pro_version_pizza" stores a new 16-character code, so isActivated
        // becomes true; owning nothing stores "" and turns it off.
        if (BillingHelper.hasPurchase(context, billingService))
        {
            // Generate a completely random string
            preferencesEditor.putString(BillingHelper.SERVICE_CODE_KEY, AppUtils.randomString(BillingHelper.CODE_LENGTH));
        }
        else
        {
            // Clear the random string
            preferencesEditor.putString(BillingHelper.SERVICE_CODE_KEY, "");
        }

        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value for isActivated.
        preferencesEditor.apply();
    }

}
