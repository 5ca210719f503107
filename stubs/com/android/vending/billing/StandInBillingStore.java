// Stand-in for the Play Store's billing service: a store that answers as for a user who has paid
// for nothing. It owns nothing, knows no product details and refuses every purchase (billing
// unavailable). Only a test's own call to addPurchase adds something it then lists as owned.
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInBillingStore extends IInAppBillingService.Stub {
    private static final String TAG = "StandInBillingStore";
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    /** Purchase data JSON by item type ("inapp" or "subs"). */
    private final Map<String, List<String>> purchases = new HashMap<String, List<String>>();

    /** For tests only: the store will list this purchase (JSON with a productId) as owned. */
    public synchronized void addPurchase(String itemType, String purchaseDataJson) {
        if (!isKnownType(itemType)) {
            throw new IllegalArgumentException("item type must be inapp or subs: " + itemType);
        }
        try {
            new JSONObject(purchaseDataJson).getString("productId");
        } catch (JSONException e) {
            throw new IllegalArgumentException("purchase data needs a productId", e);
        }
        List<String> list = purchases.get(itemType);
        if (list == null) {
            list = new ArrayList<String>();
            purchases.put(itemType, list);
        }
        list.add(purchaseDataJson);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        if (!isKnownType(type) || skusBundle == null
                || skusBundle.getStringArrayList("ITEM_ID_LIST") == null) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        Log.i(TAG, "getSkuDetails " + type + " " + skusBundle.getStringArrayList("ITEM_ID_LIST")
                + ": no details");
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        // The Play Store returns details for each known product id. This stub returns an empty
        // list, even for products added with addPurchase.
        answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Log.i(TAG, "getBuyIntent " + sku + ": refused, billing unavailable");
        Bundle answer = new Bundle();
        // The Play Store answers a valid request with RESULT_OK and a buy intent. This stub
        // refuses every sku.
        answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle answer = new Bundle();
        if (!isKnownType(type)) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        List<String> owned = purchases.get(type);
        if (owned != null) {
            for (String json : owned) {
                try {
                    items.add(new JSONObject(json).getString("productId"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e); // checked in addPurchase
                }
                data.add(json);
                signatures.add(""); // this store has no key, so nothing is signed
            }
        }
        Log.i(TAG, "getPurchases " + type + ": " + items);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    private static boolean isKnownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }
}
