/*
 * Tests for CategoryActivity's proverb list: search filtering, starring, favourites mode, visit
 * counts after a return from the reader, the order in which back acts, the buy button, adapter
 * removal notices and subset rows. The helpers turn the laid-out RecyclerView children into
 * "counter|title|visits|star" strings. The star flag comes from the drawable resource the Fav
 * image was created from. Favourite state is checked in two places that the tests expect to agree:
 * the database fav column and the FavList string in userInfo.
 */
package com.bririlix.zarbolmasal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the proverb list (CategoryActivity). */
public class ListTest extends RobolectricBase {

    /**
     * Titles of the first two rows of the full list, in display order.
     */
    static final String AB = "آب که از سر گذشت، چه یک نی چه صد نی";
    static final String AZ_IN = "از این ستون به آن ستون فرج است";

    /** The rows on screen as "counter|title|visits|star" (star 1 when starred). */
    static List<String> rows(Activity list) {
        // Reads only the attached children, so the result holds the rows laid out on screen, not
        // every adapter item.
        RecyclerView view = list.findViewById(R.id.ListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            // Resolves which resource the star drawable came from. Only R.drawable.star1 maps to
            // 1, and anything else counts as unstarred.
            int star = shadowOf(((ImageView) row.findViewById(R.id.Fav)).getDrawable()).getCreatedFromResId();
            rows.add(text(row, R.id.tv_counter) + "|" + text(row, R.id.title) + "|" + text(row, R.id.tv_count)
                    + "|" + (star == R.drawable.star1 ? 1 : 0));
        }
        return rows;
    }

    static int count(Activity list) {
        // Uses the adapter count, which includes rows not laid out: 17 for the full list.
        return ((RecyclerView) list.findViewById(R.id.ListView)).getAdapter().getItemCount();
    }

    static View row(Activity list, int i) {
        // Returns the i-th laid-out child. The tests never scroll, so this is also adapter
        // position i.
        return ((RecyclerView) list.findViewById(R.id.ListView)).getChildAt(i);
    }

    /** Taps the row itself (the layout's onClick), not its star. */
    static void open(Activity list, int i) {
        ((View) row(list, i).findViewById(R.id.title).getParent()).performClick();
    }

    static String text(Activity in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    int dbFav(String id) {
        // Reads the fav column by name and closes the cursor before returning the value.
        Cursor c = StoryDatabase.getInstance(app).getArticleFavorite(id);
        int fav = c.getInt(c.getColumnIndex("fav"));
        c.close();
        return fav;
    }

    @Test
    public void listSearchesStarsAndOpensProverbs() {
        // Goes through home's first button so the test covers the exact intent home builds for the
        // full list.
        StartPage home = start(StartPage.class, new Intent(app, StartPage.class));
        home.findViewById(R.id.btn_menu1).performClick();
        CategoryActivity list = start(CategoryActivity.class, nextStarted(home));
        assertEquals("همه ضرب المثل ها", text(list, R.id.toolbar_title));
        assertEquals(17, count(list));
        assertEquals(Arrays.asList("1|" + AB + "|0|0", "2|" + AZ_IN + "|0|0"), rows(list).subList(0, 2));

        SearchView search = list.findViewById(R.id.search_view);
        // setQuery with submit false filters on text alone. The idle lets the new rows lay out.
        // The three matches are renumbered from 1, so the counter is a display position, not an
        // id.
        search.setQuery("شتر", false);
        idle();
        assertEquals(Arrays.asList("1|تخم\u200cمرغ دزد، شتر دزد می\u200cشود|0|0", "2|شتر دیدی، ندیدی|0|0",
                "3|هر که بامش بیش، برفش بیشتر|0|0"), rows(list));
        // Clearing the query brings back all 17 rows.
        search.setQuery("", false);
        idle();
        assertEquals(17, count(list));

        // Row 1 is article id "1". Starring it shows the added toast, sets the database fav to 1,
        // writes FavList as "1" and swaps the row's drawable.
        row(list, 1).findViewById(R.id.Fav).performClick();
        idle();
        assertEquals("به لیست علاقه مندیها افزوده شد", lastToast());
        assertEquals(1, dbFav("1"));
        assertEquals("1", userInfo().getString("FavList", ""));
        assertEquals("2|" + AZ_IN + "|0|1", rows(list).get(1));

        open(list, 0);
        Intent read = nextStarted(list);
        assertEquals(ArticleActivity.class.getName(), read.getComponent().getClassName());
        // Row 0 opens article 17, so row order and counters do not follow ids. Outside favourites
        // mode the reader gets ShowFav "0".
        assertEquals("17", read.getStringExtra("article_id"));
        assertEquals("0", read.getStringExtra("ShowFav"));
    }

    @Test
    public void favouritesModeShowsOnlyStarredAndDropsUnstarred() {
        // FavList starts as "5". Starring id 1 appends it after a comma, giving "5,1".
        userInfo().edit().putString("FavList", "5").commit();
        CategoryActivity list = start(CategoryActivity.class, new Intent(app, CategoryActivity.class)
                .putExtra("cat_id", "1").putExtra("subset", "0"));
        row(list, 1).findViewById(R.id.Fav).performClick();
        assertEquals("5,1", userInfo().getString("FavList", ""));

        // The favourites button finishes this list and starts another CategoryActivity in
        // favourites mode.
        list.findViewById(R.id.rel_Fav).performClick();
        assertTrue(list.isFinishing());
        CategoryActivity favs = start(CategoryActivity.class, nextStarted(list));
        assertEquals("علاقه مندی ها", text(favs, R.id.toolbar_title));
        // Only the row starred through the list appears. Id 5, present only in the preference, is
        // not listed.
        assertEquals(Arrays.asList("1|" + AZ_IN + "|0|1"), rows(favs));
        open(favs, 0); // the reader gets the mode, so its next/previous stay within the favourites
        assertEquals("1", nextStarted(favs).getStringExtra("ShowFav"));

        // Unstarring in favourites mode clears the database flag, removes the id from FavList and
        // drops the row at once, leaving 0 items.
        row(favs, 0).findViewById(R.id.Fav).performClick();
        idle();
        assertEquals("از لیست علاقه مندیها حذف شد", lastToast());
        assertEquals(0, dbFav("1"));
        assertEquals("5", userInfo().getString("FavList", ""));
        assertEquals(0, count(favs));
    }

    @Test
    public void returningKeepsTheSearchAndShowsNewVisits() {
        // Keeps the controller so the same instance can be paused, stopped and restarted, as when
        // the user returns from the reader.
        ActivityController<CategoryActivity> c = Robolectric.buildActivity(CategoryActivity.class,
                new Intent(app, CategoryActivity.class).putExtra("cat_id", "1").putExtra("subset", "0")).setup();
        CategoryActivity list = c.get();
        ((SearchView) list.findViewById(R.id.search_view)).setQuery("شتر", false);
        idle();
        // Opens the second search result, then runs the reader through its full lifecycle so it
        // can record the visit.
        open(list, 1);
        c.pause().stop();
        Robolectric.buildActivity(ArticleActivity.class, nextStarted(list)).setup().pause().stop().destroy();
        c.restart().resume();
        idle();
        // After the return, the filter still holds (3 rows) and the opened row shows 1 visit with
        // its count box VISIBLE. An unvisited row keeps the box INVISIBLE.
        assertEquals("2|شتر دیدی، ندیدی|1|0", rows(list).get(1));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.box_count).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.box_count).getVisibility());
        assertEquals(3, count(list));
    }

    @Test
    public void backClosesMenuThenSearchThenLeaves() {
        CategoryActivity list = start(CategoryActivity.class, new Intent(app, CategoryActivity.class)
                .putExtra("cat_id", "1").putExtra("subset", "0"));
        View menuRow = list.findViewById(R.id.rel_Start);
        // The first toolbar button opens the side menu, and the first back closes it.
        list.findViewById(R.id.toolbar_btn1).performClick();
        assertTrue(menuRow.isShown());
        list.onBackPressed();
        assertFalse(menuRow.isShown());

        SearchView search = list.findViewById(R.id.search_view);
        // Expanding the search hides the title and the buy button as GONE.
        search.findViewById(androidx.appcompat.R.id.search_button).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.toolbar_title).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.toolbar_btn_buy).getVisibility());
        // The second back only collapses the search and restores both views. It neither finishes
        // the list nor starts anything.
        list.onBackPressed();
        assertTrue(search.isIconified());
        assertEquals(View.VISIBLE, list.findViewById(R.id.toolbar_title).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.toolbar_btn_buy).getVisibility());
        assertFalse(list.isFinishing());
        assertNull(nextStarted(list));

        // The third back finishes the list and returns to StartPage.
        list.onBackPressed();
        idle();
        assertTrue(list.isFinishing());
        assertEquals(StartPage.class.getName(), nextStarted(list).getComponent().getClassName());
    }

    @Test
    public void buyButtonFollowsThePurchaseState() {
        // No subset extra here; the buy button shows while nothing is purchased.
        CategoryActivity list = start(CategoryActivity.class, new Intent(app, CategoryActivity.class).putExtra("cat_id", "1"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.toolbar_btn_buy).getVisibility());
        list.findViewById(R.id.toolbar_btn_buy).performClick();
        assertEquals(BuyActivityHamrahPay.class.getName(), nextStarted(list).getComponent().getClassName());

        // setPurchased is checked on a freshly started list, which must hide the button as GONE.
        setPurchased();
        list = start(CategoryActivity.class, new Intent(app, CategoryActivity.class).putExtra("cat_id", "1"));
        assertEquals(View.GONE, list.findViewById(R.id.toolbar_btn_buy).getVisibility());
    }

    @Test
    public void emptyingTheListReportsEveryRowRemoved() {
        RecyclerView view = start(CategoryActivity.class, new Intent(app, CategoryActivity.class)
                .putExtra("cat_id", "1")).findViewById(R.id.ListView);
        // A one-element array so the anonymous observer can write a value the test reads
        // afterwards. The -1 shows that no removal was reported.
        final int[] removed = {-1};
        view.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed[0] = itemCount;
            }
        });
        ((AdCursorAdapter) view.getAdapter()).swapCursor(null);
        // Swapping in a null cursor must report one removal covering every row, so the observer
        // sees an item count of 17.
        assertEquals(17, removed[0]);
    }

    @Test
    public void subsetRowsOpenASubCategory() {
        // With subset "1", rows are sub-categories. Tapping row 0 finishes this list and opens
        // another CategoryActivity for cat_id "17" instead of the reader.
        CategoryActivity list = start(CategoryActivity.class, new Intent(app, CategoryActivity.class)
                .putExtra("cat_id", "1").putExtra("subset", "1"));
        open(list, 0);
        assertTrue(list.isFinishing());
        Intent next = nextStarted(list);
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("17", next.getStringExtra("cat_id"));
    }
}
