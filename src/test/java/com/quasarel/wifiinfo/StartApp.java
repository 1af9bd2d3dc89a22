/*
 * Runs an app start to show and save what it looks like, asserting nothing: it applies
 * WifiStandIn's data, sets the DNS test host from -Ddns.host, and answers the review service bind
 * intent with ReviewStoreService's binder. MainActivity is then created and destroyed launches-1
 * times before the shown launch, whose main looper is idled every 100 ms for the run time so work
 * posted from other threads reaches the views. Afterwards the visible texts are collected
 * recursively, the started intents are searched for the review flow, and the decor view is laid
 * out at 720 by 1280 and drawn into a bitmap saved as PNG. Native graphics mode makes that drawing
 * produce real pixels.
 */
package com.quasarel.wifiinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.review.ReviewService;
import store.review.ReviewStoreService;

/**
 * Starts the app the way Android does, with Robolectric as the host and the Wi-Fi stand-in data:
 * MainActivity is built to resumed and shows the tab -Dtab (default 0), runs for -Drun.seconds
 * (default 5), its screen's texts are printed and a screenshot is saved to target/screen.png. The
 * store's review service stand-in is registered; -Dlaunches=N (default 1) makes the shown start the
 * Nth launch and prints whether it ran the review flow. Run by the README's start command, not by
 * the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        WifiStandIn.load().apply();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("stringPrefDnsTestHostname", System.getProperty("dns.host", "localhost")).commit();
        Application app = RuntimeEnvironment.getApplication();
        Intent storeIntent = new Intent(ReviewService.ACTION_BIND_REVIEW_SERVICE).setPackage(ReviewService.STORE_PACKAGE);
        // Any bindService call with this action and package is answered with the
        // ReviewStoreService binder under the given component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(storeIntent,
                new ComponentName(ReviewService.STORE_PACKAGE, ReviewStoreService.class.getName()),
                Robolectric.setupService(ReviewStoreService.class).onBind(storeIntent));
        // Each earlier launch is created and fully destroyed with the looper idled, so whatever
        // the app counts per start advances; with launches=3, two launches run before the shown
        // one.
        int launches = Integer.getInteger("launches", 1);
        for (int i = 1; i < launches; i++) {
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabHost) controller.get().findViewById(R.id.tabHost)).setCurrentTab(Integer.getInteger("tab", 0));
        // Run time in milliseconds, e.g. the default 5 gives 5000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 5);
        while (System.currentTimeMillis() < end) {
            // Sleeping lets other threads work; idling then runs what they posted to the main
            // looper.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = controller.get().getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println("== Screen texts ==\n" + texts);
        System.out.println("== Review flow at launch " + launches + ": " + reviewFlow(controller.get()) + " ==");
        // Measured and laid out at a fixed 720 by 1280 so the view sizes match the bitmap.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must exist or
        // the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: target/screen.png ==");
        // Torn down after the screenshot, since the activity was set up outside any try.
        controller.pause().stop().destroy();
    }

    /** Runs the review flow the launch started, the user confirming on the store page. */
    private static String reviewFlow(MainActivity activity) {
        // Drains the activity's started-intent queue; the first intent for
        // PlayCoreDialogWrapperActivity is the review flow, and any other intent is dropped.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (new ComponentName(activity, PlayCoreDialogWrapperActivity.class).equals(intent.getComponent())) {
                PlayCoreDialogWrapperActivity host = Robolectric.buildActivity(PlayCoreDialogWrapperActivity.class, intent).create().get();
                // The host records an IntentSender request only if it sent the store page.
                boolean sent = shadowOf(host).getLastIntentSenderRequest() != null;
                // RESULT_OK plays the user confirming; the host finishing afterwards shows it
                // passed the result back.
                shadowOf(host).callOnActivityResult(0, Activity.RESULT_OK, null);
                return "ran (store page " + (sent ? "sent" : "not sent") + ", dialog host " + (host.isFinishing() ? "reported back" : "still open") + ")";
            }
        }
        return "not requested";
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with all its children, so only visible texts
        // are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
