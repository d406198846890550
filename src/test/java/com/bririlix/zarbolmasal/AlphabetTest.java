/*
 * Tests that tapping a letter cell in AlefbaActivity finishes it and fires an intent that opens
 * CategoryActivity listing only the proverbs beginning with that letter, and how Back leaves each
 * screen. Row strings and shared proverb texts come from ListTest's static helpers.
 */
package com.bririlix.zarbolmasal;

import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;

import static com.bririlix.zarbolmasal.ListTest.AB;
import static com.bririlix.zarbolmasal.ListTest.AZ_IN;
import static com.bririlix.zarbolmasal.ListTest.count;
import static com.bririlix.zarbolmasal.ListTest.open;
import static com.bririlix.zarbolmasal.ListTest.rows;
import static com.bririlix.zarbolmasal.ListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: the alphabet (AlefbaActivity) and the letter mode of the list it opens. */
public class AlphabetTest extends RobolectricBase {

    private AlefbaActivity alphabet() {
        return start(AlefbaActivity.class, new Intent(app, AlefbaActivity.class));
    }

    /** Taps a letter cell and opens the list its intent names. */
    private static CategoryActivity tap(AlefbaActivity alphabet, int cell) {
        // The tap finishes the alphabet; starting the list from the very intent it fired is what
        // tests that intent's extras.
        alphabet.findViewById(cell).performClick();
        assertTrue(alphabet.isFinishing());
        return start(CategoryActivity.class, nextStarted(alphabet));
    }

    @Test
    public void letterOpensTheProverbsStartingWithIt() {
        StartPage home = start(StartPage.class, new Intent(app, StartPage.class));
        home.findViewById(R.id.btn_menu2).performClick();
        AlefbaActivity alphabet = start(AlefbaActivity.class, nextStarted(home));
        assertEquals("ا", text(alphabet, R.id.Alef1));

        CategoryActivity list = tap(alphabet, R.id.Alef1);
        assertEquals("نمایش حرف \" ا \"", text(list, R.id.toolbar_title));
        // Both proverbs under ا, in this order, as ListTest.rows reports them.
        assertEquals(Arrays.asList("1|" + AZ_IN + "|0|0", "2|از تو حرکت، از خدا برکت|0|0"), rows(list));

        open(list, 1);
        // Opening a row in letter mode also passes the letter as alefba_id along with the article
        // id.
        Intent read = nextStarted(list);
        assertEquals("2", read.getStringExtra("article_id"));
        assertEquals("ا", read.getStringExtra("alefba_id"));

        list.onBackPressed();
        // The return to the alphabet is only started after the looper runs.
        idle();
        assertEquals(AlefbaActivity.class.getName(), nextStarted(list).getComponent().getClassName());
    }

    @Test
    public void lettersMatchExactlyAndBackGoesHome() {
        // آ and ا are different cells: "آب ..." is under آ only.
        assertEquals(Arrays.asList("1|" + AB + "|0|0"), rows(tap(alphabet(), R.id.Alef0)));
        // A letter without proverbs gives an empty list.
        assertEquals(0, count(tap(alphabet(), R.id.Alef14)));

        AlefbaActivity alphabet = alphabet();
        // Back on the alphabet finishes it and starts the home screen.
        alphabet.onBackPressed();
        assertTrue(alphabet.isFinishing());
        assertEquals(StartPage.class.getName(), nextStarted(alphabet).getComponent().getClassName());
    }
}
