/*
 * Tests that the stored purchase marker hides every buy button (list, settings and reading
 * screens, plus home's buy popup), and that a purchase made through BuyActivity shows on the list
 * when it resumes. They also check that only the encrypted marker is accepted and that App's push
 * tags (PushPole topics and OneSignal tags) follow the purchase and the install age. App
 * subscribes its tags on its own thread, so those tests poll until the expected tags appear.
 */
package com.bririlix.zarbolmasal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.StandInBillingService;
import com.bririlix.zarbolmasal.common.UpdateFetcher;
import com.onesignal.OneSignal;
import com.pushpole.sdk.PushPole;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

/** Job 13: the stored purchase state on every screen with a buy button, and App's push tags. */
public class PurchaseStateTest extends RobolectricBase {

    /** Visible buy buttons of the list, settings and reading screens, plus one if home shows the buy popup. */
    private int buyButtonsShown() {
        // Counts at most 4: one per screen's toolbar button, plus one when home opens a new buy
        // popup.
        int shown = 0;
        Activity[] screens = {
                start(CategoryActivity.class, new Intent(app, CategoryActivity.class).putExtra("cat_id", "1")),
                start(SettingActivity.class, new Intent(app, SettingActivity.class)),
                start(ArticleActivity.class, new Intent(app, ArticleActivity.class).putExtra("article_id", "1"))};
        for (Activity screen : screens)
            if (screen.findViewById(R.id.toolbar_btn_buy).getVisibility() == View.VISIBLE)
                shown++;
        // Compares dialog identity so a popup left over from an earlier start is not counted
        // again.
        Dialog before = ShadowDialog.getLatestDialog();
        start(StartPage.class, new Intent(app, StartPage.class).putExtra("FromSplash", 1));
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != before && latest.findViewById(R.id.btn_buy) != null)
            shown++;
        return shown;
    }

    @Test
    public void purchaseHidesEveryBuyButtonAndThePopup() {
        // Unpurchased, all three toolbar buttons and the popup show.
        assertEquals(4, buyButtonsShown());
        Activity settings = start(SettingActivity.class, new Intent(app, SettingActivity.class));
        settings.findViewById(R.id.toolbar_btn_buy).performClick();
        assertEquals(BuyActivityHamrahPay.class.getName(), nextStarted(settings).getComponent().getClassName());

        setPurchased();
        assertEquals(0, buyButtonsShown());
    }

    @Test
    public void buyingFromTheListHidesItsButtonOnReturn() {
        // With this package installed, the list's buy button starts BuyActivity rather than the
        // BuyActivityHamrahPay of the other tests.
        installMarket("com.ada.market");
        ActivityController<CategoryActivity> list = Robolectric.buildActivity(CategoryActivity.class,
                new Intent(app, CategoryActivity.class).putExtra("cat_id", "1")).setup();
        list.get().findViewById(R.id.toolbar_btn_buy).performClick();
        assertEquals(BuyActivity.class.getName(), nextStarted(list.get()).getComponent().getClassName());
        // The list is stopped, not destroyed, so its own return path has to refresh the button.
        list.pause().stop();

        // Records the product purchase with the billing service first, so that pressing btn_buy1
        // on the billing screen completes a purchase.
        StandInBillingService.recordPurchase("zarbolmasal_buy_1", "pt-1");
        buy(openWithBilling(), R.id.btn_buy1);
        // Restarting and resuming the same instance must re-read the purchase state and hide the
        // button.
        list.restart().start().resume();
        assertEquals(View.GONE, list.get().findViewById(R.id.toolbar_btn_buy).getVisibility());
    }

    @Test
    public void onlyTheEncryptedMarkerCountsAsPurchased() {
        // Stores a plain marker and an encrypted pair whose value differs in case from the plain
        // one. The button staying visible shows that neither is accepted as a purchase.
        userInfo().edit().putString("BUY_AND_SUPPORT", "Purchase done")
                .putString(UpdateFetcher.encrypt("BUY_AND_SUPPORT"), UpdateFetcher.encrypt("purchase done")).commit();
        Activity settings = start(SettingActivity.class, new Intent(app, SettingActivity.class));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.toolbar_btn_buy).getVisibility());
    }

    /** Waits for App's subscribe thread to leave the tags of the given state. */
    private static void awaitTags(String on, String off) throws InterruptedException {
        // Polls up to 100 rounds of a 100 ms looper idle and a 20 ms sleep until on is present and
        // off is absent. The final asserts then name the tag that failed.
        for (int i = 0; i < 100 && !(PushPole.subscribedTopics.contains(on) && !PushPole.subscribedTopics.contains(off)); i++) {
            idleFor(100);
            Thread.sleep(20);
        }
        assertTrue(on, PushPole.subscribedTopics.contains(on));
        assertFalse(off, PushPole.subscribedTopics.contains(off));
    }

    @Test
    public void pushTagsFollowThePurchase() throws Exception {
        // Lets App's startup work run. The first run is unpurchased, so the topics must show free
        // and the OneSignal purchase tag "0".
        idleFor(3000);
        awaitTags("free", "purchased");
        assertEquals("0", OneSignal.getSentTags().getString("purchase"));

        // the next start of the app after the purchase
        setPurchased();
        ((App) app).onCreate();
        idleFor(3000);
        awaitTags("purchased", "free");
        assertEquals("1", OneSignal.getSentTags().getString("purchase"));
        assertTrue(PushPole.notificationOff);
    }

    @Test
    public void userTagsFollowTheInstallAge() throws Exception {
        idleFor(3000);
        // Waiting until user10 is present and purchased absent marks App's own subscribe as
        // finished, so it cannot overwrite the tags this test sets.
        awaitTags("user10", "purchased"); // App's own subscribe has ended
        App application = (App) app;
        // an install 1.5 days old
        application.installedWithin1Day = false;
        application.installedWithin2Days = application.installedWithin3Days = true;
        application.installedWithin7Days = application.installedWithin10Days = true;
        application.subscribePushTags();
        assertTrue(PushPole.subscribedTopics.contains("user1"));
        for (String tag : new String[]{"user2", "user3", "user7", "user10"})
            assertFalse(tag, PushPole.subscribedTopics.contains(tag));
    }
}
