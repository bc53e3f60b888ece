package com.lanralix.android.chinese.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.lanralix.android.chinese.writing.app.ObjectBox;
import com.lanralix.android.chinese.writing.entity.ChineseEntity;
import com.lanralix.android.chinese.writing.utils.FastClickUtil;
import io.objectbox.Box;
import java.time.Duration;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Tests that start WritingApplication, which opens the bundled ObjectBox store. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Every subclass test is skipped, not failed, when os.arch is "aarch64" or any name starting
     * with "arm", because the store cannot open there.
     */
    @BeforeClass
    public static void objectBoxLoads() {
        assumeFalse("ObjectBox has no Linux Arm native library",
                System.getProperty("os.arch").matches("aarch64|arm.*"));
    }

    /** A new process: the last tap of the test before is not a fast click for this one. */
    @Before
    public void noTapYet() {
        // The field names must match FastClickUtil's private statics; after a rename, this
        // reflection fails at run time.
        ReflectionHelpers.setStaticField(FastClickUtil.class, "currentTime", 0L);
        ReflectionHelpers.setStaticField(FastClickUtil.class, "count", 0);
    }

    /** Lets app time pass, then waits until the IO dispatcher's work has come back to the main looper. */
    protected static void pass(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Five quiet rounds in a row, at least 50 ms, are needed because an IO worker can post
        // back to the main looper after one quiet look; any work resets the count.
        for (int quiet = 0; quiet < 5; ) {
            Thread.sleep(10);
            // A RUNNABLE thread named like the default coroutine dispatcher's workers counts as
            // busy.
            boolean working = Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                    thread.getName().startsWith("DefaultDispatcher-worker") && thread.getState() == Thread.State.RUNNABLE);
            if (working || !shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = 0;
            } else {
                quiet++;
            }
        }
    }

    /** Taps as a person does, more than FastClickUtil's 500 ms after the last tap. */
    protected static void tap(View view) throws InterruptedException {
        pass(600);
        view.performClick();
        pass(100);
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the activity that the app started last, as the phone does. */
    protected static <T extends Activity> T open(Class<T> type) throws InterruptedException {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        pass(100);
        return activity;
    }

    protected static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was made and when the latest one was dismissed; an older dialog
        // still showing is not looked at.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static Box<ChineseEntity> words() {
        return ObjectBox.INSTANCE.getBoxStore().boxFor(ChineseEntity.class);
    }

    protected static boolean showsText(View view, String text) {
        // Only shown views count, so text in a hidden view, or under a hidden parent, does not
        // match.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
