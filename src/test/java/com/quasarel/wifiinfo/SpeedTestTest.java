package com.quasarel.wifiinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.jjoe64.graphview.LineGraphView;
import com.quasarel.wifiinfo.gui.SpeedMeter;
import com.quasarel.wifiinfo.gui.TextProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The speed tab's UDP upload test, started and stopped by its toggle as the user does. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    @Test
    public void uploadRunsItsFullTimeToTheServerThenAnotherPressStartsARunAndUntickingCancelsIt() throws Exception {
        // Incremented on the receiver thread and read on the test thread, hence atomic.
        AtomicInteger packets = new AtomicInteger();
        // The server socket is a resource of the try, so closing it at the end makes receive
        // throw, which ends the receiver thread.
        try (DatagramSocket server = new DatagramSocket(65534, InetAddress.getByName("127.0.0.1"));
             MainScreen screen = new MainScreen()) {
            Thread receiver = new Thread(() -> {
                // One 65536-byte buffer is reused for every datagram; only the count matters, not
                // the contents.
                DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                try {
                    // The loop ends only through an exception, which is swallowed as the normal
                    // end.
                    while (true) {
                        server.receive(packet);
                        packets.incrementAndGet();
                    }
                } catch (Exception closed) {
                }
            });
            receiver.start();
            SpeedMeter latencyMeter = screen.activity.findViewById(R.id.upload_meter);
            // The toggle is pressed only once the upload meter reports a latency of zero or more,
            // waiting up to ten seconds.
            MainScreen.waitUntil(() -> latencyMeter.getLatencyInt() >= 0, 10000);
            ToggleButton toggle = screen.activity.findViewById(R.id.toggle_connect);
            TextProgressBar progress = screen.activity.findViewById(R.id.progressBar);
            SpeedMeter meter = screen.activity.findViewById(R.id.speedometerView);
            LineGraphView graph = (LineGraphView) ((LinearLayout) screen.activity.findViewById(R.id.graphLayout)).getChildAt(0);
            ((EditText) screen.activity.findViewById(R.id.connection_server)).setText("127.0.0.1");

            // Taken before the click to check that the run lasts at least five seconds.
            long start = System.currentTimeMillis();
            toggle.performClick();
            assertTrue(toggle.isChecked());
            // The toggle unchecks itself when the run ends; up to fifteen seconds are allowed.
            MainScreen.waitUntil(() -> !toggle.isChecked(), 15000);
            assertTrue(System.currentTimeMillis() - start >= 5000);
            assertEquals(screen.activity.getString(R.string.speedtestFinishedText), ShadowToast.getTextOfLatestToast());
            // The progress text doubles as the assertion message so a failure shows what it held.
            assertTrue(progress.getText(), progress.getText().startsWith("100% ("));
            assertEquals(progress.getMax(), progress.getProgress());
            assertTrue(meter.getAvgSpeed() > 0);
            // The meter's title must be its average speed followed by " Mbps".
            assertEquals(meter.getAvgSpeed() + " Mbps", meter.getTitle());
            // Both graph series must hold more than two points after a full run.
            assertTrue(graph.getSeries().get(0).getValues().length > 2);
            assertTrue(graph.getSeries().get(1).getValues().length > 2);
            assertTrue(packets.get() > 0);
            // No local UDP socket may stay connected to the server once the run is over.
            assertEquals(0, socketsConnectedToTheServer());

            // Counted before the second run so the toast from cancelling can be told apart from
            // earlier ones.
            int toasts = ShadowToast.shownToastCount();
            toggle.performClick();
            // The second run has started once the progress text no longer begins with 100%.
            MainScreen.waitUntil(() -> !progress.getText().startsWith("100%"), 3000);
            // A second press unticks the toggle and cancels the run, which must show a new toast
            // and leave progress short of its maximum.
            toggle.performClick();
            MainScreen.waitUntil(() -> ShadowToast.shownToastCount() > toasts, 3000);
            assertFalse(toggle.isChecked());
            assertTrue(progress.getProgress() < progress.getMax());
        }
    }

    @Test
    public void meterAndProgressBarRedrawWhatTheyAreGiven() {
        // Built with a null AttributeSet, measured at 600 by 600, then laid out 600 wide by 390
        // high.
        SpeedMeter meter = new SpeedMeter(RuntimeEnvironment.getApplication(), null);
        meter.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        meter.layout(0, 0, 600, 390);
        List<Bitmap> backgrounds = new ArrayList<>();
        // This Canvas records each bitmap handed to drawBitmap instead of drawing it, so the test
        // sees which background bitmap each draw uses.
        Canvas recorder = new Canvas(Bitmap.createBitmap(600, 390, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                backgrounds.add(bitmap);
            }
        };
        meter.draw(recorder);
        meter.setMaxSpeed(1000);
        meter.draw(recorder);
        meter.draw(recorder);
        // setMaxSpeed must make the next draw use a new background bitmap, while a draw with
        // nothing changed must reuse the same one.
        assertNotSame(backgrounds.get(0), backgrounds.get(1));
        assertSame(backgrounds.get(1), backgrounds.get(2));

        TextProgressBar progress = new TextProgressBar(RuntimeEnvironment.getApplication(), null);
        // Clears the invalidation flag first so only setText can have set it.
        shadowOf(progress).clearWasInvalidated();
        progress.setText("50% (5 s)");
        assertTrue(shadowOf(progress).wasInvalidated());
    }

    /** Local UDP sockets whose peer is the test server 127.0.0.1:65534, as /proc/net lists them. */
    private static long socketsConnectedToTheServer() throws IOException {
        long count = 0;
        for (String table : new String[]{"/proc/net/udp", "/proc/net/udp6"}) {
            // The third field of each line is the remote address:port column; the header's third
            // field is a column label and never matches, and endsWith lets one suffix serve both
            // the IPv4 and IPv6 tables.
            count += Files.readAllLines(Paths.get(table)).stream()
                    .filter(line -> line.trim().split("\\s+")[2].endsWith("0100007F:FFFE")).count();
        }
        return count;
    }

    @Test
    public void refusesWithoutLatencyServerOrWifi() throws Exception {
        // A host under .invalid never resolves, so the latency check cannot succeed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("stringPrefDnsTestHostname", "unknown.invalid").commit();
        try (MainScreen screen = new MainScreen()) {
            assertFalse(screen.activity.findViewById(R.id.button_pro).isEnabled());
            ToggleButton toggle = screen.activity.findViewById(R.id.toggle_connect);
            ((EditText) screen.activity.findViewById(R.id.connection_server)).setText("127.0.0.1");
            toggle.performClick();
            // An unresolvable latency host must uncheck the toggle and toast the cannot-connect
            // message.
            MainScreen.waitUntil(() -> !toggle.isChecked(), 5000);
            assertEquals(screen.activity.getString(R.string.errorMessageCannotConnect), ShadowToast.getTextOfLatestToast());

            ((EditText) screen.activity.findViewById(R.id.connection_server)).setText("N/A");
            // A server field of N/A is refused at once: the toggle stays unchecked without any
            // waiting.
            toggle.performClick();
            assertFalse(toggle.isChecked());
            assertEquals(screen.activity.getString(R.string.internet_connection_unavailable), ShadowToast.getTextOfLatestToast());

            ((EditText) screen.activity.findViewById(R.id.connection_server)).setText("127.0.0.1");
            ((WifiManager) screen.activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
            // Reset so the next assertion can only see a toast from this press, since the earlier
            // one has the same text.
            ShadowToast.reset();
            toggle.performClick();
            assertFalse(toggle.isChecked());
            assertEquals(screen.activity.getString(R.string.internet_connection_unavailable), ShadowToast.getTextOfLatestToast());
        }
    }
}
