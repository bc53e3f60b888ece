/*
 * Tests SettingActivity: its version text and banner, and the share, feedback, rate, more-apps,
 * favourite and close rows, plus a VIP who sees no banner. Feedback needs an app that accepts a
 * plain/text ACTION_SEND. The first test registers one with the package manager; the second has
 * none and expects nothing to start.
 */
package com.lanralix.android.chinese.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import com.lanralix.android.chinese.writing.setting.SettingActivity;
import com.tencent.mmkv.MMKV;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SettingTest extends AppTest {

    private SettingActivity settings() throws InterruptedException {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        pass(100);
        return setting;
    }

    /**
     * Share and feedback go through a chooser. This checks the outer action and returns the intent
     * wrapped in EXTRA_INTENT.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void settingsOfferVersionShareFeedbackStoreAndClose() throws Exception {
        // Registers an activity with an ACTION_SEND, plain/text, default-category filter; without
        // it the feedback row starts nothing.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
        mail.addDataType("plain/text");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mailApp, mail);
        SettingActivity setting = settings();
        // The version text must show version name 1.1.2.
        assertEquals("汉字笔顺 1.1.2 版本", ((TextView) setting.findViewById(R.id.setting_version_view)).getText().toString());
        FrameLayout adsPlace = setting.findViewById(R.id.setting_ads_place_layout);
        // For a user who is not a VIP, the ad place's first child is a banner AdView.
        assertTrue("banner", adsPlace.getChildAt(0) instanceof AdView);

        tap(setting.findViewById(R.id.setting_share_friend_view));
        assertTrue(chosen(nextStarted()).getStringExtra(Intent.EXTRA_TEXT).startsWith("汉字笔顺，最好用的学写汉字的app!"));

        tap(setting.findViewById(R.id.setting_feed_back_view));
        String body = chosen(nextStarted()).getStringExtra(Intent.EXTRA_TEXT);
        // The body is the email_content template, filled with the device model, "Android", the app
        // version and the OS release, in that order.
        assertEquals(setting.getString(R.string.email_content, Build.MODEL, "Android", "1.1.2", Build.VERSION.RELEASE), body);

        tap(setting.findViewById(R.id.setting_rate_us_view));
        // The rate row opens the app's own store page by market URI.
        assertEquals("market://details?id=com.lanralix.android.chinese.writing", nextStarted().getDataString());

        tap(setting.findViewById(R.id.setting_more_app_view));
        Intent more = nextStarted();
        // More apps opens a store search, aimed at the Play Store package.
        assertTrue(more.getDataString().startsWith("market://search"));
        assertEquals("com.android.vending", more.getPackage());

        tap(setting.findViewById(R.id.setting_favourite_view));
        // Favourite starts no activity.
        assertNull(nextStarted());

        tap(setting.findViewById(R.id.setting_close_view));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void feedbackWithoutAMailAppDoesNothing() throws Exception {
        SettingActivity setting = settings();
        tap(setting.findViewById(R.id.setting_feed_back_view));
        assertNull(nextStarted());
    }

    @Test
    public void vipSeesNoBanner() throws Exception {
        // The VIP flag is cached before the activity is built, so the ad place is hidden from the
        // start.
        MMKV.Companion.defaultMMKV().encode("is_vip", true);
        SettingActivity setting = settings();
        assertEquals(View.GONE, setting.findViewById(R.id.setting_ads_place_layout).getVisibility());
    }
}
