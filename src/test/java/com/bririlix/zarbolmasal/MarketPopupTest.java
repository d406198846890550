/*
 * Tests for the market popup opened from home's side-menu update row. They check how it fills
 * per-market versions, boxes and buttons from stored settings and installed packages, when it
 * fetches fresh settings from LocalServer, and what it tells the user when offline or when no
 * activity answers a market intent. Each test builds its own server, starts it only when a fetch
 * is wanted, and stops it afterwards. The fetch runs off the main thread, so tests wait on
 * wall-clock time while idling the main looper.
 */
package com.bririlix.zarbolmasal;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.LocalServer;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MarketPopupTest extends RobolectricBase {

    private final LocalServer server = new LocalServer();
    private StartPage page;
    private Dialog dialog;

    @After
    public void stopServer() {
        server.stop();
        // System properties are shared by the whole JVM. Clearing the proxy settings keeps any
        // value set during a test from reaching later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // as a user does: the update row of the side menu
    private void openPopup() {
        // A plain intent, so no timed home popup replaces the market popup as the latest dialog.
        page = start(StartPage.class, new Intent(app, StartPage.class));
        page.findViewById(R.id.rel_Update).performClick();
        dialog = ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return dialog.findViewById(id).getVisibility();
    }

    /** Idles the main looper until the fetch has refilled the dialog, 10 s at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time because the fetch runs on another thread. The sleep
        // gives it time to run, and idle() runs whatever it posted to the main looper. On timeout
        // the method returns quietly, and the caller's next assertion reports the failure.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void showsStoredVersionsAndRefreshRefillsFromTheSettingsServer() throws Exception {
        // A check time two hours back, stored as a millisecond string. The popup still opens
        // without a progress bar.
        String checked = "" + (System.currentTimeMillis() - 2 * 3600 * 1000L);
        putSetting("UpdateCheckTime", checked);
        putSetting("VerMarket3", "2.7");
        // One digit per market box. With "101111111", box 2 has digit 0 and is GONE.
        putSetting("MarketList", "101111111");
        // Market 3's package counts as installed, so its box offers update instead of install.
        // Market 1's box offers install, which opens the market's web download page.
        installMarket("ir.mservices.market");
        openPopup();
        assertEquals(View.GONE, shown(R.id.progressBar1));
        assertEquals("نسخه 2.7", text(R.id.tv_ver3));
        // Market 1 has no stored version, so it shows 2.4.
        assertEquals("نسخه 2.4", text(R.id.tv_ver1));
        assertEquals(View.GONE, shown(R.id.box_market2));
        // not installed: install opens the market's download; installed: vote and update in it
        assertEquals(View.GONE, shown(R.id.btn_update1));
        dialog.findViewById(R.id.btn_install1).performClick();
        assertEquals("www.cafebazaar.ir", nextStarted(page).getData().getHost());
        assertEquals(View.GONE, shown(R.id.btn_install3));
        assertEquals("بروزرسانی", text(R.id.btn_update3));
        dialog.findViewById(R.id.btn_update3).performClick();
        assertEquals("ir.mservices.market", nextStarted(page).getPackage());

        // The server is started only now, so the opening could not have fetched. The refresh
        // button forces a fetch.
        server.start();
        server.pointSettingsAt(app);
        dialog.findViewById(R.id.btn_refresh).performClick();
        // settings.json has every market at 2.4 and all nine shown
        waitFor(() -> text(R.id.tv_ver3).equals("نسخه 2.4"));
        assertEquals("نسخه 2.4", text(R.id.tv_ver3));
        // A successful refresh stores a newer check time.
        assertTrue(Long.parseLong(getSetting("UpdateCheckTime")) > Long.parseLong(checked));
        // Market 3 now reports 2.4, no longer above the installed version, so its button label
        // changes from the update text.
        assertEquals("صفحه برنامه", text(R.id.btn_update3));
        assertEquals(View.VISIBLE, shown(R.id.box_market2));
    }

    @Test
    public void fetchesOnOpenOnlyWhenNotCheckedLately() throws Exception {
        server.start();
        server.pointSettingsAt(app);
        openPopup();
        // With no stored check time, opening starts a fetch and shows the progress bar.
        assertEquals(View.VISIBLE, shown(R.id.progressBar1));
        // no MarketList stored yet: only the direct download and Google Play boxes
        assertEquals(View.GONE, shown(R.id.box_market1));
        assertEquals(View.VISIBLE, shown(R.id.box_market9));
        // After the fetch ends, the progress bar hides, refresh appears and box 1 shows, since the
        // served list shows all nine.
        waitFor(() -> shown(R.id.progressBar1) == View.GONE);
        assertEquals(View.VISIBLE, shown(R.id.btn_refresh));
        assertEquals(View.VISIBLE, shown(R.id.box_market1));
        dialog.dismiss();

        // checked within the hour: no fetch and no refresh
        String checked = getSetting("UpdateCheckTime");
        openPopup();
        assertEquals(View.GONE, shown(R.id.btn_refresh));
        assertEquals(View.GONE, shown(R.id.progressBar1));
        // A short real sleep gives any background fetch time to post before the check time is
        // compared.
        Thread.sleep(200);
        idle();
        assertEquals(checked, getSetting("UpdateCheckTime"));
    }

    @Test
    public void offlineOrWithoutTheMarketAppTheUserIsTold() {
        // With a null active network, refresh only toasts the offline message and stores no check
        // time.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        installMarket("com.farsitel.bazaar");
        openPopup();
        assertEquals(View.GONE, shown(R.id.progressBar1));
        dialog.findViewById(R.id.btn_refresh).performClick();
        assertEquals("اتصال به اینترنت برقرار نمی باشد.", lastToast());
        assertEquals("", getSetting("UpdateCheckTime"));

        // the market counts as installed, but nothing answers its intent
        shadowOf(page.getApplication()).checkActivities(true);
        dialog.findViewById(R.id.btn_vote1).performClick();
        assertEquals("مارکت نصب نمی باشد.", lastToast());
    }
}
