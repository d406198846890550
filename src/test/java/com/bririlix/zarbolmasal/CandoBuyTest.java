/*
 * Tests BuyActivity against StandInBillingService: recordPurchase makes a sku and token known to
 * it, openWithBilling and buy drive the screen, and purchased() reads what
 * AppUtils.isAllowed(false) returns. It covers price labels, failed and successful buys, the check
 * button, the token length rule, an already bought package and a billing service that cannot be
 * bound.
 */
package com.bririlix.zarbolmasal;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: buying through the Cando billing service (BuyActivity). */
public class CandoBuyTest extends RobolectricBase {

    private String status(BuyActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_status)).getText().toString();
    }

    /**
     * Reads the purchase state through AppUtils, with null as its first argument.
     */
    private boolean purchased() {
        return new AppUtils(null, app).isAllowed(false);
    }

    @Test
    public void buyUnpaidThenPaidHidesBuyButtons() {
        // Prices become "1500" to "5500"; for i = 2 the label ends in 2500 تومانی.
        for (int i = 1; i <= 5; i++)
            putSetting("BuyPrice" + i, i + "500");
        BuyActivity activity = openWithBilling();
        int[] prices = {R.id.tv_buy_price1, R.id.tv_buy_price2, R.id.tv_buy_price3, R.id.tv_buy_price4, R.id.tv_buy_price5};
        for (int i = 0; i < 5; i++)
            assertEquals("بسته حمایتی " + (i + 1) + "500 تومانی", ((TextView) activity.findViewById(prices[i])).getText().toString());

        // With nothing recorded the billing result fails: the intent names sku zarbolmasal_buy_2
        // and a failure toast shows.
        assertEquals("zarbolmasal_buy_2", buy(activity, R.id.btn_buy2).getStringExtra("sku"));
        assertEquals("پرداخت انجام نشد!", lastToast());

        activity.findViewById(R.id.btn_buy_check).performClick();
        idleFor(200);
        // The check finds no purchase and leaves the user unpaid.
        assertEquals("خریدی صورت نگرفته.", status(activity));
        assertFalse(purchased());

        StandInBillingService.recordPurchase("zarbolmasal_buy_2", "pt-2471");
        // The same buy succeeds once the purchase is recorded.
        buy(activity, R.id.btn_buy2);
        assertEquals("پرداخت شما با موفقیت انجام شد.\nاز حمایت و همراهی شما متشکریم.", status(activity));
        assertTrue(purchased());

        SettingActivity settings = start(SettingActivity.class, new Intent(app, SettingActivity.class));
        // Paid users see no buy button in the settings or list toolbars.
        assertEquals(View.GONE, settings.findViewById(R.id.toolbar_btn_buy).getVisibility());
        CategoryActivity list = start(CategoryActivity.class, new Intent(app, CategoryActivity.class).putExtra("cat_id", "1"));
        assertEquals(View.GONE, list.findViewById(R.id.toolbar_btn_buy).getVisibility());
    }

    @Test
    public void purchaseRules() {
        // A purchase token of 22 or more characters is refused while AntiHack is on (the default)
        putSetting("BuyPrice5", "-1");
        // This token is 22 characters, the shortest length refused.
        StandInBillingService.recordPurchase("zarbolmasal_buy_1", "0123456789012345678901");
        BuyActivity activity = openWithBilling();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_buy5).getVisibility());
        buy(activity, R.id.btn_buy1);
        assertEquals("اطلاعات خرید صحیح نمی باشد!", lastToast());
        assertFalse(purchased());

        // One purchase found by the check counts as bought
        activity.findViewById(R.id.btn_buy_check).performClick();
        idleFor(200);
        assertEquals("شما از حامیان برنامه هستید. از همراهی شما متشکریم.", status(activity));
        assertTrue(purchased());

        // Once bought, a package starts no buy intent
        BuyActivity again = openWithBilling();
        // Any package, not only the one bought, is refused with a toast and no intent sender
        // request.
        again.findViewById(R.id.btn_buy3).performClick();
        assertEquals("خرید شما قبلا انجام شده است.", lastToast());
        assertNull(shadowOf(again).getLastIntentSenderRequest());
    }

    @Test
    public void antiHackOffInTheSettingsAcceptsALongToken() {
        putSetting("AntiHack", "0");
        StandInBillingService.recordPurchase("zarbolmasal_buy_1", "0123456789012345678901");
        buy(openWithBilling(), R.id.btn_buy1);
        assertTrue(purchased());
    }

    @Test
    public void noBillingServiceAsksToRetry() {
        // Binding the billing action fails, so a buy click asks to retry and sends nothing.
        shadowOf((Application) app).declareActionUnbindable(BILLING_BIND);
        BuyActivity activity = start(BuyActivity.class, new Intent(app, BuyActivity.class));
        activity.findViewById(R.id.btn_buy1).performClick();
        assertEquals("بررسی ناموفق! دوباره امتحان کنید...", lastToast());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }
}
