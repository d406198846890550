/*
 * Robolectric tests that drive the launcher splash, its policy dialog and the home screen
 * (StartPage), covering its buttons, back handling, rating popup, update dialog and the replay of
 * stored lists into the database after an upgrade. Steps within one test share state through the
 * settings and userInfo preferences and through ShadowDialog's latest dialog. Tests compare that
 * dialog's identity before and after an action to tell whether a new dialog appeared. Home is
 * started with or without the FromSplash extra, and only starts that carry it lead to the timed
 * update or buy popups seen here.
 */
package com.bririlix.zarbolmasal;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (start) and 2 (home). */
public class HomeTest extends RobolectricBase {

    /** Runs the manifest's launcher activity until the splash moves on. */
    private SplashScreen launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        // Idles the main looper for 4000 ms so that delayed work the splash posts within that
        // window has run before the caller asserts.
        idleFor(4000);
        return splash;
    }

    private StartPage home(boolean fromSplash) {
        Intent intent = new Intent(app, StartPage.class);
        // The FromSplash extra set to 1 is what these tests use to reach the update and buy
        // popups. A plain intent opens home with neither, which keeps the button and back tests
        // free of dialogs.
        return start(StartPage.class, fromSplash ? intent.putExtra("FromSplash", 1) : intent);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunAsksForThePolicyThenGoesStraightToStartPage() {
        SplashScreen splash = launch();
        // The splash shows the installed version, 2.4, which the update tests compare remote
        // versions against.
        assertEquals("نسخه 2.4", text(splash, R.id.textView2));
        assertEquals("گوگل پلی", text(splash, R.id.market_name));
        // Even after the 4000 ms wait, the splash starts nothing until the policy dialog is
        // answered.
        assertNull(nextStarted(splash));
        AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting stores ShowPolicy = 1, finishes the splash and starts StartPage, as the next
        // assertions check in that order.
        policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, settings().getInt("ShowPolicy", 0));
        assertTrue(splash.isFinishing());
        Intent next = nextStarted(splash);
        assertEquals(StartPage.class.getName(), next.getComponent().getClassName());
        // an unpaid user arriving from the splash gets the buy popup
        StartPage page = start(StartPage.class, next);
        Dialog buy = ShadowDialog.getLatestDialog();
        // The buy button must both dismiss the popup and start BuyActivityHamrahPay. Leaving the
        // popup open would cover home on return.
        buy.findViewById(R.id.btn_buy).performClick();
        assertFalse(buy.isShowing());
        assertEquals(BuyActivityHamrahPay.class.getName(), nextStarted(page).getComponent().getClassName());

        // Keeps the current dialog so the second launch can be shown to open none. With ShowPolicy
        // already 1, the splash skips the policy and goes straight to StartPage.
        Dialog before = ShadowDialog.getLatestDialog();
        splash = launch();
        assertEquals(StartPage.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void declinedPolicyStoresNothing() {
        SplashScreen splash = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(splash.isFinishing());
        // Declining finishes the splash without starting anything, and ShowPolicy keeps its
        // default of 0.
        assertNull(nextStarted(splash));
        assertEquals(0, settings().getInt("ShowPolicy", 0));
    }

    @Test
    public void appCrashHandlerHandsTheCrashOn() {
        // Saves the JVM-wide default handler so the finally block can restore it. Otherwise later
        // tests would run with the recording lambda installed.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        // Installed before App.onCreate, so the crash landing in seen proves that App's handler
        // passes crashes on to whatever handler was the default before it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen.add(e));
        try {
            ((App) app).onCreate();
            // A RemoteServiceException message about a bad notification. After it is handled, the
            // test expects use_foreground_custom_notif to read "0".
            RuntimeException crash = new RuntimeException("android.app.RemoteServiceException: bad notification");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), seen);
            assertEquals("0", getSetting("use_foreground_custom_notif"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void backDuringTheSplashOpensNothingLater() {
        // Builds the splash without launch(), so back can be pressed before the 4000 ms delay
        // elapses.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        splash.onBackPressed();
        idleFor(4000);
        // First run: after back, no policy dialog ever appears.
        assertNull(ShadowDialog.getLatestDialog());

        // Second case, policy already accepted: back must also stop the splash from starting
        // StartPage once the delay runs out.
        settings().putInt("ShowPolicy", 1);
        splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        splash.onBackPressed();
        idleFor(4000);
        assertNull(nextStarted(splash));
    }

    @Test
    public void homeButtonsStartTheirScreens() {
        StartPage page = home(false);
        page.findViewById(R.id.btn_menu1).performClick();
        // The first button finishes home and asks for the whole list with cat_id "1" and subset
        // "0". Starting CategoryActivity from that intent checks the title the list derives from
        // those extras.
        assertTrue(page.isFinishing());
        Intent all = nextStarted(page);
        assertEquals("1", all.getStringExtra("cat_id"));
        assertEquals("0", all.getStringExtra("subset"));
        assertEquals("همه ضرب المثل ها", text(start(CategoryActivity.class, all), R.id.toolbar_title));

        page = home(false);
        page.findViewById(R.id.btn_menu2).performClick();
        Intent alefba = nextStarted(page);
        assertEquals(AlefbaActivity.class.getName(), alefba.getComponent().getClassName());
        // Comparing the whole flag set proves the intent carries CLEAR_TOP and nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, alefba.getFlags());
        start(AlefbaActivity.class, alefba);

        page = home(false);
        page.findViewById(R.id.btn_menu3).performClick();
        Intent fav = nextStarted(page);
        // Favourites mode is requested with ShowFav "1" and cat_id "0", not with a category id.
        assertEquals("1", fav.getStringExtra("ShowFav"));
        assertEquals("0", fav.getStringExtra("cat_id"));
        assertEquals("علاقه مندی ها", text(start(CategoryActivity.class, fav), R.id.toolbar_title));

        page = home(false);
        page.findViewById(R.id.btn_menu4).performClick();
        // The fourth button opens the side menu, whose rel_Start row becomes visible.
        assertTrue(page.findViewById(R.id.rel_Start).isShown());
        // Back closes the open menu before anything else
        page.onBackPressed();
        assertFalse(page.findViewById(R.id.rel_Start).isShown());
        assertFalse(page.isFinishing());
    }

    @Test
    public void backShowsTheRatingPopup() {
        StartPage page = home(false);
        // Back with no menu open shows the rating dialog instead of finishing home.
        page.onBackPressed();
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.btnOk).performClick();
        // OK opens the app's market details page through ACTION_VIEW.
        Intent market = nextStarted(page);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.bririlix.zarbolmasal", market.getDataString());

        // no market app installed
        shadowOf((Application) app).checkActivities(true);
        rating.findViewById(R.id.btnOk).performClick();
        assertEquals("مارکتی یافت نشد!", lastToast());
        assertFalse(page.isFinishing());

        // Cancel is the path that really leaves home: it dismisses the dialog and finishes the
        // activity.
        rating.findViewById(R.id.btnCancel).performClick();
        assertFalse(rating.isShowing());
        assertTrue(page.isFinishing());
    }

    @Test
    public void newerRemoteVersionShowsTheUpdateDialogOncePerHour() {
        // A remote version of 2.5 is above the installed 2.4, so the update dialog is expected
        // once the 1300 ms delay has run.
        putSetting("NewVersion", "2.5");
        StartPage page = home(true);
        idleFor(1300);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) update.findViewById(android.R.id.message)).getText().toString().contains("2.5"));
        // The positive button opens the same market details page as the rating dialog.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.bririlix.zarbolmasal", nextStarted(page).getDataString());

        // within the hour no update dialog, so the buy popup comes instead
        home(true);
        // The second FromSplash start falls inside the hour, so the buy popup appears where the
        // update dialog was.
        idleFor(1300);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_buy));
    }

    @Test
    public void noUpdateDialogUnlessTheRemoteVersionIsAbove24() {
        // "2.4" equals the installed version, and "2.4.1" is also expected not to count as newer.
        // Both starts must show the buy popup.
        for (String version : new String[]{"2.4", "2.4.1"}) {
            putSetting("NewVersion", version);
            home(true);
            idleFor(1300);
            assertNotNull(version, ShadowDialog.getLatestDialog().findViewById(R.id.btn_buy));
        }
        // Because no update dialog was shown, UpdatePopupLastTime was never written and stays at
        // 0.
        assertEquals(0, userInfo().getLong("UpdatePopupLastTime", 0));
    }

    @Test
    public void onlyAnUpgradeReplaysTheStoredListsIntoTheDatabase() {
        // FavList holds comma-separated ids, here with an empty entry between 5 and 7. The other
        // lists hold id=value pairs.
        userInfo().edit().putString("FavList", "5,,7").putString("ReadList", "5=3")
                .putString("ReadTimeList", "5=120").putString("SendList", "7=2").commit();
        // Two starts without FromSplash do not replay the lists, so article 5 stays unstarred in
        // the database, with column 1 of the favourite cursor at "0".
        home(false);
        home(false);
        StoryDatabase db = StoryDatabase.getInstance(app);
        assertEquals("0", db.getArticleFavorite("5").getString(1));

        // A stored VersionCode of 23, below the current 24, marks an upgrade. The FromSplash start
        // replays the lists and stores 24, so a further start would not replay again.
        userInfo().edit().putInt("VersionCode", 23).commit();
        home(true);
        assertEquals(24, userInfo().getInt("VersionCode", 0));
        Cursor stats = db.getArticleStats("5");
        // Traced from the stored lists: "5=3" becomes read count 3 in column 0, "5=120" becomes
        // read time 120 in column 1, and "7=2" becomes send count 2 in column 2 of article 7's
        // stats.
        assertEquals(3, stats.getInt(0));
        assertEquals(120, stats.getInt(1));
        assertEquals(2, db.getArticleStats("7").getInt(2));
        // Both non-empty ids of "5,,7" end up starred.
        assertEquals("1", db.getArticleFavorite("5").getString(1));
        assertEquals("1", db.getArticleFavorite("7").getString(1));
        // no buy popup right after an upgrade
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_buy));
    }
}
