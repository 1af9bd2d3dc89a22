/*
 * Drives MainScreen's analysis dialog under Robolectric, using the connection data in WifiStandIn
 * (changed per test), and reads the dialog's rows to check each verdict. analyse waits for the six
 * rows to settle, and rows extracts their text. The tests then follow the dialog's buttons to the
 * gateway page and to the connection log.
 */
package com.quasarel.wifiinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quasarel.wifiinfo.gui.NetworkMonitorTask;
import com.quasarel.wifiinfo.gui.SpeedMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {

    /** Runs the analysis from its button; returns its dialog once the last check has replaced its "loading" row. */
    static AlertDialog analyse(MainScreen screen) {
        AlertDialog dialog = NetworksTest.open(screen, R.id.button_analyze);
        // Six rows with no "Checking…" left means every check has replaced its placeholder; a row
        // count alone could match while one check is still loading.
        MainScreen.waitUntil(() -> rows(dialog).size() == 6 && !rows(dialog).contains("Checking…"), 10000);
        return dialog;
    }

    static List<String> rows(AlertDialog dialog) {
        ListView list = dialog.findViewById(android.R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a Map whose "text" key holds the row's displayed string.
            texts.add((String) ((Map) list.getAdapter().getItem(i)).get("text"));
        }
        return texts;
    }

    @Test
    public void analysesAGoodConnectionAndChangeChannelOpensTheGateway() throws Exception {
        try (MainScreen screen = new MainScreen()) {
            SpeedMeter meter = screen.activity.findViewById(R.id.upload_meter);
            // Waiting for a measured, non-negative latency lets the expected latency row be built
            // from the meter's own value.
            MainScreen.waitUntil(() -> meter.getLatencyInt() >= 0, 10000);
            AlertDialog dialog = analyse(screen);
            List<String> rows = rows(dialog);
            assertEquals(Arrays.asList("Link rate: 433 Mbps\nThe access point supports Wi-Fi 6.",
                    "Latency: " + (int) meter.getLatencyInt() + " ms", "Signal: -48 dBm",
                    "The access point answers multicast", "Secured: WPA2"), rows.subList(0, 5));
            // Only the prefix of the interference row is fixed; the text after the first
            // neighbour's SSID is not asserted.
            assertTrue(rows.get(5).startsWith("Interference:\n  * Channel: 40, (38) 40/38, 40 MHz SSID: Office5 "));

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            MainScreen.waitUntil(() -> true, 0);
            Intent intent = shadowOf(screen.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://127.0.0.1", intent.getDataString());
        }
    }

    @Test
    public void analysesAWeakSlowOpenConnection() throws Exception {
        WifiStandIn data = WifiStandIn.load();
        data.connection.rssi = -91;
        data.connection.linkSpeed = 201;
        WifiStandIn.AccessPoint connected = data.accessPoints.get(0);
        connected.level = -91;
        // With only "[ESS]" as its capabilities, the connected access point shows as OPEN in the
        // security row.
        connected.capabilities = "[ESS]";
        connected.mcResponder = false;
        try (MainScreen screen = new MainScreen(data)) {
            List<String> rows = rows(analyse(screen));
            assertEquals("Low link rate: 201 Mbps of 866 Mbps. Move closer to the access point to get above 433 Mbps.", rows.get(0));
            // Row 1, the measured latency, varies from run to run and is skipped.
            assertEquals(Arrays.asList("Weak signal: -91 dBm", "The access point does not answer multicast", "Not secured: OPEN"),
                    rows.subList(2, 5));
        }
    }

    @Test
    public void latencyAbove100msWarnsAndNoneMeasuredIsAnError() throws Exception {
        try (MainScreen screen = new MainScreen()) {
            // Pausing stops the monitor from refreshing the meter, so the latency set below is the
            // value the analysis reads.
            screen.activity.findViewById(R.id.toggle_pause).performClick();
            long settled = System.currentTimeMillis() + 500;  // a refresh already under way lands first
            MainScreen.waitUntil(() -> System.currentTimeMillis() > settled, 2000);
            SpeedMeter meter = screen.activity.findViewById(R.id.upload_meter);
            // 101 is just past the 100 ms limit named in the test.
            meter.setLatencyInt(101);
            assertEquals("High latency: 101 ms", rows(analyse(screen)).get(1));
            meter.setLatencyInt(-1);
            assertEquals("Latency could not be measured", rows(analyse(screen)).get(1));
        }
    }

    @Test
    public void logListsTheMonitorHistoryNewestFirstAndClearEmptiesIt() throws Exception {
        try (MainScreen screen = new MainScreen()) {
            NetworkMonitorTask monitor = ReflectionHelpers.getField(screen.activity, "networkMonitor");
            // At least two history entries are needed before the newest-first order can be seen.
            MainScreen.waitUntil(() -> monitor.getHistory().size() >= 2, 10000);
            analyse(screen).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            MainScreen.waitUntil(() -> "Connection log".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 5000);
            AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
            String text = ((TextView) log.findViewById(R.id.textview_log)).getText().toString();
            int count = monitor.getHistory().size();
            // Blank lines separate the entries, so splitting on them yields one piece per history
            // entry.
            assertEquals(count, text.split("\n\n").length);
            // The first entry is numbered count - 1 and carries the last history item's time
            // stamp, which shows the newest entry comes first.
            assertTrue(text.startsWith((count - 1) + "# " + monitor.getHistory().get(count - 1).getTimeStamp() + " "));

            // The log's neutral button clears the monitor history; the wait until the history is
            // empty checks this.
            log.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            MainScreen.waitUntil(() -> monitor.getHistory().isEmpty(), 2000);
        }
    }
}
