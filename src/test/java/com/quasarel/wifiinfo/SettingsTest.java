/*
 * Drives MainActivity's navigation drawer, options menu and the screens they start under
 * Robolectric, and checks where each one leads. The first test collects the intent from every
 * drawer entry and menu item and turns each into a label with describe. It then builds
 * Preferences, About and Donate from those recorded intents. The other tests cover the drawer's
 * home/back toggling and its timed showing, a theme saved in Preferences restarting MainActivity,
 * and a minimum-signal setting thinning the channel graph; preferences are written before the
 * screen opens wherever a stored value matters.
 */
package com.quasarel.wifiinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jjoe64.graphview.LineGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer, the options menu, and the settings screen as MainActivity opens and then uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void drawerAndMenuItemsStartTheirScreens() throws Exception {
        // MainScreen is opened in try-with-resources so it is closed even when an assertion fails.
        try (MainScreen screen = new MainScreen()) {
            ListView drawer = screen.activity.findViewById(R.id.navigation_drawer);
            List<Intent> started = new ArrayList<>();
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                // Home opens the drawer before each entry is clicked, since the previous click
                // must have left it GONE.
                shadowOf(screen.activity).clickMenuItem(android.R.id.home);
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, 0);
                assertEquals(View.GONE, drawer.getVisibility());
                // getNextStartedActivity takes the queued intent off the queue, so each entry's
                // intent is read right after its click and kept in order.
                started.add(shadowOf(screen.activity).getNextStartedActivity());
            }
            // The menu items are clicked after all drawer entries, so their intents follow the
            // drawer's in started.
            for (int id : new int[]{R.id.action_preferences, R.id.action_about, R.id.action_wifi, R.id.action_donate, R.id.action_wifi_glossary}) {
                shadowOf(screen.activity).clickMenuItem(id);
                started.add(shadowOf(screen.activity).getNextStartedActivity());
            }
            String glossary = "android.intent.action.VIEW https://blog.example/2016/03/03/wifi-glossary/";
            // The first nine labels are the drawer entries by position and the last five the menu
            // items in click order; a Preferences entry with an extra shows that extra's key, e.g.
            // position 3 carries openTextSize, and the Wi-Fi panel action has no data, so its
            // label ends in null.
            assertEquals(Arrays.asList(".About", glossary, ".Preferences", ".Preferences [openTextSize]", ".Preferences [openGraphColors]",
                    "android.intent.action.VIEW market://details?id=com.quasarel.wifiinfo", ".Donate", ".Preferences [openLanguage]", ".Preferences [openTheme]",
                    ".Preferences", ".About", "android.settings.panel.action.WIFI null", ".Donate", glossary), describe(started));

            // Preferences opened with an extra shows that setting's dialog.
            String[] titles = {"Graph text size", "Graph colors", "Language", "Theme"};
            // Indices into started of the drawer entries whose Preferences intent carries an
            // extra, paired with titles in order: 3 text size, 4 graph colors, 7 language, 8
            // theme.
            int[] drawerPositions = {3, 4, 7, 8};
            for (int i = 0; i < titles.length; i++) {
                // Building Preferences from the recorded intent replays the drawer's extra, and
                // the dialog it opens must be the latest one shown.
                Robolectric.buildActivity(Preferences.class, started.get(drawerPositions[i])).setup();
                assertEquals(titles[i], shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
            }
            // Index 0 is the drawer's About entry and index 6 its Donate entry.
            About about = Robolectric.buildActivity(About.class, started.get(0)).setup().get();
            assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
            Donate donate = Robolectric.buildActivity(Donate.class, started.get(6)).setup().get();
            donate.findViewById(R.id.donate_open_store).performClick();
            // The Donate button must open a store listing whose id ends in Pro, not the listing
            // opened by the drawer entry at index 5.
            assertEquals("market://details?id=com.quasarel.wifiinfoPro", shadowOf(donate).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void homeAndBackOpenAndCloseTheDrawerWhichShowsForAMomentOnTheSecondStart() throws Exception {
        // startcounter is stored as 2 before the screen opens, and on this start the drawer is
        // expected to show at once and hide after one second.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("startcounter", 2).commit();
        try (MainScreen screen = new MainScreen()) {
            View drawer = screen.activity.findViewById(R.id.navigation_drawer);
            assertEquals(View.VISIBLE, drawer.getVisibility());
            // idleFor advances the main looper's clock by one second and runs what was posted for
            // that time, which must hide the drawer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.GONE, drawer.getVisibility());
            shadowOf(screen.activity).clickMenuItem(android.R.id.home);
            assertEquals(View.VISIBLE, drawer.getVisibility());
            shadowOf(screen.activity).clickMenuItem(android.R.id.home);
            assertEquals(View.GONE, drawer.getVisibility());
            // Home opens the drawer once more so Back has something to close; Back must close the
            // drawer instead of finishing the activity.
            shadowOf(screen.activity).clickMenuItem(android.R.id.home);
            // Down then up are both sent, as a real key press sends them.
            screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(View.GONE, drawer.getVisibility());
            assertFalse(screen.activity.isFinishing());
        }
    }

    @Test
    public void savedThemeRestartsTheAppInThatTheme() throws Exception {
        // Declared outside the try so the restarted activity outlives the closed MainScreen and
        // can be checked and torn down afterwards.
        ActivityController<MainActivity> restarted;
        try (MainScreen screen = new MainScreen()) {
            shadowOf(screen.activity).clickMenuItem(R.id.action_preferences);
            Preferences preferences = Robolectric.buildActivity(Preferences.class, shadowOf(screen.activity).getNextStartedActivity()).setup().get();
            // Position 4 of the preference list opens the theme dialog; onItemClick with null
            // views behaves as a tap on that row.
            preferences.getPreferenceScreen().onItemClick(null, null, 4, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((RadioGroup) dialog.findViewById(R.id.radioGroupTheme)).getChildAt(1).performClick();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // idle runs what the positive button posted, so the restart intent is queued before it
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent restart = shadowOf(screen.activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            // The restarted MainActivity is built from that very intent so it starts with the
            // saved theme.
            restarted = Robolectric.buildActivity(MainActivity.class, restart).setup();
        }
        try {
            GradientDrawable background = (GradientDrawable) restarted.get().findViewById(R.id.rootLayout).getBackground();
            // The second theme's root background must be filled with the opaque colour 0xFF1A1A1A;
            // GradientDrawable.getColor gives the fill's ColorStateList.
            assertEquals(0xFF1A1A1A, background.getColor().getDefaultColor());
        } finally {
            // Torn down in finally because this controller was set up outside MainScreen and
            // nothing else destroys it.
            restarted.pause().stop().destroy();
        }
    }

    @Test
    public void minimumSignalSavedOnItsSeekBarLeavesWeakerNetworksOutOfTheChannelGraph() throws Exception {
        try (MainScreen screen = new MainScreen()) {
            // On 5 GHz the stand-in has HomeNet at -48 dBm and Office5 at -71 dBm, plus the graph's floor line.
            LineGraphView channelGraph = (LineGraphView) ((LinearLayout) screen.activity.findViewById(R.id.channel_container)).getChildAt(0);
            // Three series on 5 GHz: two networks plus the floor line; waiting up to ten seconds
            // lets the scan reach the graph.
            MainScreen.waitUntil(() -> channelGraph.getSeries().size() == 3, 10000);
            shadowOf(screen.activity).clickMenuItem(R.id.action_preferences);
            Preferences preferences = Robolectric.buildActivity(Preferences.class, shadowOf(screen.activity).getNextStartedActivity()).setup().get();
            // Position 11 of the preference list opens the minimum-signal dialog with its SeekBar.
            preferences.getPreferenceScreen().onItemClick(null, null, 11, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog's view holds the message, the value and the bar from 30 to 100 (dBm below zero).
            ((SeekBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(2)).setProgress(30);
            // Confirming saves the bar's value; the graph must then drop to two series, one
            // network left beside the floor line.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            MainScreen.waitUntil(() -> channelGraph.getSeries().size() == 2, 10000);
        }
    }

    /**
     * Labels each intent with the component's short class name (e.g. .About) when it names a
     * class, otherwise with its action, a space and its data string (null when absent), followed
     * by the extras' key list in brackets when there are extras, e.g. .Preferences [openTheme].
     */
    private static List<String> describe(List<Intent> intents) {
        List<String> descriptions = new ArrayList<>();
        for (Intent intent : intents) {
            descriptions.add((intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getDataString())
                    + (intent.getExtras() != null ? " " + new ArrayList<>(intent.getExtras().keySet()) : ""));
        }
        return descriptions;
    }
}
