/*
 * Tests the HamrahPay buy flow end to end: BuyActivityHamrahPay talks to a LocalServer set as
 * PayUrl, which records each pay request it gets in payRequests, and to a JDK HttpServer that
 * takes the place of hamrahpay.com. The static block installs, once per JVM, an https handler that
 * sends hamrahpay.com requests to that server while the GATEWAY property is set and leaves other
 * hosts to the default handler. Background work reports through the main looper, so tests poll
 * with waitFor; stopServers clears the property and stops both servers after each test.
 */
package com.bririlix.zarbolmasal;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: buying through HamrahPay (BuyActivityHamrahPay, PayClient, PaymentApi, PayActivity). */
public class HamrahPayTest extends RobolectricBase {

    /** While set (to http://host:port), the gateway's https URLs (hamrahpay.com) go there. */
    private static final String GATEWAY = "zarbolmasal.test.hamrahpay";

    static {
        // Once per JVM (other sandboxes may have set it already); other https hosts keep the default handler.
        try {
            // Made before the factory exists, so it keeps the JDK's own https handler; new
            // URL(plainHttps, spec) below reuses that handler for any other host instead of coming
            // back to this factory.
            final URL plainHttps = new URL("https://localhost/");
            // Returning null for every protocol but https keeps their default handlers; a second
            // setURLStreamHandlerFactory call throws an Error, which the empty catch swallows.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String to = System.getProperty(GATEWAY);
                    if (to != null && u.getHost().equals("hamrahpay.com"))
                        return new URL(to + u.getFile()).openConnection();
                    return new URL(plainHttps, u.toExternalForm()).openConnection();
                }

                @Override
                protected int getDefaultPort() {
                    // 443 keeps https URLs without a port on the usual port.
                    return 443;
                }
            });
        } catch (Throwable alreadySet) {
        }
    }

    private LocalServer payServer;
    private HttpServer gateway;
    /**
     * Filled on the server's thread and read on the test thread, hence synchronized.
     */
    private final List<String> gatewayRequests = Collections.synchronizedList(new ArrayList<>());

    @After
    public void stopServers() {
        // Cleared first so nothing after this test is still redirected.
        System.clearProperty(GATEWAY);
        if (payServer != null)
            payServer.stop();
        if (gateway != null)
            gateway.stop(0);
    }

    /** The pay server stand-in as PayUrl, the phone-state permission granted, the buy screen open. */
    private ActivityController<BuyActivityHamrahPay> openWithPayServer() throws IOException {
        payServer = new LocalServer();
        payServer.start();
        payServer.pointSettingsAt(app);
        // Granted up front so a buy skips the permission prompt that helpPermissionAndNoNetwork
        // walks through.
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<BuyActivityHamrahPay> controller = Robolectric.buildActivity(BuyActivityHamrahPay.class).setup();
        idle();
        return controller;
    }

    /** A gateway stand-in that keeps each request's path and body; it knows one paid reserve id. */
    private void startGateway() throws IOException {
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            // Keeps path, "?" and the body, so a POST reads like a query string for the prefix and
            // contains checks.
            gatewayRequests.add(exchange.getRequestURI().getPath() + "?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every request gets the same paid reply, which is where reserve id R-5531 comes from.
            byte[] reply = "{\"status\":\"SUCCESSFUL_PAYMENT\",\"error\":false,\"reserve_id\":\"R-5531\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        gateway.start();
        // Setting the property is what turns the redirect on.
        System.setProperty(GATEWAY, "http://127.0.0.1:" + gateway.getAddress().getPort());
    }

    /** Idles the main looper until the app's background work makes the condition hold (10 s at most). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String status(BuyActivityHamrahPay activity) {
        return ((TextView) activity.findViewById(R.id.tv_status)).getText().toString();
    }

    private boolean purchased() {
        return new AppUtils(null, app).isAllowed(false);
    }

    @Test
    public void payInBrowserThenPayCheckOnReturn() throws Exception {
        ActivityController<BuyActivityHamrahPay> controller = openWithPayServer();
        final BuyActivityHamrahPay activity = controller.get();
        activity.findViewById(R.id.btn_buy1).performClick();
        // Waits both for a started activity and for the progress dialog to be gone, so the request
        // has finished.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null && activity.progressDialog == null);
        // The started intent wraps the browser's view intent in EXTRA_INTENT.
        Intent browser = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A buy first sends the pay server a pay_check.
        assertEquals("pay_check", payServer.payRequests.get(0).getString("tag"));

        // The pay page's address carries the request the pay server decrypts
        String url = browser.getDataString();
        assertTrue(url.startsWith(payServer.getUrl() + "pay/index.php?d="));
        ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        // Opening the link as a browser would made the pay server record this buy_request as its
        // second request.
        JSONObject request = payServer.payRequests.get(1);
        assertEquals("buy_request", request.getString("tag"));
        assertEquals("hp_54fae627ad9d2497931396", request.getString("sku"));

        // Back in the app nothing is paid yet
        controller.pause().resume();
        waitFor(() -> status(activity).length() > 0);
        assertEquals("تراکنش معتبری شناسایی نشد.", status(activity));
        assertFalse(purchased());

        payServer.recordPayment();
        // After recordPayment the next return confirms the purchase.
        controller.pause().resume();
        waitFor(() -> purchased());
        assertEquals("پرداخت با موفقیت تایید شد.", status(activity));
    }

    @Test
    public void checkRestoresAndVerifySendsPayCode() throws Exception {
        startGateway();
        BuyActivityHamrahPay activity = openWithPayServer().get();
        // Check: not paid by pay_check, the gateway's trans-info knows a reserve id -> pay_save
        activity.findViewById(R.id.btn_buy_check).performClick();
        waitFor(() -> purchased());
        // The check asks the gateway's trans-info before pay_save.
        assertTrue(gatewayRequests.get(0).startsWith("/rest-api/trans-info?"));
        JSONObject save = payServer.payRequests.get(1);
        assertEquals("pay_save", save.getString("tag"));
        // The sku sent is PAY_KEYS[0] and the reserve id is the one from the gateway's reply.
        assertEquals(AppConstants.PAY_KEYS[0] + " R-5531", save.getString("sku") + " " + save.getString("reserve_id"));
        assertEquals("پرداخت با موفقیت تایید شد.", status(activity));

        // Verify: PayActivity's result reaches verify-payment with its pay code
        Intent pay = new Intent(app, PayActivity.class).putExtra("PayCode", "PC-7731").putExtra("sku", "hp_x").putExtra("device_id", "d9");
        PayActivity payActivity = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        payActivity.onBackPressed();
        // Back sets PayActivity's result; the test hands it over under request code 1001, the code
        // the buy screen handles.
        shadowOf(activity).callOnActivityResult(1001, shadowOf(payActivity).getResultCode(), shadowOf(payActivity).getResultIntent());
        idle();
        String sent = gatewayRequests.get(gatewayRequests.size() - 1);
        // The last gateway request, shown on failure, must be verify-payment carrying the pay
        // code.
        assertTrue(sent, sent.startsWith("/rest-api/verify-payment?") && sent.contains("pay_code=PC-7731"));
        assertEquals("پرداخت با موفقیت انجام شد ،", status(activity));
    }

    @Test
    public void payPageLoadsEachLinkOnceAndRefusesAnUnverifiedCertificate() {
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, new Intent(app, PayActivity.class).putExtra("PayCode", "PC-1")).setup().get();
        WebView web = pay.findViewById(R.id.pay_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Every method of this proxy returns the same Uri, which suits getUrl; a call to a method
        // of another return type would throw.
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://hamrahpay.com/cart/next"));
        // Both overloads take over the link, and the request form loads it in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        assertEquals("https://hamrahpay.com/cart/next", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://hamrahpay.com/cart/back"));

        final List<String> answers = new ArrayList<>();
        // The handler records which answer it got; a null SslError is enough here.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog ends in cancel, never proceed.
        assertEquals(Collections.singletonList("cancel"), answers);
    }

    @Test
    public void helpPermissionAndNoNetwork() {
        // No permission granted here, unlike openWithPayServer.
        BuyActivityHamrahPay activity = Robolectric.buildActivity(BuyActivityHamrahPay.class).setup().get();
        activity.findViewById(R.id.toolbar_btn_buy).performClick();
        assertEquals("راهنمای خرید", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        activity.findViewById(R.id.btn_buy2).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().startsWith("برای پرداخت به اجازه شما نیاز است."));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the prompt requests READ_PHONE_STATE.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Takes the permission screen off the queue so the check after the offline buy sees
        // nothing started.
        nextStarted(activity); // the permission screen

        // Offline, a buy only toasts and starts nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_buy3).performClick();
        assertEquals("موبایل شما به اینترنت متصل نمی باشد.", lastToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void sideMenuBuyRowTogglesOnThisScreen() {
        BuyActivityHamrahPay activity = Robolectric.buildActivity(BuyActivityHamrahPay.class).setup().get();
        SlidingMenu menu = new SideMenuManager(activity, app).createSlidingMenu();
        // On the buy screen itself, the buy row opens the side menu instead of starting another
        // screen.
        activity.findViewById(R.id.rel_buy).performClick();
        assertTrue(menu.isMenuShowing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
