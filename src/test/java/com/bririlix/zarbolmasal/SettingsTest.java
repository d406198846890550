/*
 * Robolectric tests of SettingActivity that tap its rows and font dialogs. Each step checks three
 * things together: the value stored in the preferences userInfo() gives, the checkbox or
 * description the screen shows, and which activity starts next. open() sets the shared screen
 * field that every helper reads. So each test calls it before any helper, and again after a step
 * that finishes the screen.
 */
package com.bririlix.zarbolmasal;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends RobolectricBase {

    private SettingActivity screen;

    private void open() {
        screen = start(SettingActivity.class, new Intent(app, SettingActivity.class));
    }

    private boolean checked(int box) {
        return ((CheckBox) screen.findViewById(box)).isChecked();
    }

    private String text(int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    /**
     * Clicks the row and returns the newest dialog Robolectric has seen, so it gives the font
     * dialog only if that click shows one.
     */
    private Dialog fontDialog(int row) {
        screen.findViewById(row).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Each tap flips one setting, so a second call of this helper restores the first state.
     */
    private void tapRows() {
        screen.findViewById(R.id.action_night_mode).performClick();
        screen.findViewById(R.id.action_screen_on).performClick();
        screen.findViewById(R.id.action_light_control).performClick();
    }

    @Test
    public void eachRowStoresItsPreferenceAndBackGoesHome() {
        open();
        tapRows();
        // Each getInt default is the opposite of the expected value, so a key that was never
        // written fails the check. BrightnessControl expects 0 with default 1 because its first
        // tap stores 0.
        assertEquals(1, userInfo().getInt("NightMode", 0));
        assertEquals(1, userInfo().getInt("KeepScreenOn", 0));
        assertEquals(0, userInfo().getInt("BrightnessControl", 1));
        assertTrue(checked(R.id.night_mode_checkBox) && checked(R.id.screen_on_checkBox));
        assertFalse(checked(R.id.light_control_checkBox));
        assertEquals("فعال", text(R.id.text_night_mode_desc));
        assertEquals("تنظیمات ذخیره شد", lastToast());

        Dialog dialog = fontDialog(R.id.action_article_font);
        dialog.findViewById(R.id.LLbtn5).performClick();
        assertEquals("PNazanin.ttf", userInfo().getString("ArticleFont", null));
        assertEquals("فونت نازنین", text(R.id.text_article_font_desc));
        assertFalse(dialog.isShowing());
        // Choosing an article font only closes the dialog and starts no activity, unlike the app
        // font below.
        assertNull(nextStarted(screen));
        dialog = fontDialog(R.id.action_font);
        dialog.findViewById(R.id.LLbtn3).performClick();
        assertEquals("PYekan.ttf", userInfo().getString("Font", null));
        // Setting the app font leaves the stored article font as it was.
        assertEquals("PNazanin.ttf", userInfo().getString("ArticleFont", null));
        // the app font rebuilds the screen
        assertTrue(screen.isFinishing() && !dialog.isShowing());
        assertEquals(".SettingActivity", nextStarted(screen).getComponent().getShortClassName());

        // The previous instance is finishing, so a fresh one is opened for the toolbar and back
        // checks.
        open();
        screen.findViewById(R.id.toolbar_btn_buy).performClick();
        assertEquals(".BuyActivityHamrahPay", nextStarted(screen).getComponent().getShortClassName());
        screen.onBackPressed();
        assertEquals(".StartPage", nextStarted(screen).getComponent().getShortClassName());
    }

    @Test
    public void storedStateIsShownAndASecondTapTurnsItBack() {
        // commit() writes synchronously, so the values are in place before open() builds the
        // screen.
        userInfo().edit().putInt("NightMode", 1).putInt("KeepScreenOn", 1).putInt("BrightnessControl", 0)
                .putString("ArticleFont", "PMitra.ttf").commit();
        setPurchased();
        open();
        assertEquals(View.GONE, screen.findViewById(R.id.toolbar_btn_buy).getVisibility());
        assertTrue(checked(R.id.night_mode_checkBox) && checked(R.id.screen_on_checkBox));
        assertFalse(checked(R.id.light_control_checkBox));
        assertEquals("فونت میترا", text(R.id.text_article_font_desc));

        // each dialog ticks its own stored font
        Dialog dialog = fontDialog(R.id.action_article_font);
        assertTrue(((CheckBox) dialog.findViewById(R.id.check7)).isChecked());
        dialog.findViewById(R.id.LLbtn1).performClick();
        // LLbtn1 stores an empty string rather than removing the key.
        assertEquals("", userInfo().getString("ArticleFont", null));
        dialog = fontDialog(R.id.action_font);
        // check1 is ticked although no Font key was stored, so the app font dialog shows check1
        // for the unset value.
        assertTrue(((CheckBox) dialog.findViewById(R.id.check1)).isChecked());
        dialog.dismiss();

        tapRows();
        // The defaults are again the opposite of the expectation: the second taps turned NightMode
        // and KeepScreenOn to 0 and BrightnessControl back to 1.
        assertEquals(0, userInfo().getInt("NightMode", 1));
        assertEquals(0, userInfo().getInt("KeepScreenOn", 1));
        assertEquals(1, userInfo().getInt("BrightnessControl", 0));
        assertEquals("غیرفعال", text(R.id.text_screen_on_desc));
        assertFalse(checked(R.id.night_mode_checkBox));
        assertTrue(checked(R.id.light_control_checkBox));
    }
}
