/*
 * Tests the live monitor MainActivity runs, on the data WifiStandIn loads, with its refresh set to
 * one second before each test. Tests learn that a tick happened by waiting for the monitor's
 * history list to grow. They then read dashboard text, graph series from their containers, and
 * Best channels rows as HitCounter counts. Some tests change check boxes, the sensitivity bar, the
 * channel group or the DNS host, and check the effect on later ticks.
 */
package com.quasarel.wifiinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.LineGraphView;
import com.quasarel.wifiinfo.gui.SpeedMeter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.diagnostics.HitCounter;
import app.diagnostics.WifiConnectionInfo;

/** The live monitor that MainActivity runs on every onStart, on the Wi-Fi stand-in data. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTaskTest {

    /**
     * Runs before each test builds its MainScreen, so the monitor starts with the one-second
     * refresh, stored as the string "1 second".
     */
    @Before
    public void fastLocalLoop() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("intPrefRefreshTime", "1 second").commit();
    }

    private static String text(MainScreen screen, int id) {
        return ((TextView) screen.activity.findViewById(id)).getText().toString();
    }

    /**
     * Each graph is the first child of its container view.
     */
    private static LineGraphView graph(MainScreen screen, int containerId) {
        return (LineGraphView) ((ViewGroup) screen.activity.findViewById(containerId)).getChildAt(0);
    }

    /**
     * Each Best channels row is a HitCounter whose count is the number of networks counted on that
     * channel.
     */
    private static int rowCount(MainScreen screen, int row) {
        return ((HitCounter) ((ListView) screen.activity.findViewById(R.id.mobile_list)).getAdapter().getItem(row)).getCount();
    }

    /** Runs the main looper for ms while the loop goes on. */
    private static void idleFor(long ms) {
        // The timeout is 5 s longer than the wait, so waitUntil's fail does not fire first.
        long until = System.currentTimeMillis() + ms;
        MainScreen.waitUntil(() -> System.currentTimeMillis() > until, ms + 5000);
    }

    /** Waits for the next tick shown after this call. */
    private static void nextTick(MainScreen screen) {
        // The wait rereads the size of this same list object, so it relies on the monitor adding
        // to the list it returned.
        List<WifiConnectionInfo> history = screen.activity.networkMonitor.getHistory();
        int size = history.size();
        MainScreen.waitUntil(() -> history.size() > size, 10000);
    }

    @Test
    public void dashboardShowsTheConnectionTheScanAndTheLatency() throws Exception {
        try (MainScreen screen = new MainScreen()) {
            // One tick is needed before the dashboard views hold any values.
            nextTick(screen);
            assertEquals("HomeNet", text(screen, R.id.txtConnected));
            assertEquals("36", text(screen, R.id.txtChannel));
            assertEquals("5 GHz", text(screen, R.id.txtAPBand));
            assertEquals("5180 MHz", text(screen, R.id.txtFrequency));
            assertEquals("433 Mbps", text(screen, R.id.txtLinkSpeed));
            assertEquals("-48 dBm", text(screen, R.id.txtavgSignal));
            assertEquals("6", text(screen, R.id.txtAps));
            assertEquals("WPA2", text(screen, R.id.txtEncryption));
            assertEquals("100 %", text(screen, R.id.txtLinkQuality));
            SpeedMeter linkMeter = screen.activity.findViewById(R.id.download_meter);
            SpeedMeter latencyMeter = screen.activity.findViewById(R.id.upload_meter);
            // The link meter is titled with the link speed; latency is at least 0 because
            // MainScreen points the DNS test at localhost.
            assertEquals("433 Mbps", linkMeter.getTitle());
            assertTrue(latencyMeter.getLatencyInt() >= 0);
            // The first history record is the connected access point.
            WifiConnectionInfo record = screen.activity.networkMonitor.getHistory().get(0);
            assertEquals("1c:ed:6f:10:20:30", record.getBssid());
            assertEquals(-48, record.getRssi());

            // A signal line per network; the 5 GHz group 36-64 holds HomeNet (34-50 at 80 MHz) and Office5,
            // each drawn over its channel span above the invisible floor line.
            assertEquals(6, graph(screen, R.id.network_container).getSeries().size());
            List<com.jjoe64.graphview.GraphViewSeries> shapes = graph(screen, R.id.channel_container).getSeries();
            assertEquals(3, shapes.size());
            // Series 0 is the floor line, so HomeNet is at 1; its points run from the lower to the
            // upper span edge, with its level at the second point.
            GraphViewDataInterface[] homeNet = shapes.get(1).getValues();
            assertEquals(34.0, homeNet[0].getX(), 0);
            assertEquals(50.0, homeNet[homeNet.length - 1].getX(), 0);
            assertEquals(-48.0, homeNet[1].getY(), 0);

            // Best channels: a row per 5 GHz primary channel, counting the networks that overlap it.
            assertEquals(25, ((ListView) screen.activity.findViewById(R.id.mobile_list)).getAdapter().getCount());
            assertEquals(2, rowCount(screen, 0));   // 36: HomeNet and Office5
            assertEquals(1, rowCount(screen, 2));   // 44: HomeNet only
            assertEquals(0, rowCount(screen, 4));   // 52
        }
    }

    @Test
    public void historyGrowsStopsWhilePausedAndSurvivesStopStart() throws Exception {
        try (MainScreen screen = new MainScreen()) {
            nextTick(screen);
            nextTick(screen);
            ToggleButton pause = screen.activity.findViewById(R.id.toggle_pause);
            pause.performClick();
            // The size is taken only after this wait, so a tick already under way when paused has
            // landed.
            idleFor(1200);  // a tick measured before the pause is still shown
            int paused = screen.activity.networkMonitor.getHistory().size();
            // 2.5 s covers more than two refresh periods, so any tick while paused would show
            // here.
            idleFor(2500);
            assertEquals(paused, screen.activity.networkMonitor.getHistory().size());
            pause.performClick();
            nextTick(screen);

            // After onStop the saved list must not grow, which shows the loop ended.
            screen.controller.pause().stop();
            List saved = screen.activity.previousNetworks;
            int size = saved.size();
            idleFor(1500);
            assertEquals(size, saved.size());

            // After restarting, the new history holds the very same record objects as the saved
            // list, followed by new ticks.
            screen.controller.start().resume();
            nextTick(screen);
            List<WifiConnectionInfo> history = screen.activity.networkMonitor.getHistory();
            assertTrue(history.size() > size);
            assertSame(saved.get(size - 1), history.get(size - 1));
        }
    }

    @Test
    public void storedNetworksAndCheckBoxesLimitTheSignalLines() throws Exception {
        // The stored networks are BSSIDs joined by semicolons, written before the activity starts,
        // so the first tick already filters by them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_stored_networks", "00:14:78:aa:bb:cc;00:09:5b:01:02:03").commit();
        try (MainScreen screen = new MainScreen()) {
            nextTick(screen);
            assertEquals(2, graph(screen, R.id.network_container).getSeries().size());  // Neighbour and Cafe
            ((CheckBox) screen.activity.findViewById(R.id.internet_hide_wpa)).setChecked(true);
            nextTick(screen);
            assertEquals(1, graph(screen, R.id.network_container).getSeries().size());  // Cafe is open
        }
    }

    @Test
    public void channelGroupsSensitivityExtendedNetworkAndFailedLatency() throws Exception {
        // The extender shares the connection's SSID and 5180 MHz frequency, has a different BSSID,
        // is open, and is weaker at -60 dBm.
        WifiStandIn data = WifiStandIn.load();
        WifiStandIn.AccessPoint extender = new WifiStandIn.AccessPoint();
        extender.ssid = "HomeNet";
        extender.bssid = "1c:ed:6f:99:20:30";
        extender.capabilities = "[ESS]";
        extender.frequency = 5180;
        extender.level = -60;
        data.accessPoints.add(extender);
        try (MainScreen screen = new MainScreen(data)) {
            nextTick(screen);
            // With the default options, the extender on the connection's channel is not counted.
            assertEquals(2, rowCount(screen, 0));  // the extender on the connection's channel is ignored
            ((CheckBox) screen.activity.findViewById(R.id.ignoreExtendedCheck)).setChecked(false);
            ((SeekBar) screen.activity.findViewById(R.id.sensitivityBar)).setProgress(20);  // above -50 dBm only
            ((RadioButton) screen.activity.findViewById(R.id.radioButtonChannelSix)).setChecked(true);  // 100-144
            // An unresolvable name makes the latency test fail.
            screen.activity.networkMonitor.setDnsHost("no-such-host.invalid");
            // Two ticks are waited because the first may have started before the changes above.
            nextTick(screen);
            nextTick(screen);
            assertEquals(1, rowCount(screen, 0));  // HomeNet alone is above -50 dBm
            // No network lies in 100-144, so only the floor line is drawn.
            assertEquals(1, graph(screen, R.id.channel_container).getSeries().size());  // the floor line only
            SpeedMeter latencyMeter = screen.activity.findViewById(R.id.upload_meter);
            // A failed latency shows as -1 and the title N/A.
            assertEquals(-1, latencyMeter.getLatencyInt(), 0);
            assertEquals("N/A", latencyMeter.getTitle());

            ((SeekBar) screen.activity.findViewById(R.id.sensitivityBar)).setProgress(70);
            // At 70 the extender's -60 dBm passes, so all three networks on channel 36 count.
            nextTick(screen);
            assertEquals(3, rowCount(screen, 0));  // HomeNet, Office5 and the extender
        }
    }
}
