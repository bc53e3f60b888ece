/*
 * Tests MainActivity's word grid, the start counter with the rating and VIP dialogs it triggers,
 * and a VIP purchase made from the grid's VIP view. Each test sets writing_start_count through
 * start() before the activity is built, because creating MainActivity reads the count and updates
 * it. Billing answers unpaid unless a test switches it to paid, and it is set back to unpaid after
 * every test.
 */
package com.lanralix.android.chinese.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.android.billingclient.api.BillingClient;
import com.lanralix.android.chinese.writing.entity.ChineseEntity;
import com.lanralix.android.chinese.writing.main.MainActivity;
import com.lanralix.android.chinese.writing.utils.SharedPreferenceUtil;
import com.lanralix.android.chinese.writing.writing.WritingActivity;
import com.tencent.mmkv.MMKV;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends AppTest {

    /**
     * The count must be stored before buildActivity, because MainActivity reads it while it is
     * created and stores a new one.
     */
    private MainActivity start(int startCount) throws InterruptedException {
        SharedPreferenceUtil.INSTANCE.put("writing_start_count", startCount);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(100);
        return main;
    }

    @After
    public void unpaid() {
        // Sets the billing answer back to unpaid, so the paid answer in purchaseRemovesAds does
        // not reach later tests.
        BillingClient.setAnswerPurchase(false);
    }

    @Test
    public void gridShowsTheWordsScrolledToTheFirstNotPractisedAndOpensOne() throws Exception {
        List<ChineseEntity> all = words().getAll();
        // Marks the first 20 words as practised and writes them back, so index 20 becomes the
        // first word not yet practised.
        for (ChineseEntity word : all.subList(0, 20)) word.setExercise(true);
        words().put(all.subList(0, 20));

        MainActivity main = start(1);
        RecyclerView grid = main.findViewById(R.id.main_word_recycler_view);
        // The grid has four columns.
        assertEquals(4, ((androidx.recyclerview.widget.GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The grid opens scrolled toward index 20, so its vertical offset is above zero.
        assertTrue("scrolled past the practised words", grid.computeVerticalScrollOffset() > 0);
        // Index 20 hides its done mark and index 19 shows one: the boundary between practised and
        // unpractised words.
        View first = grid.findViewHolderForAdapterPosition(20).itemView;
        assertEquals(View.GONE, first.findViewById(R.id.item_main_has_done).getVisibility());
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(19).itemView
                .findViewById(R.id.item_main_has_done).getVisibility());
        assertTrue(showsText(first, all.get(20).getWord()));
        assertTrue(showsText(first, all.get(20).getPinyin()));

        // The tap passes the word's text and its store id to WritingActivity as extras.
        tap(first);
        Intent intent = nextStarted();
        assertEquals(WritingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(all.get(20).getWord(), intent.getStringExtra(WritingActivity.WORD));
        assertEquals(all.get(20).getId(), intent.getLongExtra(WritingActivity.ID, 0));
    }

    @Test
    public void fifthStartAsksForRatingAndTheNextOffersVip() throws Exception {
        // With is_rating false, the fifth start asks for a rating. The positive button opens the
        // Play Store app and stores is_rating as true.
        SharedPreferenceUtil.INSTANCE.put("is_rating", false);
        start(5);
        AlertDialog rating = (AlertDialog) shownDialog();
        tap(rating.getButton(Dialog.BUTTON_POSITIVE));
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(SharedPreferenceUtil.INSTANCE.getBoolean("is_rating"));

        // Reuses the count the fifth start left. This start shows the VIP offer and sets the count
        // back to 0.
        start(SharedPreferenceUtil.INSTANCE.getInt("writing_start_count"));
        assertNotNull("VIP offer", shownDialog());
        assertEquals(0, SharedPreferenceUtil.INSTANCE.getInt("writing_start_count"));
    }

    @Test
    public void startCounterCountsAndSparesVipUsers() throws Exception {
        // Each start adds one: 3 becomes 4, with no dialog below the fifth start.
        start(3);
        assertNull(shownDialog());
        assertEquals(4, SharedPreferenceUtil.INSTANCE.getInt("writing_start_count"));

        // For a VIP the count is still reset to 0 at count 6, but no offer appears.
        MMKV.Companion.defaultMMKV().encode("is_vip", true);
        start(6);
        assertNull("no VIP offer to a VIP", shownDialog());
        assertEquals(0, SharedPreferenceUtil.INSTANCE.getInt("writing_start_count"));
    }

    @Test
    public void unpaidPurchaseShowsTheServiceError() throws Exception {
        // Unpaid answer: after the offer is confirmed, the screen shows the service error text,
        // is_vip stays false, and the VIP entry stays visible.
        MainActivity main = start(1);
        tap(main.findViewById(R.id.main_vip_view));
        tap(((AlertDialog) shownDialog()).getButton(Dialog.BUTTON_POSITIVE));
        // 500 ms lets the purchase answer return before the screen is checked.
        pass(500);
        assertTrue(showsText(main.getWindow().getDecorView(), "服务链接异常"));
        assertFalse(MMKV.Companion.defaultMMKV().decodeBool("is_vip"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_vip_view).getVisibility());
    }

    @Test
    public void purchaseRemovesAds() throws Exception {
        // Paid answer: confirming the offer hides the VIP entry, caches is_vip, and shows
        // str_is_vip. A word opened afterwards hides its banner place and shows no interstitial.
        BillingClient.setAnswerPurchase(true);
        MainActivity main = start(1);
        tap(main.findViewById(R.id.main_vip_view));
        tap(((AlertDialog) shownDialog()).getButton(Dialog.BUTTON_POSITIVE));
        pass(500);
        assertEquals(View.GONE, main.findViewById(R.id.main_vip_view).getVisibility());
        assertTrue(MMKV.Companion.defaultMMKV().decodeBool("is_vip"));
        assertTrue(showsText(main.getWindow().getDecorView(), main.getString(R.string.str_is_vip)));

        tap(((RecyclerView) main.findViewById(R.id.main_word_recycler_view)).findViewHolderForAdapterPosition(0).itemView);
        WritingActivity writing = open(WritingActivity.class);
        pass(500);
        assertEquals(View.GONE, writing.findViewById(R.id.writing_ads_place_layout).getVisibility());
        assertNull("no interstitial", shownDialog());
    }
}
