/*
 * Runs fetchTransInfo on a background thread; execute must receive sku, then deviceId.
 */
package com.bririlix.zarbolmasal;

import android.os.AsyncTask;

class TransInfoTask extends AsyncTask<String, Integer, String> {
    @Override
    protected String doInBackground(String... voids) {
        String sku = voids[0];
        String deviceId = voids[1];
        return PaymentApi.fetchTransInfo(sku, deviceId);
    }
}
