/*
 * Tests MainService's remote settings fetch: a LocalServer set as the HTTP proxy answers it, the
 * values land in settings under encoded keys, job 110118 is scheduled for MainJobService, and
 * repeat starts are held back by UpdateCheckTime and short_time_error_control. The fetch runs on
 * an AsyncTask thread, so tests poll its status while idling the main looper for its result.
 * Servers and the JVM-wide proxy properties are reset after each test so none leaks into the next.
 */
package com.bririlix.zarbolmasal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.bririlix.zarbolmasal.common.UpdateFetcher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import standin.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: MainService fetches the remote settings, stores them and schedules its next run. */
public class BackgroundSettingsTest extends RobolectricBase {

    /**
     * Answers the fetch as the HTTP proxy; null in tests that don't need it.
     */
    private LocalServer server;
    private HttpServer ipServer;

    @After
    public void stopServers() {
        if (server != null)
            server.stop();
        if (ipServer != null)
            ipServer.stop(0);
        // System properties outlive the test, so leaving a proxy set would send later tests'
        // requests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static ShadowApplication shadowApp() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private void startStandIn() throws Exception {
        server = new LocalServer();
        server.start();
        server.useAsHttpProxy();
    }

    private static MainService startService(Intent intent) {
        // Runs create() then onStartCommand with flags 0 and start id 1; a fetch, if any, has
        // begun by the time this returns.
        return Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1).get();
    }

    private MainService startService(boolean force) {
        return startService(new Intent(app, MainService.class).putExtra("force_fetch_setting", force));
    }

    // The fetch is an AsyncTask on a real thread; its result comes back through the main looper.
    private static void waitForFetch(MainService service) throws InterruptedException {
        // 500 rounds of 20 ms give the fetch about 10 s; fetchTask must be non-null, so call this
        // only once a fetch started.
        for (int i = 0; i < 500 && service.fetchTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, service.fetchTask.getStatus());
    }

    @Test
    public void forcedStartFetchesStoresSchedulesAndThrottles() throws Exception {
        startStandIn();
        MainService service = startService(true);
        waitForFetch(service);

        assertEquals("2.4", getSetting("NewVersion"));
        assertEquals("1000", getSetting("BuyPrice1"));
        assertEquals(server.getUrl() + "pay/index.php", getSetting("PayUrl"));
        // The plain name finds nothing: stored keys are encoded, as UpdateFetcher.encrypt shows
        // below.
        assertNull(settings().getString("BuyPrice1", null));
        long checked = Long.parseLong(getSetting("UpdateCheckTime"));
        assertTrue(checked > 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(110118);
        assertEquals(MainJobService.class.getName(), job.getService().getClassName());

        MainService second = startService(false);
        // An unforced start right after a successful one makes no fetch, stops itself and leaves
        // the check time as it was.
        assertNull(second.fetchTask);
        assertTrue(shadowOf(second).isStoppedBySelf());
        assertEquals(checked, Long.parseLong(getSetting("UpdateCheckTime")));
    }

    @Test
    public void networkChangeMakesTheRunningServiceCheckAgain() throws Exception {
        startStandIn();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network an unforced start makes no fetch.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainService service = startService(false);
        assertNull(service.fetchTask);

        shadowOf(cm).setActiveNetworkInfo(online);
        service.lastCheckTime -= 61 * 1000; // the app's clock is the real one: the last check a minute ago
        // The running service hears the connectivity broadcast and, with a network back and the
        // last check pushed back 61 s, starts a fetch.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertNotNull(service.fetchTask);
        waitForFetch(service);
        assertEquals("1000", getSetting("BuyPrice1"));
    }

    // A start without force_fetch_setting: whether it fetched (waiting for the fetch if so).
    private boolean plainStartFetches() throws InterruptedException {
        MainService service = startService(false);
        // A plain start either stops itself at once or has a fetch running.
        assertTrue(shadowOf(service).isStoppedBySelf() || service.fetchTask != null);
        if (service.fetchTask == null)
            return false;
        waitForFetch(service);
        return true;
    }

    private void putTime(String name, long millisAgo) {
        // Stores an absolute time: millisAgo of 3,600,000 writes now minus one hour.
        putSetting(name, "" + (System.currentTimeMillis() - millisAgo));
    }

    @Test
    public void fetchThrottlesAndFailure() throws Exception {
        long hour = 60 * 60 * 1000;
        // Binding port 0 and closing at once leaves a free local port that refuses connections.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        putSetting("NewUpdateLink", "http://127.0.0.1:" + closed.getLocalPort() + "/setting.txt"); // nothing listens there
        // The refused fetch still counts as started but stores no UpdateCheckTime.
        assertTrue(plainStartFetches());
        assertEquals("", getSetting("UpdateCheckTime"));
        assertNull(startService(true).fetchTask); // within 5 minutes of the last attempt

        startStandIn();
        // Removed in its encoded form, so the next fetch no longer goes to the closed port.
        settings().remove(UpdateFetcher.encrypt("NewUpdateLink"));
        // Six minutes since the error is past the 5-minute block, so only UpdateCheckTime decides
        // below.
        putTime("short_time_error_control", 6 * 60 * 1000);
        putTime("UpdateCheckTime", hour);
        // A check one hour ago is too recent: no fetch.
        assertFalse(plainStartFetches());
        putTime("UpdateCheckTime", 13 * hour); // past the 12 hours of an unset UpTime
        assertTrue(plainStartFetches());
        // UpTime now comes from the fetched settings.
        assertEquals("720", getSetting("UpTime"));
    }

    @Test
    public void ipLookupStoresTheCountryCode() throws Exception {
        ipServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String url = "http://127.0.0.1:" + ipServer.getAddress().getPort() + "/";
        ipServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // One handler serves both: a path ending in ip gets the country JSON, any other
                // path gets settings whose control block names that lookup URL and the tag to
                // read.
                String text = exchange.getRequestURI().getPath().endsWith("ip") ? "{\"countryCode\":\"ir\"}"
                        : "{\"control\":{\"iplookup_url\":\"" + url + "ip\",\"iplookup_json_tag\":\"countryCode\"}}";
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        ipServer.start();
        putSetting("NewUpdateLink", url + "setting.txt");
        waitForFetch(startService(true));
        // The lookup runs after the fetch finishes, so poll again until countryCode is stored.
        for (int i = 0; i < 500 && settings().getString("countryCode", null) == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // Stored upper-cased, under the plain key: "ir" becomes "IR".
        assertEquals("IR", settings().getString("countryCode", null));
    }

    @Test
    public void jobAndRestartStartTheServiceAgain() throws Exception {
        MainJobService job = Robolectric.buildService(MainJobService.class).create().get();
        // Cleared so the next started service is the one the job starts.
        shadowApp().clearStartedServices();
        job.onStartJob(null);
        Intent started = shadowApp().getNextStartedService();
        assertTrue(started.getBooleanExtra("from_job_service", false));
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // onStartJob also leaves job 110118 pending.
        assertNotNull(shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(110118));

        MainService service = Robolectric.buildService(MainService.class).create().get();
        service.onTaskRemoved(null);
        // The restart from onTaskRemoved only goes out once the looper runs.
        idle();
        assertEquals(MainService.class.getName(), shadowApp().getNextStartedService().getComponent().getClassName());
    }
}
