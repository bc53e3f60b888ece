/*
 * Follows LaunchActivity along three paths. On a first start it shows an app-open ad and then the
 * word grid. A VIP start skips the ad. A return from the background after more than 30 seconds
 * reopens LaunchActivity, which finishes back to the screen already open.
 */
package com.lanralix.android.chinese.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.lanralix.android.chinese.writing.launch.LaunchActivity;
import com.lanralix.android.chinese.writing.main.MainActivity;
import com.lanralix.android.chinese.writing.utils.SharedPreferenceUtil;
import com.tencent.mmkv.MMKV;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTest {

    @Before
    public void firstStarts() {
        // A count of 1 keeps each test far below the fifth start, where MainTest shows
        // MainActivity's rating dialog appearing.
        SharedPreferenceUtil.INSTANCE.put("writing_start_count", 1);
    }

    @Test
    public void startShowsTheAppOpenAdThenTheWordGrid() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        pass(200);
        assertNotNull("app-open ad on screen", shownDialog());
        // Six seconds pass while the ad is still showing, and no activity may be started in that
        // time.
        pass(6000);
        assertNull("no timer cuts off a visible ad", nextStarted());

        // Only dismissing the ad moves on: MainActivity is started and LaunchActivity is
        // finishing.
        shownDialog().dismiss();
        pass(300);
        MainActivity main = open(MainActivity.class);
        assertTrue(launch.isFinishing());
        RecyclerView grid = main.findViewById(R.id.main_word_recycler_view);
        assertEquals(words().count(), grid.getAdapter().getItemCount());
        // The bundled store is expected to hold exactly 28 words, one grid item for each.
        assertEquals(28, grid.getAdapter().getItemCount());
    }

    @Test
    public void vipGoesOnAfterOneSecondAndTheFlagFollowsThePurchases() throws Exception {
        MMKV.Companion.defaultMMKV().encode("is_vip", true);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // 1200 ms is past the one-second point, so MainActivity has already been started when open
        // checks for it.
        pass(1200);
        assertNull("no ad for a VIP", shownDialog());
        open(MainActivity.class);
        // The billing stand-in holds no purchase, so the cached flag is cleared for the next start.
        assertFalse(MMKV.Companion.defaultMMKV().decodeBool("is_vip"));
    }

    @Test
    public void returnAfterMoreThan30SecondsReopensLaunchWhichFinishesBack() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        pass(100);
        main.pause().stop();
        // 29 seconds in the background stays under the 30-second threshold, so resuming starts
        // nothing.
        pass(29_000);
        main.restart().resume();
        assertNull("under 30 s nothing happens", nextStarted());

        main.pause().stop();
        // 31 seconds crosses the threshold: resuming starts LaunchActivity with is_from_background
        // set and FLAG_ACTIVITY_NEW_TASK.
        pass(31_000);
        main.restart().resume();
        Intent intent = nextStarted();
        assertEquals(LaunchActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("is_from_background", false));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Opened from the background, dismissing the ad finishes LaunchActivity and starts no
        // MainActivity, so the user returns to the screen that was already open.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        pass(200);
        shownDialog().dismiss();
        pass(300);
        assertTrue(launch.isFinishing());
        assertNull("back to the open screen, no new one", nextStarted());
    }
}
