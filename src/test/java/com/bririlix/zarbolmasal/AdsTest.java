/*
 * Robolectric tests of exit interstitials and in-list native ads on the list, reading and home
 * screens. The ad classes' static fillNextLoad flag makes their next load fill; a load clears it,
 * so a flag still set afterwards proves no load ran. Each test sets settings or flags first,
 * starts a screen, then idles past LOAD so the delayed load has answered before Back is pressed.
 * Screens built through an ActivityController are paused and resumed to act out an ad covering the
 * screen and then leaving it.
 */
package com.bririlix.zarbolmasal;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import ir.tapsell.sdk.nativeads.TapsellNativeBannerAdLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

/** Job 16: exit ads and list ads, with the ad stand-ins' no fill and with a test's own fill. */
public class AdsTest extends RobolectricBase {

    // The list starts its interstitial load 3 s after it resumes; the answer comes at once.
    private static final int LOAD = 3100;

    private Intent listIntent() {
        return new Intent(app, CategoryActivity.class).putExtra("cat_id", "1").putExtra("subset", "0");
    }

    /**
     * Starts the list and waits out the delayed interstitial load, so callers can press Back at
     * once.
     */
    private CategoryActivity list() {
        CategoryActivity list = start(CategoryActivity.class, listIntent());
        idleFor(LOAD);
        return list;
    }

    /** Rows of the list whose ad frame shows. */
    private static int adRows(CategoryActivity list) {
        // Counts only the ListView's current child views, not every row of the adapter; each row
        // must hold a magnet_ads_container or this throws.
        ViewGroup rows = list.findViewById(R.id.ListView);
        int shown = 0;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).findViewById(R.id.magnet_ads_container).getVisibility() == View.VISIBLE)
                shown++;
        return shown;
    }

    private static void cancelRatingPopup(StartPage page) {
        // Back on the home screen first opens a dialog, and cancelling it is what lets the exit go
        // on, so getLatestDialog must be the one Back just showed.
        page.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
    }

    @Test
    public void withNoFillEveryExitGoesStraightOn() {
        CategoryActivity list = list();
        // More than three rows make the zero ad rows below mean no fill, not a list too short to
        // place one.
        assertTrue(((ViewGroup) list.findViewById(R.id.ListView)).getChildCount() > 3);
        assertEquals(0, adRows(list));
        list.onBackPressed();
        assertTrue(list.isFinishing());
        assertEquals(StartPage.class.getName(), nextStarted(list).getComponent().getClassName());

        // no wait before an exit ad on the reading screen, so Back asks for one; the menu hint was seen
        userInfo().edit().putInt("firstRun4", 1).commit();
        putSetting("ReadingAdsOnBackPressPeriod", "0");
        ArticleActivity article = start(ArticleActivity.class, new Intent(app, ArticleActivity.class).putExtra("article_id", "1"));
        idleFor(LOAD);
        article.onBackPressed();
        assertTrue(article.isFinishing());

        StartPage page = start(StartPage.class, new Intent(app, StartPage.class));
        idleFor(LOAD);
        cancelRatingPopup(page);
        assertTrue(page.isFinishing());
    }

    @Test
    public void aFilledExitAdIsShownAndClosingItLeaves() {
        InterstitialAd.fillNextLoad = true;
        ActivityController<StartPage> controller = Robolectric.buildActivity(StartPage.class, new Intent(app, StartPage.class)).setup();
        idleFor(LOAD);
        StartPage page = controller.get();
        cancelRatingPopup(page);
        // With a filled ad, cancelling the dialog shows the ad instead of finishing.
        idle();
        assertFalse(page.isFinishing());

        // the ad covered the screen; it comes back when the ad closes
        controller.pause().resume();
        assertEquals("در حال خروج...", lastToast());
        // The page finishes only after a delay, which 800 ms covers.
        idleFor(800);
        assertTrue(page.isFinishing());
    }

    @Test
    public void listShowsAFilledAdRowAndAtMostOneExitAdPerPeriod() {
        InterstitialAd.fillNextLoad = true;
        TapsellNativeBannerAdLoader.fillNextLoad = true;
        // With NativeAdMagnet at "0" and a filled loader, exactly one visible row shows its ad
        // frame.
        putSetting("NativeAdMagnet", "0");
        ActivityController<CategoryActivity> controller = Robolectric.buildActivity(CategoryActivity.class, listIntent()).setup();
        idleFor(LOAD);
        CategoryActivity list = controller.get();
        assertEquals(1, adRows(list));
        list.onBackPressed();
        idle();
        assertFalse(list.isFinishing());
        // Resuming after the ad closed is what finishes the list and opens the home screen.
        controller.pause().resume();
        assertTrue(list.isFinishing());
        assertEquals(StartPage.class.getName(), nextStarted(list).getComponent().getClassName());

        // an ad is ready again, but one was shown less than AdsRotatePeriod (60 s) ago
        InterstitialAd.fillNextLoad = true;
        list = list();
        // The flag was consumed, so the second list did load a filled ad; Back still finishes
        // because of the rotate period.
        assertFalse(InterstitialAd.fillNextLoad);
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void aLoadedExitAdOutlivesAPause() throws Exception {
        // the rewarded video is the only interstitial network, and the reader asks for it at once
        putSetting("ExitAdsGoogleAdMobControl", "0");
        putSetting("ExitAdsGoogleVideoAdMobControl", "1");
        putSetting("ReadingAdsOnBackPressPeriod", "0");
        userInfo().edit().putInt("firstRun4", 1).commit();
        RewardedVideoAd.fillNextLoad = true;
        ActivityController<CategoryActivity> list = Robolectric.buildActivity(CategoryActivity.class, listIntent()).setup();
        idleFor(LOAD);
        RewardedVideoAd.fillNextLoad = true;
        ActivityController<ArticleActivity> article = Robolectric.buildActivity(ArticleActivity.class,
                new Intent(app, ArticleActivity.class).putExtra("article_id", "1")).setup();
        idleFor(LOAD);

        // The list's ad was loaded before the article screen opened; after a pause and resume Back
        // still shows it rather than finishing.
        list.pause().resume();
        list.get().onBackPressed();
        assertFalse(list.get().isFinishing());
        article.pause().resume();
        set(InterstitialAdManager.class, "lastShownTime", 0L);
        // With lastShownTime reset just above, the ad the list just showed does not hold back the
        // article's under the rotate period, so Back shows the article's ad.
        article.get().onBackPressed();
        assertFalse(article.get().isFinishing());
    }

    @Test
    public void noAdRetryOutlivesTheScreen() {
        ActivityController<CategoryActivity> controller = Robolectric.buildActivity(CategoryActivity.class, listIntent()).setup();
        idleFor(LOAD); // no fill: the load asks again in 3 s
        controller.pause().stop().destroy();
        InterstitialAd.fillNextLoad = true;
        idleFor(LOAD);
        // Still set means the retry queued before destroy never loaded.
        assertTrue(InterstitialAd.fillNextLoad);
    }

    @Test
    public void noExitAdWhereTheSettingsOrThePurchaseForbidIt() {
        // AdMob exit ads are off for the version the settings name
        putSetting("NoGoogleExitAdsVersion", "24");
        InterstitialAd.fillNextLoad = true;
        StartPage page = start(StartPage.class, new Intent(app, StartPage.class));
        idleFor(LOAD);
        // The flag was consumed, so the load ran, yet Back below finishes with no ad shown.
        assertFalse(InterstitialAd.fillNextLoad);
        cancelRatingPopup(page);
        assertTrue(page.isFinishing());

        // a paid user's list loads no ad at all
        setPurchased();
        InterstitialAd.fillNextLoad = true;
        TapsellNativeBannerAdLoader.fillNextLoad = true;
        CategoryActivity list = list();
        // Both flags untouched: neither load was made for a purchased user.
        assertTrue(InterstitialAd.fillNextLoad && TapsellNativeBannerAdLoader.fillNextLoad);
        assertEquals(0, adRows(list));
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }
}
