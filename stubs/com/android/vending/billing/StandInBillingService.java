// Stand-in for the Cando market's billing service (action com.ada.market.service.payment.BIND in
// package com.ada.market; the market app is not here): it answers as billing API v3 does for a
// user who bought nothing. getPurchases gives RESPONSE_CODE 0 and empty lists; getBuyIntent gives
// RESPONSE_CODE 0 and a BUY_INTENT whose activity (StandInBuyActivity) returns RESULT_CANCELED.
// Only a test's own recordPurchase call makes it report a purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends Service {

    // Purchase data (billing API v3 JSON) by sku, in the order recorded.
    private static final Map<String, String> purchases = new LinkedHashMap<>();

    /**
     * Test-only: records a purchase of sku with the given purchase token. getPurchases then lists
     * it, and a buy of that sku returns RESULT_OK with it.
     */
    public static void recordPurchase(String sku, String purchaseToken) {
        // Unlike billing API v3 purchase data, this JSON has no orderId, packageName or
        // developerPayload field.
        JSONObject data = new JSONObject();
        try {
            data.put("productId", sku);
            data.put("purchaseTime", System.currentTimeMillis());
            data.put("purchaseState", 0);
            data.put("purchaseToken", purchaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        synchronized (purchases) {
            purchases.put(sku, data.toString());
        }
    }

    static String getPurchaseData(String sku) {
        synchronized (purchases) {
            return purchases.get(sku);
        }
    }

    /** The service's binder; tests register it for the bind intent through Robolectric. */
    public static IBinder createBinder(final Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Intent intent = new Intent(appContext, StandInBuyActivity.class);
                intent.putExtra(StandInBuyActivity.EXTRA_SKU, sku);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 23)
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                PendingIntent pendingIntent = PendingIntent.getActivity(appContext, sku == null ? 0 : sku.hashCode(), intent, flags);
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putParcelable("BUY_INTENT", pendingIntent);
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> dataList = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                synchronized (purchases) {
                    for (Map.Entry<String, String> entry : purchases.entrySet()) {
                        skus.add(entry.getKey());
                        dataList.add(entry.getValue());
                        // Each signature is an empty string, where a billing API v3 service
                        // returns a signature of the purchase data.
                        signatures.add("");
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return bundle;
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return createBinder(this);
    }
}
