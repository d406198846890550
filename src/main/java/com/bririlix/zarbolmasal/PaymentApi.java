/*
 * Talks to a payment service over HTTPS. verifyPayment and fetchTransInfo each build a parameter
 * map, and postRequest sends it as a URL-encoded POST body and returns the reply text.
 * verifyPayment also parses that reply as JSON to get a status string. Both callers store the raw
 * reply in the shared static lastResponse, so it holds whichever request ran last. The requests
 * are synchronous, so callers such as TransInfoTask run them on a background thread.
 */
package com.bririlix.zarbolmasal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.bririlix.zarbolmasal.util.Logger;

public class PaymentApi {
    /**
     * Overwritten by every verifyPayment and fetchTransInfo call.
     */
    static String lastResponse;
    static String token;

    /**
     * Returns the whole body with a newline after every line, or an empty string when anything
     * throws, including an error status where getInputStream throws; it never returns null.
     */
    private static String postRequest(String url, HashMap<String, String> parameters)
    {
        URL u = null;
        HttpURLConnection con = null;
        BufferedReader br = null;
        try {
            u = new URL(url);
            con = (HttpURLConnection) u.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // Each timeout is 8000 ms; hitting either one throws and ends in the empty-string
            // return.
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);

            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            // The body must be written before getInputStream, which completes the request and
            // waits for the reply.
            wr.write(encodeParams(parameters));
            wr.flush();

            br = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;

            // Read Server Response
            while ((line = br.readLine()) != null) {
                // Append server response in string
                sb.append(line).append("\n");
            }

            return sb.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }

        // Reached only after an exception, once the finally block has closed the reader and
        // disconnected.
        return "";
    }

    public static String verifyPayment(String pay_code, String sku, String deviceId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pay_code", pay_code);
        // pay_code is always sent; the device fields are added only when both sku and deviceId are
        // non-null.
        if(sku != null && deviceId != null)
        {
            params.put("sku", sku);
            params.put("verification_type", "device_verification");
            params.put("device_id", deviceId);
            params.put("device_model", Build.MODEL);
            params.put("device_manufacturer", Build.MANUFACTURER);
            params.put("sdk_version", Integer.toString(Build.VERSION.SDK_INT));
            params.put("android_version", Build.VERSION.RELEASE);
            params.put("library_version","3");
            params.put("library_name", "ANDROID_STUDIO_JAVA");
        }

        lastResponse = postRequest("https://hamrahpay.com/rest-api/verify-payment", params);
        if( lastResponse != null)
        {
            try{
                Logger.logDebug("AAA", "response:" + lastResponse);
                // A failed request leaves an empty string here, which JSONObject rejects; the
                // JSONException is caught below and the method returns null.
                JSONObject obj = new JSONObject(lastResponse);
                String status = obj.getString("status");
                boolean error = obj.getBoolean("error");
                // When error is true, the three known statuses get a log message; any status,
                // known or not, is still returned, so callers must compare the status string
                // rather than rely on the error flag.
                if(error)
                {
                    String errorMsg = null;
                    if( status.equals("TRY_AGAIN"))
                        errorMsg = "Try Again later";
                    else if( status.equals("INVALID_TRANSACTION"))
                        errorMsg = "Invalid Transaction";
                    else if( status.equals("BAD_PARAMETERS"))
                        errorMsg = "Please check the parameters";
                    else
                        return status;

                    Logger.logInfo("JSON", errorMsg);
                }
                return status;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
            Logger.logInfo("JSON", "Couldn't get any data from the url");

        // Null means the reply could not be parsed or lacked the status or error field.
        return null;
    }

    public static String getToken() {
        return token;
    }

    /**
     * Joins entries as key=value pairs separated by &, with each side UTF-8 URL-encoded. HashMap
     * order is unspecified, so pair order can vary; sku "a b" and device_id "1" might give
     * sku=a+b&device_id=1.
     */
    private static String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for(Map.Entry<String, String> entry : params.entrySet())
        {
            if(isFirst)
                isFirst = false;
            else
                sb.append("&");

            sb.append(URLEncoder.encode(entry.getKey(),"UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(entry.getValue(),"UTF-8"));
        }

        return sb.toString();
    }

    /**
     * Returns false when there is no ConnectivityManager, no active network, or the active network
     * is not connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String fetchTransInfo(String sku, String deviceId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sku", sku);
        params.put("device_id", deviceId);
        // Returns the raw reply unparsed; on a failed request this is an empty string.
        if((lastResponse = postRequest("https://hamrahpay.com/rest-api/trans-info", params)) != null)
        {
            return lastResponse;
        }
        else
            Logger.logInfo("JSON", "Couldn't get any data from the url");

        return null;
    }
}
