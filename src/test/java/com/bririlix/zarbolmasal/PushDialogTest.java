/*
 * Drives the app's notification-opened handler with hand-built OneSignal open results and checks
 * which activity or view intent follows, then starts the two notify dialog activities with JSON
 * extras and checks their views, the stat they post and what their button opens. push() builds an
 * open result, nextAppActivity() pops the next activity the application started, and click()
 * presses a dialog's button, runs the MyHandleIntent service that the click starts and returns the
 * activity that service opens. Tests that check stats start a LocalServer and route HTTP through
 * it. stopServer stops it after every test and clears the proxy properties.
 */
package com.bririlix.zarbolmasal;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bririlix.zarbolmasal.common.DialogNotifyActivity;
import com.bririlix.zarbolmasal.common.MyDialogNotifyActivity;
import com.bririlix.zarbolmasal.common.MyHandleIntent;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Map;

import standin.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: push opening, the notify dialogs, their click handler and the message stat. */
public class PushDialogTest extends RobolectricBase {

    /**
     * The value of "a" is itself JSON text that carries "uri", hence the doubled escaping; the
     * first test expects that uri as the data of the view intent.
     */
    private static final String URI_DATA = "{\"a\":\"{\\\"uri\\\":\\\"https://example.org/p\\\"}\"}";

    /**
     * Set only by the tests that check stats and null in the others, which is why stopServer tests
     * for null.
     */
    private LocalServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
        // These system properties are JVM-wide, so they are cleared even when no server ran;
        // otherwise a later test's HTTP could go to a stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Builds an Opened-type result in which only the payload's additionalData and launchURL are
     * set. A null additionalData stays null instead of becoming an empty object; tests pass "{}"
     * when they want an empty one. Text that is not JSON throws JSONException.
     */
    private static OSNotificationOpenResult push(String additionalData, String launchUrl) throws Exception {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.Opened;
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = additionalData == null ? null : new JSONObject(additionalData);
        result.notification.payload.launchURL = launchUrl;
        return result;
    }

    private Intent nextAppActivity() {
        // Pops from the application's started-activity queue, so each call takes one intent and
        // returns null once the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void openedPushOpensItsUrlOrStartPage() throws Exception {
        // The handler is read from the OneSignal static field, so this works only once the app has
        // stored a handler there.
        OneSignal.NotificationOpenedHandler handler = OneSignal.notificationOpenedHandler;
        handler.notificationOpened(push(URI_DATA, null));
        Intent opened = nextAppActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/p", opened.getDataString());

        // With no additional data and no launch URL, the handler falls back to StartPage.
        handler.notificationOpened(push(null, null));
        assertEquals(StartPage.class.getName(), nextAppActivity().getComponent().getClassName());
    }

    @Test
    public void aPushOpenedWithinTheDelayLeavesTheFirstPushsSecondOpen() throws Exception {
        // firstUri opens at once, and uri opens after doubleOpenDelay seconds. The delay is 2
        // here, matched by the 2000 ms idleFor below.
        String twice = new JSONObject().put("a", new JSONObject().put("firstUri", "https://example.org/1")
                .put("uri", "https://example.org/2").put("doubleOpenDelay", 2).toString()).toString();
        OneSignal.NotificationOpenedHandler handler = OneSignal.notificationOpenedHandler;
        handler.notificationOpened(push(twice, null));
        assertEquals("https://example.org/1", nextAppActivity().getDataString());
        // A plain push in between still opens the start page and does not cancel the pending
        // second open.
        handler.notificationOpened(push(null, null));
        assertEquals(StartPage.class.getName(), nextAppActivity().getComponent().getClassName());
        // Moves the paused main looper's clock 2000 ms ahead, which runs the delayed open of the
        // second uri.
        idleFor(2000);
        assertEquals("https://example.org/2", nextAppActivity().getDataString());

        // a push whose second open has no uri opens nothing more, whatever push comes between
        String once = new JSONObject().put("a", new JSONObject().put("firstUri", "https://example.org/1")
                .put("doubleOpenDelay", 2).toString()).toString();
        // Even with a launch URL present, firstUri takes the first open, and after the delay no
        // activity is started at all.
        handler.notificationOpened(push(once, "https://example.org/l"));
        assertEquals("https://example.org/1", nextAppActivity().getDataString());
        handler.notificationOpened(push(null, null));
        assertEquals(StartPage.class.getName(), nextAppActivity().getComponent().getClassName());
        idleFor(2000);
        assertNull(nextAppActivity());
    }

    @Test
    public void pushCancelButtonAndLaunchUrl() throws Exception {
        OSNotificationOpenResult cancel = push(URI_DATA, null);
        // An ActionTaken result whose action id is "cancel" starts nothing, even though its data
        // carries a uri.
        cancel.action.type = OSNotificationAction.ActionType.ActionTaken;
        cancel.action.actionID = "cancel";
        OneSignal.notificationOpenedHandler.notificationOpened(cancel);
        assertNull(nextAppActivity());
        // With empty additional data, the launch URL is what the view intent opens.
        OneSignal.notificationOpenedHandler.notificationOpened(push("{}", "https://example.org/l"));
        assertEquals("https://example.org/l", nextAppActivity().getDataString());
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 s, and idles the main looper on each pass so posted
     * callbacks run, until the server has recorded count stat posts. It then asserts exactly
     * count, so an extra post fails too, and returns the last post.
     */
    private Map<String, String> waitForStat(int count) throws InterruptedException {
        for (int i = 0; i < 500 && server.statPosts.size() < count; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(count, server.statPosts.size());
        return server.statPosts.get(count - 1);
    }

    @Test
    public void myDialogShowsReportsAndItsClickOpensTheUrl() throws Exception {
        server = new LocalServer();
        server.start();
        // The app's HTTP goes through the local server, so the dialog's stat request lands in
        // statPosts.
        server.useAsHttpProxy();
        String json = "{\"id\":\"7\",\"sendStat\":\"1\",\"dialogTitle\":\"عنوان\",\"myAlert\":\"متن پیام\","
                + "\"dialogClickBtn\":\"برو\",\"uri\":\"https://example.org/m\"}";
        // receivedResult carries the dialog's options as JSON text. With sendStat "1", the dialog
        // posts a stat whose message_id comes from "id" and whose shown is "1".
        Activity dialog = start(MyDialogNotifyActivity.class,
                new Intent(app, MyDialogNotifyActivity.class).putExtra("receivedResult", json));
        assertEquals("عنوان", ((TextView) dialog.findViewById(R.id.title1)).getText().toString());
        assertEquals("متن پیام", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        Map<String, String> shown = waitForStat(1);
        assertEquals("7", shown.get("message_id"));
        assertEquals("1", shown.get("shown"));

        // The button opens the "uri" option through MyHandleIntent, and the dialog then finishes
        // itself.
        assertEquals("https://example.org/m", click(dialog).getDataString());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void oneSignalDialogInstallAndBadOptions() throws Exception {
        server = new LocalServer();
        server.start();
        server.useAsHttpProxy();
        JSONObject options = new JSONObject().put("dialogTitle", "پیام").put("dialogClickBtn", "برو").put("sendStat", "1");
        // DialogNotifyActivity takes a payload in which the "custom" JSON text holds "u" as the
        // link and "a". Inside "a", the key "a" again holds the options as JSON text, so the
        // options sit three JSON strings deep.
        JSONObject custom = new JSONObject().put("u", "https://example.org/d")
                .put("a", new JSONObject().put("a", options.toString()).toString());
        Activity dialog = start(DialogNotifyActivity.class, new Intent(app, DialogNotifyActivity.class)
                .putExtra("jsonPayload", new JSONObject().put("custom", custom.toString()).toString()));
        assertEquals("پیام", ((TextView) dialog.findViewById(R.id.title1)).getText().toString());
        assertEquals("https://example.org/d", click(dialog).getDataString());

        // The file need not exist: only the installer intent's type and its content scheme are
        // checked, and both are built from this path.
        File apk = new File(app.getFilesDir(), "update.apk");
        Activity install = start(MyDialogNotifyActivity.class, new Intent(app, MyDialogNotifyActivity.class)
                .putExtra("receivedResult", "{\"dialogClickBtn\":\"نصب\"}")
                .putExtra("dialogInstall", true).putExtra("installUrlFile", apk.getPath()));
        Intent installer = click(install);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());

        // Options that are not JSON make the dialog finish at once.
        Activity bad = start(MyDialogNotifyActivity.class,
                new Intent(app, MyDialogNotifyActivity.class).putExtra("receivedResult", "not json"));
        assertTrue(bad.isFinishing());
        assertTrue(server.statPosts.isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the platform's decoder, which gives no size for a missing file
    public void dialogsTakeAColourWithAlphaAndAMissingPicture() throws Exception {
        // Eight hex digits, so the colour carries alpha; the test only needs the dialog to open
        // with it.
        String options = new JSONObject().put("dialogTitle", "پیام").put("dialogThemeColorBtn", "80bc104d").toString();
        String missing = new File(app.getFilesDir(), "none.png").getPath();
        Activity mine = start(MyDialogNotifyActivity.class, new Intent(app, MyDialogNotifyActivity.class)
                .putExtra("receivedResult", options).putExtra("picUrlFile", missing));
        // A picture file that cannot be decoded hides the picture view.
        assertEquals(android.view.View.GONE, mine.findViewById(R.id.pic).getVisibility());

        JSONObject custom = new JSONObject().put("a", new JSONObject().put("a", options).toString());
        Activity oneSignal = start(DialogNotifyActivity.class, new Intent(app, DialogNotifyActivity.class)
                .putExtra("jsonPayload", new JSONObject().put("custom", custom.toString()).toString()).putExtra("picUrlFile", missing));
        assertEquals("پیام", ((TextView) oneSignal.findViewById(R.id.title1)).getText().toString());
        assertEquals(android.view.View.GONE, oneSignal.findViewById(R.id.pic).getVisibility());
    }

    // Clicks the dialog's button and runs the handler it starts; returns the activity that opens.
    private Intent click(Activity dialog) {
        // Clearing first makes getNextStartedService return the service this click starts, not one
        // left over from the dialog's start-up.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        dialog.findViewById(R.id.go).performClick();
        Intent handler = shadowOf(dialog).getNextStartedService();
        assertEquals(MyHandleIntent.class.getName(), handler.getComponent().getClassName());
        // The service is built and handles its intent synchronously on the test thread, so the
        // activity it starts is already queued when nextAppActivity reads it.
        Robolectric.buildIntentService(MyHandleIntent.class, handler).create().handleIntent();
        return nextAppActivity();
    }
}
