package com.quasarel.wifiinfo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * MainActivity started to resumed on Wi-Fi stand-in data, as the tests drive it. Closing it runs
 * onPause, onStop and onDestroy, which also ends the monitor's background loop.
 */
public class MainScreen implements AutoCloseable {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public MainScreen() throws IOException {
        this(WifiStandIn.load());
    }

    /** Unless a test has set it, the DNS test host of the latency meter is this machine. */
    public MainScreen(WifiStandIn data) throws IOException {
        data.apply();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        if (!prefs.contains("stringPrefDnsTestHostname")) {
            prefs.edit().putString("stringPrefDnsTestHostname", "localhost").commit();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper, with background threads going on meanwhile, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the TextView with the given id below the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
    }
}
