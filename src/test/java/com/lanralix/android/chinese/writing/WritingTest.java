/*
 * Tests WritingActivity and the screens it leads to: the word's title, pinyin, stroke page and
 * sound, stepping through the stored words, interstitials, tracing and the practice grid.
 * Robolectric's WebView runs no page, so pageLoads reports progress 100 by hand. The activity
 * sends its showWord script to the page only once progress reaches 100. Tracing is finished by
 * calling the page bridge on a thread of its own.
 */
package com.lanralix.android.chinese.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.king.signature.GridActivity;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.ads.AdView;
import com.lanralix.android.chinese.writing.entity.ChineseEntity;
import com.lanralix.android.chinese.writing.entity.ChineseEntity_;
import com.lanralix.android.chinese.writing.main.MainActivity;
import com.lanralix.android.chinese.writing.utils.SharedPreferenceUtil;
import com.lanralix.android.chinese.writing.writing.JSInterface;
import com.lanralix.android.chinese.writing.writing.SimulateActivity;
import com.lanralix.android.chinese.writing.writing.WritingActivity;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class WritingTest extends AppTest {

    /**
     * Only the WORD extra is passed. The pinyin and the neighbouring words the tests check are all
     * derived from that word.
     */
    private WritingActivity writing(String word) throws InterruptedException {
        Intent intent = new Intent().putExtra(WritingActivity.WORD, word);
        WritingActivity writing = Robolectric.buildActivity(WritingActivity.class, intent).setup().get();
        pass(100);
        return writing;
    }

    /** The page finishes loading, as the WebView reports it to its chrome client. */
    private static ShadowWebView pageLoads(WebView page) {
        // Calls the chrome client's onProgressChanged with 100, as a WebView would once the page
        // had finished loading; the activity takes this as its cue to send the script.
        page.getWebChromeClient().onProgressChanged(page, 100);
        return shadowOf(page);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void writingShowsTheWordItsStrokesAndSound() throws Exception {
        WritingActivity writing = writing("人");
        assertEquals("人", text(writing.getWindow().getDecorView(), R.id.writing_title_view));
        assertEquals("rén", text(writing.getWindow().getDecorView(), R.id.writing_word_pinyin_view));
        WebView page = writing.findViewById(R.id.main_web_view);
        // The stroke page is loaded from the app's assets.
        assertEquals("file:///android_asset/static/html/index.html", shadowOf(page).getLastLoadedUrl());
        // showWord is evaluated only after progress reaches 100, so the script is checked after
        // pageLoads.
        assertEquals("showWord('人')", pageLoads(page).getLastEvaluatedJavascript());
        FrameLayout adsPlace = writing.findViewById(R.id.writing_ads_place_layout);
        assertTrue("banner", adsPlace.getChildAt(0) instanceof AdView);

        // The show-word button sends the same script again.
        tap(writing.findViewById(R.id.writing_show_word_view));
        assertEquals("showWord('人')", shadowOf(page).getLastEvaluatedJavascript());

        // Every media source reports 800 ms, so the player can prepare and reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        tap(writing.findViewById(R.id.writing_play_word_view));
        // Reads the activity's private mMediaPlayer field by name, so renaming that field breaks
        // this test.
        MediaPlayer player = ReflectionHelpers.getField(writing, "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        tap(writing.findViewById(R.id.writing_back_view));
        assertTrue(writing.isFinishing());
    }

    @Test
    public void previousAndNextMoveThroughTheWordsAndHideAtTheEnds() throws Exception {
        // On the first word, previous is hidden. Next moves to the second word, shows previous,
        // and sends that word to the page.
        List<ChineseEntity> all = words().getAll();
        WritingActivity writing = writing(all.get(0).getWord());
        View screen = writing.getWindow().getDecorView();
        assertEquals(View.GONE, writing.findViewById(R.id.writing_show_previous_word_view).getVisibility());
        tap(writing.findViewById(R.id.writing_show_next_word_view));
        assertEquals(all.get(1).getWord(), text(screen, R.id.writing_title_view));
        assertEquals(View.VISIBLE, writing.findViewById(R.id.writing_show_previous_word_view).getVisibility());
        WebView page = writing.findViewById(R.id.main_web_view);
        assertEquals("showWord('" + all.get(1).getWord() + "')", pageLoads(page).getLastEvaluatedJavascript());

        // On the last word, next is hidden, and previous moves to the word before it.
        writing = writing(all.get(all.size() - 1).getWord());
        assertEquals(View.GONE, writing.findViewById(R.id.writing_show_next_word_view).getVisibility());
        tap(writing.findViewById(R.id.writing_show_previous_word_view));
        assertEquals(all.get(all.size() - 2).getWord(), text(writing.getWindow().getDecorView(), R.id.writing_title_view));
    }

    @Test
    public void everyTenthWordShowsTheLoadedInterstitial() throws Exception {
        // Starting from index 8, the first next reaches index 9 with no dialog; the second reaches
        // index 10, where the interstitial appears.
        List<ChineseEntity> all = words().getAll();
        WritingActivity writing = writing(all.get(8).getWord());
        assertNull(shownDialog());
        tap(writing.findViewById(R.id.writing_show_next_word_view));
        assertNull(shownDialog());
        tap(writing.findViewById(R.id.writing_show_next_word_view));
        assertNotNull("interstitial at the tenth position", shownDialog());
    }

    @Test
    public void tracingMarksTheWordDoneInTheStoreAndTheGrid() throws Exception {
        // MainActivity is built first so that its grid exists when tracing completes; a count of 1
        // keeps its start dialogs away.
        SharedPreferenceUtil.INSTANCE.put("writing_start_count", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WritingActivity writing = writing("人");
        tap(writing.findViewById(R.id.writing_simulate_view));
        SimulateActivity simulate = open(SimulateActivity.class);
        WebView page = simulate.findViewById(R.id.main_web_view);
        assertEquals("file:///android_asset/static/html/simulate.html", shadowOf(page).getLastLoadedUrl());
        // The tracing page receives the word through startWriting, with double quotes, once
        // loading reports 100.
        assertEquals("startWriting(\"人\")", pageLoads(page).getLastEvaluatedJavascript());

        // Calls showComplete on a separate thread, as page script calls into Java away from the
        // main thread. The pass that follows runs whatever the call posted back.
        JSInterface bridge = (JSInterface) shadowOf(page).getJavascriptInterface("JsInterface");
        Thread pageThread = new Thread(bridge::showComplete);
        pageThread.start();
        pageThread.join();
        pass(300);

        // Completion shows the done mark on the tracing screen, sets isExercise in the store, and
        // shows the done mark on the grid item once it is scrolled into view.
        assertEquals(View.VISIBLE, simulate.findViewById(R.id.has_done_view).getVisibility());
        ChineseEntity word = words().query().equal(ChineseEntity_.word, "人").build().findFirst();
        assertTrue(word.isExercise());
        RecyclerView grid = main.findViewById(R.id.main_word_recycler_view);
        // indexOf finds the item using the entity's equality with the copy read back from the
        // store.
        int position = main.getMWordList().indexOf(word);
        grid.scrollToPosition(position);
        pass(100);
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.item_main_has_done).getVisibility());
    }

    @Test
    public void startButtonOpensThePracticeGrid() throws Exception {
        WritingActivity writing = writing("人");
        tap(writing.findViewById(R.id.writing_start_view));
        // The grid is started for a result, with lineLength 10 and fontSize 50 as extras.
        Intent intent = shadowOf(writing).getNextStartedActivityForResult().intent;
        assertEquals(GridActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(10, intent.getIntExtra("lineLength", 0));
        assertEquals(50, intent.getIntExtra("fontSize", 0));
    }

    @Test
    public void pageBridgeOpensTheWordGridInANewTask() {
        // The bridge is called with no activity. The MainActivity intent it starts carries
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting from outside an activity.
        new JSInterface().startWriting();
        Intent intent = nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
