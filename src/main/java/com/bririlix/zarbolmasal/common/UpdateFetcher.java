/*
 * Runs one network job off the UI thread and reports back on it. In modes other than 3,
 * doInBackground reads the settings URL from the encrypted store, downloads it and hands the text
 * to ControlConfigParser; only a save that succeeds stamps UpdateCheckTime. onPostExecute then
 * does the mode's follow-up: mode 2 starts an IP lookup, and mode 0 refreshes the markets dialog.
 * The listener hears onFinished after either completion or cancellation.
 */
package com.bririlix.zarbolmasal.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.bririlix.zarbolmasal.AppConstants;
import com.bririlix.zarbolmasal.MarketPopup;
import com.bririlix.zarbolmasal.R;
import com.bririlix.zarbolmasal.util.AesCrypto;
import com.bririlix.zarbolmasal.util.Logger;
import com.bririlix.zarbolmasal.util.SettingsDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the remote settings (mode 2: MainService, mode 0: the markets popup refresh) or sends a
 * message stat (mode 3). Also holds the string cipher every stored setting and preference uses.
 */
public class UpdateFetcher extends AsyncTask<String, Void, String> {

    // 16 characters, the AES key length. AesCrypto uses a fixed IV, so equal texts give equal
    // cipher texts and an encrypted key can be looked up.
    private static final String KEY = "zarbolmasalKey16";

    private Context context;
    private Activity activity;
    /**
     * activity and dialog are used only in mode 0, to refill the markets dialog.
     */
    private Dialog dialog;
    private int mode;
    private UpdateListener listener;

    public UpdateFetcher(Context context, Activity activity, Dialog dialog, int mode, UpdateListener listener) {
        this.context = context;
        this.activity = activity;
        this.dialog = dialog;
        this.mode = mode;
        this.listener = listener;
    }

    public static String encrypt(String text) {
        return AesCrypto.encrypt(text, KEY);
    }

    // Anything that does not decrypt gives "", never the input itself.
    public static String decrypt(String text) {
        if (text == null)
            return "";
        String result = AesCrypto.decrypt(text, KEY);
        return result == null ? "" : result;
    }

    /**
     * Returns null on any failure, including timeouts and the error statuses that make
     * getInputStream throw. Each line is kept with a trailing newline.
     */
    private static String fetchText(String link) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            // 10 seconds each for connecting and for reading, so a dead server ends the task
            // instead of stalling it.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            reader.close();
            return text.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            if (mode == 3) {
                // params: message id, shown count, click count
                StatSender.sendStat(context, Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[0]));
                return null;
            }
            SettingsDatabase settings = SettingsDatabase.getInstance(context);
            // The URL is itself a setting, so a fetched config can move later fetches;
            // AppConstants.SETTINGS_URL is used until one is stored.
            String link = decrypt(settings.getString(encrypt("NewUpdateLink"), encrypt(AppConstants.SETTINGS_URL)));
            String text = fetchText(link);
            // text may be null here. Only when the parser reports success is the check time
            // stored, in epoch milliseconds, and the text returned.
            if (ControlConfigParser.saveControlJson(context, text, false)) {
                settings.putString(encrypt("UpdateCheckTime"), encrypt("" + System.currentTimeMillis()));
                return text;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        Logger.logDebug("AAA", "UpdateFetcher mode=" + mode + " done=" + (result != null));
        if (mode == 2) {
            SettingsDatabase settings = SettingsDatabase.getInstance(context);
            // Runs after every mode 2 fetch, whether it succeeded or not, but only when an IP
            // lookup URL is stored.
            String ipUrl = decrypt(settings.getString(encrypt("IP_Lookup_Url"), encrypt("")));
            if (ipUrl.length() > 0) {
                String jsonKey = decrypt(settings.getString(encrypt("IP_Lookup_Json_Tag"), encrypt("")));
                // The thread pool lets the lookup run alongside other AsyncTasks instead of
                // queuing behind them on the serial executor.
                new LocationFetcher(context, ipUrl, jsonKey, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        } else if (mode == 0 && dialog != null) {
            // Hides the spinner and shows the refresh button even when the fetch failed, then
            // refills the dialog from whatever settings are stored.
            dialog.findViewById(R.id.progressBar1).setVisibility(View.GONE);
            dialog.findViewById(R.id.btn_refresh).setVisibility(View.VISIBLE);
            new MarketPopup(activity, context).fillDialog(dialog);
        }
        if (listener != null)
            listener.onFinished();
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute after a cancel, so the listener
        // hears exactly once either way.
        if (listener != null)
            listener.onFinished();
    }

    public interface UpdateListener {
        void onFinished();
    }
}
