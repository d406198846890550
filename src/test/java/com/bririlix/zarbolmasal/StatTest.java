/*
 * Robolectric tests that read stories through ArticleActivity, mark favourites and share, then
 * check the figures StatActivity prints. read() drives one reader visit through its lifecycle with
 * a back-dated start time, so minutes of reading take no real time. The helpers open, row and text
 * come from ListTest.
 */
package com.bririlix.zarbolmasal;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static com.bririlix.zarbolmasal.ListTest.open;
import static com.bririlix.zarbolmasal.ListTest.row;
import static com.bririlix.zarbolmasal.ListTest.text;
import static org.junit.Assert.assertEquals;

/** Job 9: the statistics (StatActivity) against what reading did. */
public class StatTest extends RobolectricBase {

    private static final String CAT1 = "ضرب\u200cالمثل\u200cها : ";

    /** Opens the reader from the intent, shares if asked, and pauses it after the given seconds. */
    private static void read(Intent intent, int seconds, boolean share) throws Exception {
        ActivityController<ArticleActivity> reader = Robolectric.buildActivity(ArticleActivity.class, intent).setup();
        idle();
        if (share) {
            reader.get().findViewById(R.id.menuShare).performClick();
        }
        // The reader times itself with the wall clock from onResume; this sets that start back.
        Field start = ArticleActivity.class.getDeclaredField("readStartTime");
        start.setAccessible(true);
        // The long literal keeps seconds * 1000 from overflowing int.
        start.set(reader.get(), System.currentTimeMillis() - seconds * 1000L);
        // Ending the visit after the start time was moved lets the reader count the back-dated
        // seconds.
        reader.pause().stop().destroy();
    }

    private StatActivity stat() {
        return start(StatActivity.class, new Intent(app, StatActivity.class));
    }

    @Test
    public void statisticsMatchTheReading() throws Exception {
        CategoryActivity list = start(CategoryActivity.class, new Intent(app, CategoryActivity.class)
                .putExtra("cat_id", "1").putExtra("subset", "0"));
        for (int i = 1; i <= 4; i++) {
            row(list, i).findViewById(R.id.Fav).performClick();
        }
        open(list, 0);
        Intent intent = nextStarted(list);
        // Worked figures: 90 + 45 = 135 s, shown as 2 minutes and 15 seconds. The 2 s visit adds
        // no time but still counts, giving 3 reads. There is one share, and rows 0 and 1 make 2 of
        // the 17 stories read.
        read(intent, 90, true);
        read(intent, 45, false);
        open(list, 1);
        read(nextStarted(list), 2, false); // below 4 s no read time is kept

        list.findViewById(R.id.rel_stat).performClick();
        StatActivity stat = start(StatActivity.class, nextStarted(list));
        assertEquals("تعداد کل داستان ها: 17 ", text(stat, R.id.tv0));
        assertEquals("کل مدت مطالعه : 2 دقیقه و 15 ثانیه", text(stat, R.id.tv20));
        assertEquals("مورد پسند: 4 داستان", text(stat, R.id.tv41));
        assertEquals("تعداد دفعات مطالعه: 3 بار", text(stat, R.id.tv42));
        assertEquals("ارسال داستان: 1 بار", text(stat, R.id.tv43));
        assertEquals(CAT1 + "2  مطالعه از 17 داستان", text(stat, R.id.tv1));
        assertEquals(CAT1 + "2 دقیقه و 15 ثانیه", text(stat, R.id.tv21));
    }

    @Test
    public void nothingReadThenRestoredCounts() {
        StatActivity stat = stat();
        assertEquals("کل مدت مطالعه : نخواندید!", text(stat, R.id.tv20));
        assertEquals(CAT1 + "0  مطالعه از 17 داستان", text(stat, R.id.tv1));
        assertEquals("تعداد دفعات مطالعه: 0 بار", text(stat, R.id.tv42));
        stat.finish();

        // The values StartPage replays from the preferences after an upgrade; a zero part is left out.
        StoryDatabase db = StoryDatabase.getInstance(app);
        // Worked figures: 3600 + 5 = 3605 s prints as 1 hour and 5 seconds, with the zero minutes
        // dropped. "3=4" gives 4 reads of one story, and "3=2" gives two sends.
        db.setReadTime("1=3600");
        db.setReadTime("2=5");
        db.setReadAndVisits("3=4");
        db.setSendCount("3=2");
        stat = stat();
        assertEquals("کل مدت مطالعه : 1 ساعت و 5 ثانیه", text(stat, R.id.tv20));
        assertEquals(CAT1 + "1  مطالعه از 17 داستان", text(stat, R.id.tv1));
        assertEquals("تعداد دفعات مطالعه: 4 بار", text(stat, R.id.tv42));
        assertEquals("ارسال داستان: 2 بار", text(stat, R.id.tv43));
    }
}
