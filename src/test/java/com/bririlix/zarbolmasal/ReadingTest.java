/*
 * Opens stories in ArticleActivity the way the app does and checks the screen, the Article table
 * columns and the UserInfo lists the reader updates. read() keeps the ActivityController so a test
 * can pause and resume the same activity, article() builds the extras, and column() reads one
 * column of one row straight from StoryDatabase. Next and previous are checked across the whole
 * list, within one letter and within the favourites. Read time is checked by moving
 * ShadowSystemClock between resume and pause.
 */
package com.bririlix.zarbolmasal;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.*;

/** Job 5, reading. ArticleActivity is instrumented so that its clock (read time) can be advanced. */
@Config(instrumentedPackages = "com.bririlix.zarbolmasal.ArticleActivity")
public class ReadingTest extends RobolectricBase {

    /**
     * Holds the controller of the last read(), and each read() replaces it, so pause and resume
     * act on the newest reader.
     */
    private ActivityController<ArticleActivity> reader;

    private ArticleActivity read(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; idle() then runs
        // what those steps posted to the main looper.
        reader = Robolectric.buildActivity(ArticleActivity.class, intent).setup();
        idle();
        return reader.get();
    }

    // the extras a list row gives
    private Intent article(String id, String letter) {
        return new Intent(app, ArticleActivity.class).putExtra("article_id", id).putExtra("alefba_id", letter).putExtra("ShowFav", "0");
    }

    private String column(String id, String name) {
        // name must be an Article column; the id is bound as an argument. Values come back as
        // text, so numbers are compared as strings. An id with no row leaves the cursor empty, and
        // getString then throws.
        Cursor c = StoryDatabase.getInstance(app).getReadableDatabase().rawQuery("SELECT " + name + " FROM Article WHERE _id = ?", new String[]{id});
        c.moveToFirst();
        try { return c.getString(0); } finally { c.close(); }
    }

    private static String text(ArticleActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aListRowOpensItsStoryWithVisitFavouriteShareAndNeighbours() {
        CategoryActivity list = start(CategoryActivity.class, new Intent(app, CategoryActivity.class).putExtra("cat_id", "1"));
        RecyclerView rows = list.findViewById(R.id.ListView);
        View row = null;
        // Finds the laid-out row whose cat_id text is "5" and takes its second child to click. If
        // that row is not among the current children, row stays null.
        for (int k = 0; k < rows.getChildCount(); k++)
            if (((TextView) rows.getChildAt(k).findViewById(R.id.cat_id)).getText().toString().equals("5"))
                row = ((ViewGroup) rows.getChildAt(k)).getChildAt(1);
        row.performClick();
        // The row's click starts ArticleActivity from the list, and that intent is read back and
        // started here.
        ArticleActivity a = read(nextStarted(list));

        assertEquals("تخم‌مرغ دزد، شتر دزد می‌شود", text(a, R.id.main_title));
        String story = column("5", "text");
        assertEquals(story.trim(), text(a, R.id.main_text).trim());
        assertEquals("روایت عامیانه", text(a, R.id.source));
        // Opening counts a visit: visit becomes 1, and ReadList stores id=count as "5=1".
        assertEquals("1", column("5", "visit"));
        assertEquals("5=1", userInfo().getString("ReadList", ""));

        // The first click sets fav to 1 and FavList to "5". The second click clears both, leaving
        // FavList empty rather than absent.
        a.findViewById(R.id.menuFav).performClick();
        assertEquals("1", column("5", "fav"));
        assertEquals("5", userInfo().getString("FavList", ""));
        a.findViewById(R.id.menuFav).performClick();
        assertEquals("0", column("5", "fav"));
        assertEquals("", userInfo().getString("FavList", null));

        a.findViewById(R.id.menuShare).performClick();
        Intent share = nextStarted(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text starts with the title, a newline, then the story, and sharing also
        // counts a send.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("تخم‌مرغ دزد، شتر دزد می‌شود\n" + story));
        assertEquals("1", column("5", "send"));

        // Next finishes the current reader and starts the following story; idle runs the posted
        // work before the checks.
        a.findViewById(R.id.menuNext).performClick();
        idle();
        assertTrue(a.isFinishing());
        ArticleActivity next = read(nextStarted(a));
        assertEquals("جوجه را آخر پاییز می‌شمارند", text(next, R.id.main_title));
        next.findViewById(R.id.menuPrev).performClick();
        idle();
        // Previous from the next story leads back to 5.
        assertEquals("5", nextStarted(next).getStringExtra("article_id"));
    }

    @Test
    public void storyFromAssetFileOrColumnPictureAndSourceOnlyWhenGiven() {
        ArticleActivity a = read(article("7", ""));
        assertTrue(text(a, R.id.main_text).startsWith("مردی در جنگل با خرسی دوست شد."));
        // Story 7 has no picture, so story_pic is gone; its share text still carries the story's
        // closing line.
        assertEquals(View.GONE, a.findViewById(R.id.story_pic).getVisibility());
        a.findViewById(R.id.menuShare).performClick();
        assertTrue(nextStarted(a).getStringExtra(Intent.EXTRA_TEXT).contains("«دوستی خاله خرسه» می‌نامند."));

        // Story 14 has a picture, shown as a decoded bitmap.
        ArticleActivity b = read(article("14", ""));
        ImageView pic = b.findViewById(R.id.story_pic);
        assertEquals(View.VISIBLE, pic.getVisibility());
        assertTrue(pic.getDrawable() instanceof BitmapDrawable);

        ArticleActivity c = read(article("3", ""));
        // Story 3 has no source, so the whole source box is hidden, not just emptied.
        assertEquals(View.GONE, c.findViewById(R.id.source_box).getVisibility());
    }

    @Test
    public void readTimeIsSavedOnPauseOnlyFrom4To3599Seconds() {
        read(article("9", ""));
        // The clock moves 90 s between resume and pause, so 90 goes to read_time and ReadTimeList
        // becomes "9=90".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        reader.pause();
        assertEquals("90", column("9", "read_time"));
        assertEquals("9=90", userInfo().getString("ReadTimeList", ""));
        // Sessions of 3 s and 3600 s fall outside 4..3599 and change nothing. The 4 s session
        // after them is added to the stored total, 90 + 4 = 94, so read time accumulates rather
        // than being replaced.
        for (Duration d : new Duration[]{Duration.ofSeconds(3), Duration.ofSeconds(3600)}) {
            reader.resume();
            ShadowSystemClock.advanceBy(d);
            reader.pause();
        }
        reader.resume();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        reader.pause();
        assertEquals("94", column("9", "read_time"));
        assertEquals("9=94", userInfo().getString("ReadTimeList", ""));
    }

    @Test
    public void atTheEndsOfTheListOrLetterTheMessageShowsAndNothingOpens() {
        // 17 is first in the unfiltered list and 16 is last. At either end the click shows the
        // toast and starts nothing.
        ArticleActivity first = read(article("17", ""));
        first.findViewById(R.id.menuPrev).performClick();
        assertEquals("ابتدای لیست داستان ها...", lastToast());
        assertNull(nextStarted(first));

        ArticleActivity last = read(article("16", ""));
        last.findViewById(R.id.menuNext).performClick();
        assertEquals("انتهای لیست داستان ها...", lastToast());
        assertNull(nextStarted(last));

        // the letter "ب" lists 3 and 4 only
        ArticleActivity letter = read(article("4", "ب"));
        // 4 is last under this letter, so next starts nothing. Previous goes to 3 and passes the
        // letter on, so the next reader stays filtered.
        letter.findViewById(R.id.menuNext).performClick();
        assertNull(nextStarted(letter));
        letter.findViewById(R.id.menuPrev).performClick();
        idle();
        Intent prev = nextStarted(letter);
        assertEquals("3", prev.getStringExtra("article_id"));
        assertEquals("ب", prev.getStringExtra("alefba_id"));
    }

    @Test
    public void fromTheFavouritesNextAndPreviousStayWithinThem() {
        // in title order: 9, 13, 12
        StoryDatabase.getInstance(app).getWritableDatabase().execSQL("UPDATE Article SET fav = 1 WHERE _id IN (9, 12, 13)");
        // ShowFav "1" keeps next and previous within the favourites in title order. From 9, next
        // gives 13 and then 12; 9 is first and 12 is last, and previous from 12 returns 13 with
        // ShowFav still "1".
        ArticleActivity first = read(article("9", "").putExtra("ShowFav", "1"));
        first.findViewById(R.id.menuPrev).performClick();
        assertEquals("ابتدای لیست داستان ها...", lastToast());
        assertNull(nextStarted(first));
        first.findViewById(R.id.menuNext).performClick();
        idle();
        ArticleActivity second = read(nextStarted(first));
        assertEquals("ماهی را هر وقت از آب بگیری تازه است", text(second, R.id.main_title));
        second.findViewById(R.id.menuNext).performClick();
        idle();
        ArticleActivity last = read(nextStarted(second));
        last.findViewById(R.id.menuNext).performClick();
        assertEquals("انتهای لیست داستان ها...", lastToast());
        assertNull(nextStarted(last));
        last.findViewById(R.id.menuPrev).performClick();
        idle();
        Intent prev = nextStarted(last);
        assertEquals("13", prev.getStringExtra("article_id"));
        assertEquals("1", prev.getStringExtra("ShowFav"));
    }

    @Test
    public void storedPreferencesAreAppliedOnOpening() throws Exception {
        // Everything is stored before the reader opens. Night mode with theme 0 gives white1 text
        // on gray0, FullScreen 0 shows the toolbar, KeepScreenOn 1 sets the window flag, and
        // stored auto-scroll starts without a click.
        userInfo().edit().putInt("NightMode", 1).putInt("Theme", 0).putInt("FullScreen", 0).putInt("KeepScreenOn", 1)
                .putInt("TextSize", 30).putInt("LineSpace", 10).putBoolean("ReadingScrollControl", true)
                .putInt("ReadingScrollPeriodPercent", 6).commit();
        ArticleActivity a = read(article("7", ""));
        assertEquals(a.getResources().getColor(R.color.white1), ((TextView) a.findViewById(R.id.main_text)).getCurrentTextColor());
        assertEquals(a.getResources().getColor(R.color.gray0), ((ColorDrawable) a.findViewById(R.id.layout_linear).getBackground()).getColor());
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar).getVisibility());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The same real-time poll as the menu test; here the scrolling comes only from the stored
        // setting.
        ScrollView scroll = a.findViewById(R.id.story_scroll);
        for (long end = System.currentTimeMillis() + 5000; scroll.getScrollY() < 10 && System.currentTimeMillis() < end; idle())
            Thread.sleep(10);
        assertTrue(scroll.getScrollY() >= 10);
    }
}
