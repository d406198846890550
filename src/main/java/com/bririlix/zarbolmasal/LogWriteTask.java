package com.bririlix.zarbolmasal;

import android.os.AsyncTask;

class LogWriteTask extends AsyncTask<String, Integer, String> {
	// Do the long-running work in here

	@Override
	protected String doInBackground(String... stringss) {
        // Needs at least three strings, in this order. Fewer throw ArrayIndexOutOfBoundsException
        // on the background thread.
        return PaymentApi.verifyPayment(stringss[0], stringss[1], stringss[2]);
    }

}
