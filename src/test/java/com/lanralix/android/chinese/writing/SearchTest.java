/*
 * Tests SearchActivity's keyword search over the stored words, its empty state, and the
 * interstitial driven by writing_search_event_count. open() stores that count before the activity
 * is created, because creating it reads the count and changes it. type() lets 600 ms pass before
 * setting the keyword and 100 ms after it, so the list has caught up before it is checked.
 */
package com.lanralix.android.chinese.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.lanralix.android.chinese.writing.search.SearchActivity;
import com.lanralix.android.chinese.writing.utils.SharedPreferenceUtil;
import com.lanralix.android.chinese.writing.writing.WritingActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends AppTest {

    /**
     * Stores the opening count first: creating the activity reads it, and the next opening uses
     * the count this one leaves.
     */
    private SearchActivity open(int openings) throws InterruptedException {
        SharedPreferenceUtil.INSTANCE.put("writing_search_event_count", openings);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        pass(100);
        return search;
    }

    /**
     * The 600 ms before the keyword separates it from the previous one, and the 100 ms after lets
     * the results arrive.
     */
    private static void type(SearchActivity search, String keyword) throws InterruptedException {
        pass(600);
        ((EditText) search.findViewById(R.id.search_keyword_view)).setText(keyword);
        pass(100);
    }

    @Test
    public void keywordListsMatchingWordsAndATapOpensOne() throws Exception {
        SearchActivity search = open(1);
        RecyclerView list = search.findViewById(R.id.search_recycler_view);
        type(search, "r");
        ((EditText) search.findViewById(R.id.search_keyword_view)).setText("ren"); // typed at once
        pass(100);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(showsText(row, "人"));
        assertTrue(showsText(row, "ren"));

        // A character also matches: 大 gives one row showing its pinyin, da.
        type(search, "大");
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(showsText(list.findViewHolderForAdapterPosition(0).itemView, "da"));

        tap(list.findViewHolderForAdapterPosition(0).itemView);
        Intent intent = nextStarted();
        assertEquals(WritingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("大", intent.getStringExtra(WritingActivity.WORD));
        // Opening the word also finishes the search screen.
        assertTrue(search.isFinishing());
    }

    @Test
    public void noMatchShowsTheEmptyTextAndClearingEmptiesTheList() throws Exception {
        SearchActivity search = open(1);
        RecyclerView list = search.findViewById(R.id.search_recycler_view);
        type(search, "sh");
        assertTrue(list.getAdapter().getItemCount() > 1);

        // No match: the empty view shows and the list is hidden.
        type(search, "xyz");
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_empty_view).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // An empty keyword lists nothing rather than every word.
        type(search, "");
        assertEquals(0, list.getAdapter().getItemCount());

        // The search button finishes the screen here, with an empty keyword.
        tap(search.findViewById(R.id.search_button_view));
        assertTrue(search.isFinishing());
    }

    @Test
    public void everySecondOpeningShowsAnInterstitial() throws Exception {
        // An opening at count 2 shows nothing. The count it leaves brings an interstitial on the
        // next opening, and that opening leaves the count at 1.
        open(2);
        assertNull(shownDialog());
        open(SharedPreferenceUtil.INSTANCE.getInt("writing_search_event_count"));
        assertNotNull("interstitial", shownDialog());
        assertEquals(1, SharedPreferenceUtil.INSTANCE.getInt("writing_search_event_count"));
    }
}
