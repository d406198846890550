/*
 * Robolectric tests of the sliding side menu that StartPage, AlefbaActivity and CategoryActivity
 * share. Each row is clicked, and the test checks the started intent, the dialog shown or the
 * menu's state. click() is the core helper; screen(), chosen() and popupTitle() wrap it to read
 * the started class, the intent a chooser wraps, or the title of the alert raised. The menu is
 * opened by btn_menu4 on StartPage and by the menu key on AlefbaActivity.
 */
package com.bririlix.zarbolmasal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SideMenuTest extends RobolectricBase {

    /**
     * The SlidingMenu is taken as the first child of the content view, so the cast fails if a
     * screen's layout puts something else there.
     */
    private static SlidingMenu menu(Activity activity) {
        return (SlidingMenu) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Intent click(Activity activity, int row) {
        while (nextStarted(activity) != null) ;
        activity.findViewById(row).performClick();
        // idle() runs the work the click posted to the main looper before the started intent is
        // read.
        idle();
        return nextStarted(activity);
    }

    private static String screen(Activity activity, int row) {
        return click(activity, row).getComponent().getShortClassName();
    }

    private static Intent chosen(Activity activity, int row) {
        // Reads the intent under EXTRA_INTENT, where Intent.createChooser keeps its target; this
        // throws if the click started nothing.
        return click(activity, row).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String popupTitle(Activity activity, int row) {
        click(activity, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog is dismissed before its title is read, so the next row's popup becomes the
        // latest alert and no dialog stays open.
        dialog.dismiss();
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void sideMenuOpensClosesAndEachRowStartsItsScreenOrDialog() {
        putSetting("UpdateCheckTime", "" + System.currentTimeMillis());
        StartPage page = start(StartPage.class, new Intent(app, StartPage.class));
        page.findViewById(R.id.btn_menu4).performClick();
        assertTrue(menu(page).isMenuShowing());
        page.onBackPressed();
        assertFalse(menu(page).isMenuShowing());
        page.findViewById(R.id.btn_menu4).performClick();
        // On StartPage, its own row starts nothing and only closes the menu.
        assertNull(click(page, R.id.rel_Start));
        assertFalse(menu(page).isMenuShowing());

        assertEquals(".AlefbaActivity", screen(page, R.id.rel_alefba));
        assertEquals(".SettingActivity", screen(page, R.id.rel_Settings));
        assertEquals(".StatActivity", screen(page, R.id.rel_stat));
        assertEquals(".BuyActivityHamrahPay", screen(page, R.id.rel_buy));
        assertEquals("mailto", chosen(page, R.id.rel_ContactUs).getData().getScheme());
        assertEquals(Intent.ACTION_VIEW, click(page, R.id.rel_myapp).getAction());
        Intent apk = chosen(page, R.id.rel_share_app);
        // The shared file is offered through a Uri with the app's FileProvider authority.
        assertEquals("com.bririlix.zarbolmasal.fileprovider", ((Uri) apk.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        Intent text = chosen(page, R.id.rel_Referred);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(AppUtils.getPlayStoreUrl(app)));
        assertEquals("ارسال داستان", popupTitle(page, R.id.rel_send_story));

        click(page, R.id.rel_Update);
        // The update row shows a dialog in which the box_market9 view is on screen.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.box_market9).isShown());
        ShadowDialog.getLatestDialog().dismiss();

        View about = page.findViewById(R.id.menu_about);
        assertEquals(View.GONE, about.getVisibility());
        click(page, R.id.rel_about);
        assertEquals(View.VISIBLE, about.getVisibility());
        assertEquals(app.getString(R.string.app_name), popupTitle(page, R.id.menu_about1));
        assertEquals("منابع", popupTitle(page, R.id.menu_about2));
        assertEquals("لیست تغییرات", popupTitle(page, R.id.menu_about3));
        assertEquals(AppUtils.getTermsUrl(app, "policy"), click(page, R.id.menu_about4).getDataString());
        click(page, R.id.rel_about);
        // The hide is checked only after 400 ms of looper time, so any work the second tap delays
        // must finish by then.
        idleFor(400);
        assertEquals(View.GONE, about.getVisibility());

        Intent favourites = click(page, R.id.rel_Fav);
        assertEquals("1", favourites.getStringExtra("ShowFav"));
        assertEquals("0", favourites.getStringExtra("cat_id"));
        // Unlike the other rows, favourites also finishes StartPage.
        assertTrue(page.isFinishing());
    }

    @Test
    public void rowOfTheScreenShownOnlyClosesTheMenu() {
        AlefbaActivity alefba = start(AlefbaActivity.class, new Intent(app, AlefbaActivity.class));
        alefba.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(menu(alefba).isMenuShowing());
        assertNull(click(alefba, R.id.rel_alefba));
        assertFalse(menu(alefba).isMenuShowing());

        // ShowFav "1" with cat_id "0" marks the favourites list, so rel_Fav on it starts nothing
        // and the screen stays open.
        Intent favList = new Intent(app, CategoryActivity.class).putExtra("ShowFav", "1").putExtra("cat_id", "0");
        CategoryActivity favourites = start(CategoryActivity.class, favList);
        favourites.findViewById(R.id.toolbar_btn1).performClick();
        assertNull(click(favourites, R.id.rel_Fav));
        assertFalse(menu(favourites).isMenuShowing() || favourites.isFinishing());

        // the list of all proverbs is no favourites list: the row opens one
        Intent all = new Intent(app, CategoryActivity.class).putExtra("cat_id", "1").putExtra("subset", "0");
        CategoryActivity list = start(CategoryActivity.class, all);
        assertEquals("1", click(list, R.id.rel_Fav).getStringExtra("ShowFav"));
    }

    @Test
    public void newVersionLabelShowsOnlyAStoredVersionAboveThisOne() {
        // Three stored versions are tried. "2.6" must show the label with its text, while "2.4"
        // and the non-numeric "x" must hide it and leave it empty. So the app's own version must
        // be at least 2.4 and below 2.6.
        for (String version : new String[]{"2.6", "2.4", "x"}) {
            putSetting("NewVersion", version);
            AlefbaActivity alefba = start(AlefbaActivity.class, new Intent(app, AlefbaActivity.class));
            TextView label = (TextView) alefba.findViewById(R.id.tv_NewVer);
            boolean newer = version.equals("2.6");
            // The stored version is the assertion message, so a failure names the case.
            assertEquals(version, newer ? View.VISIBLE : View.GONE, label.getVisibility());
            assertEquals(newer ? "2.6" : "", label.getText().toString());
        }
    }
}
