// Stand-in for the app's three remote servers (none is reachable here), as one small HTTP server
// on 127.0.0.1 that runs and tests start:
// - the settings server (AppConstants.SETTINGS_URL, or the NewUpdateLink setting): any other
//   request gets stubs/standin/settings.json, its pay_url set to this server;
// - the pay server (PayUrl setting): a POST with "d" (PayClient's AesCrypto request under the
//   PaySeed of settings.json) gets pay_check / pay_save answered the same way; nobody has paid
//   (total_pay 0, success false) until a test's own recordPayment call;
// - the stat server (StatSender's fixed URL): a POST with tag push_stat is kept in statPosts.
// The fixed http URLs reach it when useAsHttpProxy points the JVM's http.proxyHost/Port at it.
package standin;

import android.content.Context;

import com.bririlix.zarbolmasal.common.UpdateFetcher;
import com.bririlix.zarbolmasal.util.AesCrypto;
import com.bririlix.zarbolmasal.util.SettingsDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalServer {

    /** The settings file served, relative to the project folder (the working folder of a run). */
    public static final File SETTINGS_FILE = new File(System.getProperty("user.dir"), "stubs/standin/settings.json");

    /** The params of each stat post, in the order they came. */
    public final List<Map<String, String>> statPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Each pay request as the app sent it (decrypted JSON), in the order they came. */
    public final List<JSONObject> payRequests = Collections.synchronizedList(new ArrayList<JSONObject>());

    private HttpServer server;
    private volatile int payments = 0;

    /** Starts on a free port of 127.0.0.1 and returns the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "");
                }
            }
        });
        server.start();
        return getPort();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** This server's address, for NewUpdateLink and PayUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Sends the JVM's plain-http requests (the fixed settings and stat URLs) to this server. */
    public void useAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    /** Stores this server as the app's NewUpdateLink and PayUrl settings. */
    public void pointSettingsAt(Context context) {
        SettingsDatabase settings = SettingsDatabase.getInstance(context);
        settings.putString(UpdateFetcher.encrypt("NewUpdateLink"), UpdateFetcher.encrypt(getUrl() + "setting.txt"));
        settings.putString(UpdateFetcher.encrypt("PayUrl"), UpdateFetcher.encrypt(getUrl() + "pay/index.php"));
    }

    /** Test-only: records one payment, so pay_check counts it and pay_save succeeds. */
    public void recordPayment() {
        payments++;
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> params = readParams(exchange);
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(SETTINGS_FILE.toPath()), StandardCharsets.UTF_8));
        if (params.containsKey("d")) {
            String seed = settings.getJSONObject("control").getString("pay_seed");
            send(exchange, 200, answerPay(params.get("d"), seed));
        } else if ("push_stat".equals(params.get("tag"))) {
            statPosts.add(params);
            send(exchange, 200, "OK");
        } else {
            settings.getJSONObject("control").put("pay_url", getUrl() + "pay/index.php");
            send(exchange, 200, settings.toString());
        }
    }

    // d is Base64 with "-", "_" and "." for "=", "/" and "+", no padding, of the AesCrypto text.
    private String answerPay(String d, String seed) throws JSONException {
        String crypt = new String(Base64.getDecoder().decode(d.replace("-", "=").replace("_", "/").replace(".", "+")), StandardCharsets.UTF_8);
        JSONObject request = new JSONObject(AesCrypto.decrypt(crypt, seed));
        payRequests.add(request);

        JSONObject reply = new JSONObject();
        reply.put("status", "OK");
        reply.put("error", false);
        if ("pay_check".equals(request.optString("tag")))
            reply.put("total_pay", payments);
        else
            reply.put("success", payments > 0);
        return Base64.getEncoder().encodeToString(AesCrypto.encrypt(reply.toString(), seed).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            body.write(buf, 0, n);
        Map<String, String> params = new HashMap<>();
        for (String form : new String[]{query, body.toString("UTF-8")}) {
            if (form == null || form.isEmpty())
                continue;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
