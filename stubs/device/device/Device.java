// Device stand-in (the README's start command): a phone's part only, on Robolectric. It starts the
// app from the manifest's launcher activity under its Application, moves activities through their
// lifecycle as they are started and finished, finishes each WebView page load (progress 100 to the
// chrome client), lets audio play, and does the steps given on the command line. After each step it
// prints the foreground activity and the texts on screen and saves target/screens/NN.png.
package device;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

public class Device {
    public static void main(String[] args) {
        // Robolectric loads Run in its own class loader: the steps go over as a system property.
        System.setProperty("device.steps", String.join("\n", args));
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A page load as the phone's WebView does it: it finishes after loadUrl returns. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @RealObject WebView webView;

        /**
         * Unlike Android's WebView, which fetches and renders the page and reports progress in
         * steps, this renders nothing and calls onProgressChanged once with 100 on the next turn
         * of the main looper.
         */
        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            System.out.println("  page: " + url);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (webView.getWebChromeClient() != null) {
                    webView.getWebChromeClient().onProgressChanged(webView, 100);
                }
            });
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            System.out.println("  javascript: " + script);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PageWebView.class, qualifiers = "w360dp-h720dp-hdpi")
    public static class Run {
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        private final File screens = new File("target/screens");

        @Test
        public void run() throws Exception {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            screens.mkdirs();
            for (File old : screens.listFiles()) old.delete();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            open(launch);
            pass(1);
            report(0, "start");
            String[] steps = System.getProperty("device.steps", "").split("\n");
            for (int i = 0; i < steps.length && !steps[i].isEmpty(); i++) {
                try {
                    step(steps[i]);
                } catch (Exception e) {
                    System.out.println("  step failed: " + e);
                }
                if (!steps[i].startsWith("wait")) pass(1);
                report(i + 1, steps[i]);
            }
        }

        private void step(String step) throws Exception {
            String[] parts = step.split(":", 3);
            switch (parts[0]) {
                case "wait":
                    pass(Double.parseDouble(parts[1]));
                    break;
                case "tap":
                    find(parts[1]).performClick();
                    break;
                case "type":
                    ((EditText) find(parts[1])).setText(parts.length > 2 ? parts[2] : "");
                    break;
                case "item": {
                    RecyclerView list = (RecyclerView) find(parts[1]);
                    int position = Integer.parseInt(parts[2]);
                    list.scrollToPosition(position);
                    settle();
                    list.findViewHolderForAdapterPosition(position).itemView.performClick();
                    break;
                }
                case "back": {
                    // A showing dialog is always cancelled here, even one set as not cancelable,
                    // which a phone's back key leaves open. With no dialog, the top activity's
                    // onBackPressed is called directly, without a key event.
                    Dialog dialog = dialog();
                    if (dialog != null) dialog.cancel();
                    else top().get().onBackPressed();
                    break;
                }
                case "page": {
                    Object bridge = shadowOf(webView(top().get().getWindow().getDecorView()))
                            .getJavascriptInterface("JsInterface");
                    Method method = bridge.getClass().getMethod(parts[1]);
                    Thread page = new Thread(() -> {
                        try {
                            method.invoke(bridge);
                        } catch (ReflectiveOperationException e) {
                            throw new RuntimeException(e);
                        }
                    }, "JavaBridge");
                    page.start();
                    page.join();
                    break;
                }
                case "home": {
                    ActivityController<? extends Activity> top = top();
                    top.pause().stop();
                    pass(Double.parseDouble(parts[1]));
                    top.restart().resume();
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
        }

        /** Lets app time go by in 100 ms slices, as the activities start and finish. */
        private void pass(double seconds) throws InterruptedException {
            for (int slice = 0; slice < seconds * 10; slice++) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                settle();
            }
        }

        /** Runs what is due on the main looper, with time for background work, until it is still. */
        private void settle() throws InterruptedException {
            for (int round = 0; round < 8; round++) {
                Thread.sleep(15);
                shadowOf(Looper.getMainLooper()).idle();
                moveActivities();
            }
        }

        private void moveActivities() {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                open(intent);
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    if (wasTop) controller.pause();
                    if (wasTop && !stack.isEmpty()) top().restart().resume();
                    controller.stop().destroy();
                }
            }
        }

        /**
         * Intent flags such as FLAG_ACTIVITY_NEW_TASK or clear-top are never read. Every started
         * activity is pushed onto a single stack, where a phone would place it by task and launch
         * mode.
         */
        @SuppressWarnings("unchecked")
        private void open(Intent intent) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
            }
            Class<? extends Activity> type = null;
            try {
                if (component != null) type = (Class<? extends Activity>) Class.forName(component.getClassName());
            } catch (ClassNotFoundException e) {
                type = null;
            }
            if (type == null) {
                System.out.println("  outside app: " + describe(intent));
                return;
            }
            System.out.println("  start: " + type.getSimpleName());
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : top();
            if (below != null) below.pause();
            stack.add(Robolectric.buildActivity(type, intent).setup());
            if (below != null) below.stop();
        }

        private static String describe(Intent intent) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            StringBuilder text = new StringBuilder(intent.getAction() + " " + intent.getDataString());
            if (intent.getPackage() != null) text.append(" package=").append(intent.getPackage());
            if (inner != null) text.append(" chooser of [").append(describe(inner)).append("]");
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    if (!Intent.EXTRA_INTENT.equals(key)) text.append(" ").append(key).append("=").append(intent.getExtras().get(key));
                }
            }
            return text.toString();
        }

        private ActivityController<? extends Activity> top() {
            return stack.get(stack.size() - 1);
        }

        private Dialog dialog() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        }

        private View find(String name) {
            Dialog dialog = dialog();
            View root = dialog != null ? dialog.getWindow().getDecorView() : top().get().getWindow().getDecorView();
            android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
            int id = resources.getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
            if (id == 0) id = resources.getIdentifier(name, "id", "android");
            View view = id == 0 ? null : root.findViewById(id);
            if (view == null) throw new IllegalArgumentException("no view " + name + " on screen");
            return view;
        }

        private static WebView webView(View view) {
            if (view instanceof WebView) return (WebView) view;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    WebView found = webView(((ViewGroup) view).getChildAt(i));
                    if (found != null) return found;
                }
            }
            return null;
        }

        private static void texts(View view, List<String> into) {
            if (!view.isShown()) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                into.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
            }
        }

        private void report(int number, String step) throws Exception {
            View decor = top().get().getWindow().getDecorView();
            Dialog dialog = dialog();
            List<String> texts = new ArrayList<>();
            texts(decor, texts);
            List<String> dialogTexts = new ArrayList<>();
            if (dialog != null) texts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println(String.format("%02d %s -> %s", number, step, top().get().getClass().getSimpleName()));
            System.out.println("  texts: " + texts);
            if (dialog != null) System.out.println("  dialog: " + dialogTexts);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            decor.draw(canvas);
            // The dialog is drawn centred over a dimmed copy of the screen whatever its window
            // gravity, whereas a phone places it by its window attributes.
            if (dialog != null) {
                View dialogView = dialog.getWindow().getDecorView();
                canvas.drawColor(0x99000000);
                canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(new File(screens, String.format("%02d.png", number)))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
