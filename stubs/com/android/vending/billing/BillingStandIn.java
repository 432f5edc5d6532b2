/*
 * Stand-in for the Play billing service (not rebuilt here). It answers getSkuDetails from its own
 * product list, holds no purchase unless a test's own call to addPurchase adds one, and gives no
 * buy intent: it answers unpaid. The host (the start command, a test) binds it for the intent that
 * BuyProActivity sends, as the Play Store does on a phone.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingStandIn extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** productId, price, description */
    private static final String[][] PRODUCTS = {
            {"pro_version", "€1.99", "Pro version"},
            {"pro_version_coffee", "€2.99", "Pro version and a coffee"},
            {"pro_version_pizza", "€5.99", "Pro version and a pizza"}};

    private final ArrayList<String> purchases = new ArrayList<>();

    /** For tests only: records a purchase of the product. */
    public void addPurchase(String productId) {
        purchases.add(productId);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> requested = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        for (String[] product : PRODUCTS) {
            if (requested != null && requested.contains(product[0]))
                details.add(json("productId", product[0], "type", type, "price", product[1], "description", product[2]));
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String productId : purchases) {
            data.add(json("productId", productId, "packageName", packageName, "purchaseState", "0"));
            // Every signature is empty, where the real service signs each purchase's data;
            // purchaseState is a string here, a number in its real data.
            signatures.add("");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchases));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    private static String json(String... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                object.put(keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
