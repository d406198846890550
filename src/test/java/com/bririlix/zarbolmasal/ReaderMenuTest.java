/*
 * Opens ArticleActivity, works each control of its sliding reader menu, and checks both the value
 * stored in the UserInfo preferences and the change on screen. It then checks that stored values
 * are shown and applied when a reader opens again. Themes are compared by the resource id a
 * background was created from, not by pixels. Auto-scroll is checked against real time by polling
 * while the main looper is idled.
 */
package com.bririlix.zarbolmasal;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 6, the reader menu of ArticleActivity. */
public class ReaderMenuTest extends RobolectricBase {

    private ArticleActivity read(String id) {
        // a device has a system brightness
        Settings.System.putInt(app.getContentResolver(), "screen_brightness", 128);
        // The extras match a list row's: no letter filter and not the favourites list.
        return start(ArticleActivity.class, new Intent(app, ArticleActivity.class).putExtra("article_id", id).putExtra("alefba_id", "").putExtra("ShowFav", "0"));
    }

    private static String text(ArticleActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(ArticleActivity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    private static SeekBar seek(ArticleActivity a, int id) {
        return (SeekBar) a.findViewById(id);
    }

    private static int background(ArticleActivity a, int id) {
        // Yields the resource id the view's background drawable was created from, so a theme is
        // matched by its drawable or colour resource.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void eachControlStoresItsValueAndChangesTheScreen() {
        ArticleActivity a = read("1");
        a.findViewById(R.id.open_menu).performClick();
        assertTrue(a.menuHelper.slidingMenu.isMenuShowing());
        TextView body = a.findViewById(R.id.main_text);

        // Night mode stores 1 and switches the body text to white1.
        a.findViewById(R.id.toggle_night_mode).performClick();
        assertEquals(1, userInfo().getInt("NightMode", 0));
        assertEquals(a.getResources().getColor(R.color.white1), body.getCurrentTextColor());

        // Text size is stored as progress plus 8 and applied in sp. Progress 20 gives 28, so the
        // pixel size depends on display density.
        seek(a, R.id.SeekBarTextSize).setProgress(20);
        assertEquals(28, userInfo().getInt("TextSize", 0));
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28, app.getResources().getDisplayMetrics()), body.getTextSize(), 0.01f);

        // Line space is stored as the progress itself and applied as a multiplier of 1 +
        // progress/10, so 7 gives 1.7.
        seek(a, R.id.SeekLineSpace).setProgress(7);
        assertEquals(7, userInfo().getInt("LineSpace", 0));
        assertEquals(1.7f, body.getLineSpacingMultiplier(), 0.001f);

        // Theme 5 sets the page background to cat_bg and marks its own selector with
        // theme_background_select.
        a.findViewById(R.id.select_theme5).performClick();
        assertEquals(5, userInfo().getInt("Theme", 0));
        assertEquals(R.drawable.cat_bg, background(a, R.id.layout_linear));
        assertEquals(R.color.theme_background_select, background(a, R.id.select_theme5));

        a.findViewById(R.id.toggle_fullscreen).performClick();
        // The check reads with fallback 1, so a 0 can only come from the stored value; turning
        // fullscreen off shows the toolbar.
        assertEquals(0, userInfo().getInt("FullScreen", 1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void theMenuShowsDefaultsThenStoredValues() {
        ArticleActivity a = read("1");
        assertFalse(checked(a, R.id.toggle_night_mode));
        assertFalse(checked(a, R.id.toggle_light));
        assertFalse(seek(a, R.id.seekBarLight).isEnabled());
        // With brightness control off, the window keeps -1, the platform value for following the
        // system brightness.
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0f);
        // Default progress 14 means 22 sp under the plus-8 rule.
        assertEquals(14, seek(a, R.id.SeekBarTextSize).getProgress());
        assertEquals(R.color.theme_background_select, background(a, R.id.select_theme3));
        assertEquals("نفیس", text(a, R.id.tv_font_name));
        a.finish();

        // commit writes synchronously, so the next reader sees every value.
        userInfo().edit().putInt("NightMode", 1).putInt("BrightnessControl", 1).putFloat("Brightness", 51)
                .putBoolean("ReadingScrollControl", true).putInt("ReadingScrollPeriodPercent", 4).putInt("TextSize", 12)
                .putInt("LineSpace", 2).putInt("FullScreen", 0).putInt("Theme", 6).putString("ArticleFont", "PMitra.ttf")
                .putInt("RotateMode", 0).commit();
        a = read("1");
        assertTrue(checked(a, R.id.toggle_night_mode));
        assertTrue(checked(a, R.id.toggle_light));
        // A stored brightness of 51 out of 255 shows as 20 and sets the window to 0.2: 51/255 =
        // 0.2, and 0.2 × 100 = 20.
        assertEquals("20", text(a, R.id.tv_LightStatus));
        assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(checked(a, R.id.toggle_ReadingScroll));
        // A stored period percent of 4 shows as progress 3, one less than stored; the next test
        // stores 6 from progress 5.
        assertEquals(3, seek(a, R.id.seekBarReadingScroll).getProgress());
        // TextSize 12 minus 8 gives progress 4, and LineSpace 2 gives a multiplier of 1.2.
        assertEquals(4, seek(a, R.id.SeekBarTextSize).getProgress());
        assertEquals(1.2f, ((TextView) a.findViewById(R.id.main_text)).getLineSpacingMultiplier(), 0.001f);
        assertFalse(checked(a, R.id.toggle_fullscreen));
        assertEquals(R.drawable.bg6, background(a, R.id.layout_linear));
        assertEquals("میترا", text(a, R.id.tv_font_name));
        // A stored RotateMode of 0 maps to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
    }

    @Test
    public void brightnessRotationAndAutoScrollAreStoredAndApplied() throws Exception {
        // Large text and spacing on story 7 give the auto-scroll check below content to move
        // through.
        userInfo().edit().putInt("TextSize", 30).putInt("LineSpace", 10).commit();
        ArticleActivity a = read("7");
        // Turning control on enables the seek bar. Progress 51 is stored as is and sets the window
        // to 0.2.
        a.findViewById(R.id.toggle_light).performClick();
        assertEquals(1, userInfo().getInt("BrightnessControl", 0));
        assertTrue(seek(a, R.id.seekBarLight).isEnabled());
        seek(a, R.id.seekBarLight).setProgress(51);
        assertEquals(51f, userInfo().getFloat("Brightness", 0), 0f);
        assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        // After the second click turns control off, moving the bar to 200 leaves the window at the
        // 0.2 already set.
        a.findViewById(R.id.toggle_light).performClick();
        seek(a, R.id.seekBarLight).setProgress(200);
        assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001f);

        // One click stores 0 and requests landscape, the same mapping the stored-value test shows.
        a.findViewById(R.id.rel_rotate).performClick();
        assertEquals(0, userInfo().getInt("RotateMode", 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());

        ScrollView scroll = a.findViewById(R.id.story_scroll);
        a.findViewById(R.id.toggle_ReadingScroll).performClick();
        // Progress 5 stores a period percent of 6, the plus-one rule in reverse.
        seek(a, R.id.seekBarReadingScroll).setProgress(5);
        assertTrue(userInfo().getBoolean("ReadingScrollControl", false));
        assertEquals(6, userInfo().getInt("ReadingScrollPeriodPercent", 0));
        // Polls for up to 5 s of real time, idling the main looper every 10 ms, until the view has
        // scrolled at least 10 px.
        for (long end = System.currentTimeMillis() + 5000; scroll.getScrollY() < 10 && System.currentTimeMillis() < end; idle())
            Thread.sleep(10);
        assertTrue(scroll.getScrollY() >= 10);
        a.findViewById(R.id.toggle_ReadingScroll).performClick();
        assertFalse(userInfo().getBoolean("ReadingScrollControl", true));
        // Two samples 100 ms apart, with idling in between, must agree, which shows that no scroll
        // step runs after auto-scroll is turned off.
        Thread.sleep(100);
        idle();
        int stopped = scroll.getScrollY();
        Thread.sleep(100);
        idle();
        assertEquals(stopped, scroll.getScrollY());
    }

    @Test
    public void fontDialogTicksTheStoredFontAndStoresTheChosenOne() {
        ArticleActivity a = read("1");
        a.findViewById(R.id.rel_font).performClick();
        // With no ArticleFont stored, the dialog ticks check8.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((CheckBox) dialog.findViewById(R.id.check8)).isChecked());
        // LLbtn5 stores the file name PNazanin.ttf, closes the dialog, shows a toast, and updates
        // the label and the typeface.
        dialog.findViewById(R.id.LLbtn5).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("PNazanin.ttf", userInfo().getString("ArticleFont", null));
        assertEquals("فونت نازنین انتخاب شد", lastToast());
        assertEquals("نازنین", text(a, R.id.tv_font_name));
        // assertSame requires AppUtils.getTypeface to return the same Typeface object for the same
        // file name.
        assertSame(AppUtils.getTypeface(app, "PNazanin.ttf"), ((TextView) a.findViewById(R.id.main_text)).getTypeface());

        a.findViewById(R.id.rel_font).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(((CheckBox) dialog.findViewById(R.id.check5)).isChecked());
        // LLbtn1 stores an empty name. The reopened dialog then ticks check1, not the check8 it
        // shows when no font is stored, so empty and absent are told apart.
        dialog.findViewById(R.id.LLbtn1).performClick();
        assertEquals("", userInfo().getString("ArticleFont", null));
        assertEquals("پیشفرض", text(a, R.id.tv_font_name));
        a.findViewById(R.id.rel_font).performClick();
        assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.check1)).isChecked());
    }
}
