package com.bririlix.zarbolmasal.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebSettings;

import com.bririlix.zarbolmasal.PaymentApi;
import com.bririlix.zarbolmasal.util.Logger;
import com.bririlix.zarbolmasal.util.SettingsDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LocationFetcher extends AsyncTask<String, Integer, String> {

    private Context context = null;
    private SettingsDatabase prefs = null;
    private String url = "";
    private String jsonKey = "";
    public LocationFetcher.ResultListener listener = null;

    public LocationFetcher(Context context, String url, String jsonKey, LocationFetcher.ResultListener listener) {
        Logger.logDebug("AAA", "LocationFetcher");
        this.listener = listener;
        this.context = context;
        this.url = url;
        this.jsonKey = jsonKey;
        prefs = SettingsDatabase.getInstance(context);
    }

    /***
     * Fetches the text content of an http/https link.
     *
     * @param link         http(s)://example.com/some-small-data.json
     * @param timeout_ms   timeout for loading data in milliseconds
     * @return Content read from the URL; empty if the connection or the response stream fails,
     *         the part read so far if reading fails. Never null.
     */
    private static String fetchContent(Context context, String link, int timeout_ms) {
        Logger.logDebug("AAA", "link=" + link);
        StringBuilder returnString = new StringBuilder();
        BufferedReader rd = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(link);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                connection.setRequestProperty("USER-AGENT", WebSettings.getDefaultUserAgent(context));
            }

            connection.setDoOutput(false);
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setConnectTimeout(timeout_ms);
            connection.setReadTimeout(timeout_ms);
            connection.connect();

            InputStream inStream;
            try {
                inStream = connection.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            try {
                rd = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
                String line = "";
                int count = 0;
                while ((line = rd.readLine()) != null) {
                    if (count != 0)
                        returnString.append('\n');
                    returnString.append(line);
                    count++;
                }
            } finally {
                if (rd != null)
                    rd.close();
            }
            return returnString.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return returnString.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected String doInBackground(String... paths) {
        Logger.logDebug("AAA", "LocationFetcher doInBackground");
        if (!PaymentApi.isNetworkAvailable(context))
            return null;
        try {
            String jsonStr = fetchContent(context, url, 5000);
            if (jsonStr != null && jsonStr.length() > 10) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    if (jsonObj.has(jsonKey)) {
                        try {
                            return jsonObj.optString(jsonKey, null);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null)
            listener.onResult(result);
        Logger.logDebug("AAA", "result=" + result);
        if (result != null && result.length() > 0)
            prefs.putString("countryCode", result.toUpperCase());
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public interface ResultListener {
        void onResult(String json);
    }

}
