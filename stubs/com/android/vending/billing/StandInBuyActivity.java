// Stand-in for the Cando market's purchase screen (the market app is not here), started by the
// BUY_INTENT of StandInBillingService: nobody pays, so it returns RESULT_CANCELED with
// RESPONSE_CODE 1 (user canceled), unless a test recorded a purchase of the sku; then it returns
// RESULT_OK with RESPONSE_CODE 0 and the purchase in INAPP_PURCHASE_DATA.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInBuyActivity extends Activity {

    static final String EXTRA_SKU = "sku";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String purchaseData = StandInBillingService.getPurchaseData(getIntent().getStringExtra(EXTRA_SKU));
        Intent result = new Intent();
        if (purchaseData == null) {
            result.putExtra("RESPONSE_CODE", 1);
            setResult(RESULT_CANCELED, result);
        } else {
            result.putExtra("RESPONSE_CODE", 0);
            result.putExtra("INAPP_PURCHASE_DATA", purchaseData);
            result.putExtra("INAPP_DATA_SIGNATURE", "");
            setResult(RESULT_OK, result);
        }
        // The result is set and the activity finishes inside onCreate with nothing shown, whereas
        // a real purchase screen waits for the user before answering.
        finish();
    }
}
