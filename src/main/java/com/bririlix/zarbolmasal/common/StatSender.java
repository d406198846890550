/*
 * Reports how often a push message was shown and clicked to a statistics endpoint. sendStat reads
 * an encrypted on/off flag from SettingsDatabase and, unless it is turned off, builds a form of
 * counts plus device and app fields. It hands that form to post, which sends it synchronously and
 * discards the reply. Because the network call runs on the calling thread, Android requires
 * callers to invoke sendStat off the main thread.
 */
package com.bririlix.zarbolmasal.common;

import android.content.Context;
import android.os.Build;

import com.bririlix.zarbolmasal.AppUtils;
import com.bririlix.zarbolmasal.util.SettingsDatabase;
import com.bririlix.zarbolmasal.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

// send the statistics of the messages to the server
class StatSender {

    private static String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        // Encodes the params in the same way as PayClient.encodeParams: UTF-8 URL-encoded
        // key=value pairs joined by "&", in HashMap order.
        StringBuilder sbParams = new StringBuilder();
        boolean isFirst = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                sbParams.append("&");
            }

            sbParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sbParams.append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return sbParams.toString();
    }

    /**
     * Fire-and-forget: errors are only printed, and nothing reaches the caller.
     */
    public static void post(String url, HashMap<String, String> params) {
        URL urlObject;
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try {
            urlObject = new URL(url);
            urlConnection = (HttpURLConnection) urlObject.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(8000);
            urlConnection.setReadTimeout(8000);

            // Encode and send the params
            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(encodeParams(params));
            wr.flush(); //in order to send the actual data


            // Reading the response completes the exchange. The body is collected and then dropped
            // unused.
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String line;
            StringBuilder buf = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                buf.append(line).append("\n");
            }

            buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, closing the reader and disconnecting even after a failure.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * shown, click and messageId are sent as decimal strings alongside the device model and app
     * version.
     */
    static void sendStat(Context context, int shown, int click, int messageId) {
        SettingsDatabase database = SettingsDatabase.getInstance(context);
        // The stored default "1" means statistics are sent when no flag has been saved.
        String sendStatString = database.getString(UpdateFetcher.encrypt("SendStat"), UpdateFetcher.encrypt("1"));
        sendStatString = UpdateFetcher.decrypt(sendStatString);

        // Only a decrypted value other than "1" turns sending off; a null result still sends.
        if (sendStatString != null && !sendStatString.equals("1")) {
            Logger.logDebug("AAA", "don't sendStatToServer");
        } else {
            Logger.logDebug("AAA", "sendStatToServer");
            HashMap<String, String> params = new HashMap<>();
            params.put("tag", "push_stat");
            params.put("shown", String.valueOf(shown));
            params.put("click", String.valueOf(click));
            params.put("market", "google");
            params.put("brand", Build.BRAND);
            params.put("model", Build.MODEL);
            params.put("sdk", "" + Build.VERSION.SDK_INT);
            params.put("message_id", "" + messageId);
            params.put("package_name", context.getPackageName());
            params.put("app_ver", AppUtils.getVersionName(context));
            // Unlike PayClient, which reads its endpoint from settings, this endpoint is fixed in
            // code.
            String url = "http://appserver.example/remote/stat/stat.php";
            post(url, params);
        }
    }

}
