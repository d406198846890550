/*
 * Sends purchase check and purchase save requests to a payment server and turns the reply into an
 * integer. sendPayRequest reads a seed and an endpoint from SettingsDatabase, builds a map of
 * device and app fields, and serialises it with toJson. It then AES-encrypts that text with the
 * seed, wraps it in a URL-safe Base64 variant and sends it through post as the single form field
 * "d". The reply takes the reverse path: Base64 decode, AES decrypt with the same seed, then JSON
 * parse. Every failure along the way yields 0, so callers cannot tell an error apart from a zero
 * result.
 */
package com.bririlix.zarbolmasal.common;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.bririlix.zarbolmasal.AppUtils;
import com.bririlix.zarbolmasal.util.AesCrypto;
import com.bririlix.zarbolmasal.util.Base64Check;
import com.bririlix.zarbolmasal.util.Logger;
import com.bririlix.zarbolmasal.util.SettingsDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PayClient {

    // Convert the params to a URL-encoded query string
    private static String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sbParams = new StringBuilder();
        // Skips the "&" before the first pair, so {"a":"1","b":"x y"} becomes "a=1&b=x+y". Pair
        // order follows HashMap iteration and is not fixed.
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
     * Builds a flat JSON object by hand, writing every value as a JSON string, so numeric fields
     * such as sdk arrive quoted.
     */
    public static String toJson(HashMap<String, String> stringHashMap) {
        StringBuilder jsonString = new StringBuilder("{");

        Set<String> keys = stringHashMap.keySet();

        for (String key : keys) {
            // quote and escape keys and values so they cannot break the JSON structure
            jsonString.append(JSONObject.quote(String.valueOf(key)) + ":" + JSONObject.quote(String.valueOf(stringHashMap.get(key))) + ", ");
        }
        // Drops the ", " left after the last entry, e.g. {"a":"1",  becomes {"a":"1"}.
        jsonString.delete(jsonString.length() - 2, jsonString.length()).append("}");

        return jsonString.toString();
    }

    /**
     * Strips every trailing '\n' one character at a time, so "abc\n\n" becomes "abc".
     */
    public static CharSequence trimTrailingNewlines(CharSequence string) {
        while (string.charAt(string.length() - 1) == '\n') {
            string = string.subSequence(0, string.length() - 1);
        }
        return string;
    }

    /**
     * Returns the server's total_pay, or 0. The null orderID reaches the request as the text
     * "null" because of the "" + concatenation.
     */
    public static int checkPay(Context context, String marketName, String skuName) {
        return sendPayRequest("pay_check", context, marketName, skuName, null);
    }

    /**
     * Returns 1 only when the server reports success without error, otherwise 0.
     */
    public static int savePay(Context context, String marketName, String skuName, String orderID) {
        return sendPayRequest("pay_save", context, marketName, skuName, orderID);
    }

    /**
     * Returns the whole response body with "\n" after every line, including the last, or an empty
     * string on any exception.
     */
    public static String post(String url, HashMap<String, String> params) {
        URL urlObject;
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try {
            urlObject = new URL(url);
            urlConnection = (HttpURLConnection) urlObject.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(8000);
            urlConnection.setReadTimeout(8000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Encode and send the params
            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(encodeParams(params));
            // The form body must be flushed before getInputStream, which waits for the server's
            // reply.
            wr.flush(); //in order to send the actual data

            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String line;
            StringBuilder buf = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                buf.append(line).append("\n");
            }

            return (buf.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // An empty result is the failure signal that sendPayRequest checks for.
            return "";
        } finally {
            // Runs on every path, so the reader and connection are released even after a failure.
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

    public static int sendPayRequest(String tag, Context context, String marketName, String skuName, String orderID) {
        SettingsDatabase database = SettingsDatabase.getInstance(context);
        // The key and the default are both passed through UpdateFetcher.encrypt to match the
        // stored encrypted form, and the value found is decrypted back to plain text.
        String seed = UpdateFetcher.decrypt(database.getString(UpdateFetcher.encrypt("PaySeed"), UpdateFetcher.encrypt("YOUR_PAY_SEED_16")));
        String url = UpdateFetcher.decrypt(database.getString(UpdateFetcher.encrypt("PayUrl"), UpdateFetcher.encrypt("https://www.appserver.example/pay/index.php")));

        Logger.logDebug("AAA", tag + " ToServer");

        // collect and encrypt the data
        HashMap<String, String> params = new HashMap<>();
        params.put("tag", "" + tag);
        params.put("sku", "" + skuName);
        params.put("reserve_id", "" + orderID);
        params.put("device_id", "" + marketName);
        params.put("brand", "" + Build.BRAND);
        params.put("model", "" + Build.MODEL);
        params.put("sdk", "" + Build.VERSION.SDK_INT);
        params.put("market", "google");
        params.put("package_name", "" + context.getPackageName());
        params.put("app_ver_name", "" + AppUtils.getVersionName(context));
        params.put("app_ver_code", "37");
        String s = toJson(params);
        // The same seed serves as the AES key for this request and for decrypting the reply.
        String encrypt = AesCrypto.encrypt(s, seed);
        // A failed encryption sends an empty payload instead of aborting the request.
        if (encrypt == null)
            encrypt = "";

        // Standard Base64 without padding or wrapping, then '/' becomes '_' and '+' becomes '.',
        // so "ab+/" is sent as "ab._". The bytes encoded come from the encrypted string in the
        // platform charset.
        String send = (String) trimTrailingNewlines(Base64.encodeToString(encrypt.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP).replace("=", "-").replace("/", "_").replace("+", "."));

        // now send the data
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("d", send);
        String postResult = post(url, postParams);

        if (postResult == null || postResult.length() <= 0) {
            Logger.logInfo("JSON", "Couldn't get any data from the url");
        } else {
            try {
                byte[] decoded;
                try {
                    // A reply that fails this check returns 0 without any decryption or parsing.
                    if (Base64Check.isBase64(postResult)) { // check if the response is in Base64 format
                        // decode the base64
                        decoded = Base64.decode(postResult.getBytes(), 0);
                    } else {
                        return 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }

                // decrypt the content
                String json = AesCrypto.decrypt(new String(decoded, "UTF-8"), seed);

                // A missing status, error or result field throws JSONException, which is caught
                // below and ends in 0.
                JSONObject jObj = new JSONObject(json);
                String status = jObj.getString("status");
                int total_pay = 0;
                boolean error = jObj.getBoolean("error");

                // With no error, pay_check returns the server's count and pay_save maps success to
                // 1 or 0; any other tag gives 0.
                if (!error) {
                    if (tag.equals("pay_check")) {
                        total_pay = jObj.getInt("total_pay");
                        return total_pay;
                    } else if (tag.equals("pay_save")) {
                        boolean success = jObj.getBoolean("success");
                        if (success) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else
                        return 0;
                } else {
                    // Only the three known statuses are logged; any other status returns at once.
                    // Every error path still yields 0.
                    String msg = null;
                    if (status.equals("SELLER_BLOCKED"))
                        msg = "Seller is blocked";
                    else if (status.equals("TRY_AGAIN"))
                        msg = "Try Again later";
                    else if (status.equals("BAD_PARAMETERS"))
                        msg = "Please check the parameters";
                    else
                        return 0;
                    Logger.logInfo("JSON", msg);
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

}
