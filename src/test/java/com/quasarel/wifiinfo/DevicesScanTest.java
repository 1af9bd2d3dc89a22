/*
 * Exercises the devices scan end to end under Robolectric. Each test builds a MainScreen, holds
 * the SSDP port for its whole run, clicks the screen's buttons, and polls with
 * MainScreen.waitUntil until the expected dialog is the latest one ShadowAlertDialog recorded.
 * scanToDevicesDialog runs a full scan, compute presses the range dialog's compute button after
 * clearing old toasts, and text reads a field from a dialog's window. The range dialog is reached
 * only through the devices dialog's negative button.
 */
package com.quasarel.wifiinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import app.diagnostics.DeviceEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * The connected-devices scan of the stand-in connection 127.0.0.2/29 (gateway 127.0.0.1), its
 * devices dialog, a device row's Ping and Edit, and the custom range dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesScanTest {

    @Test
    public void scanListsTheRangeWithTypesAndARowPingsAndEdits() throws Exception {
        try (MainScreen screen = new MainScreen(); DatagramSocket ssdp = holdSsdpPort()) {
            AlertDialog devices = scanToDevicesDialog(screen);
            assertEquals("Devices (6)", shadowOf(devices).getTitle().toString());
            ListView list = devices.findViewById(R.id.scan_list);
            View gateway = list.getAdapter().getView(0, null, list);
            assertEquals("Device 127.0.0.1 (router)", MainScreen.text(gateway, R.id.textName));
            assertEquals(R.drawable.wifi, shadowOf(((ImageView) gateway.findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId());
            assertEquals("Device 127.0.0.2 (this device)", MainScreen.text(list.getAdapter().getView(1, null, list), R.id.textName));
            assertEquals("Device 127.0.0.6", MainScreen.text(list.getAdapter().getView(5, null, list), R.id.textName));
            // A DeviceEntry with a null MAC, appended as row 6, shows "Unknown" instead of an
            // address.
            DeviceEntry noMac = new DeviceEntry();
            noMac.setMac(null);
            ((ArrayAdapter) list.getAdapter()).add(noMac);
            assertEquals("MAC: Unknown", MainScreen.text(list.getAdapter().getView(6, null, list), R.id.textMAC));

            gateway.findViewById(R.id.buttonPing).performClick();
            // The ping first shows a progress dialog; its result is ready once the latest dialog
            // is something else.
            MainScreen.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000);
            AlertDialog ping = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Ping result", shadowOf(ping).getTitle().toString());
            assertTrue(shadowOf(ping).getMessage().toString().contains("3 packets transmitted, 3 received"));
            ping.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            gateway.findViewById(R.id.buttonEdit).performClick();
            AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
            // For the gateway row, the Edit dialog's positive and neutral buttons start disabled.
            assertFalse(edit.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            assertFalse(edit.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
            edit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The button's dismissal runs as a message on the main looper, hence the idle before
            // isShowing is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(edit.isShowing());
        }
    }

    @Test
    public void cancelDiscardsTheScanAndStopKeepsWhatWasFound() throws Exception {
        try (MainScreen screen = new MainScreen(); DatagramSocket ssdp = holdSsdpPort()) {
            View button = screen.activity.findViewById(R.id.button_list_connected_devices);
            button.performClick();
            ProgressDialog cancelled = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
            cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // For three seconds the looper keeps running posted work, which gives a cancelled scan
            // time to open a devices dialog if it still delivered results; the same dialog still
            // being the latest shows that none appeared.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertSame(cancelled, ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(cancelled.isShowing());

            button.performClick();
            ProgressDialog stopped = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
            // A second click builds a new progress dialog rather than reusing the cancelled one.
            assertNotSame(cancelled, stopped);
            // A published count means that many probes have ended and added their hosts.
            MainScreen.waitUntil(() -> stopped.getProgress() >= 1, 20000);
            // The positive button stops the scan and shows the devices found so far, so at least
            // the hosts behind the published count appear.
            stopped.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MainScreen.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.scan_list) != null, 10000);
            ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.scan_list);
            assertTrue(list.getAdapter().getCount() >= 1);
        }
    }

    @Test
    public void rangeDialogComputesCountFirstAndLastAndSaysWhyNot() throws Exception {
        try (MainScreen screen = new MainScreen(); DatagramSocket ssdp = holdSsdpPort()) {
            scanToDevicesDialog(screen).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog range = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("1", text(range, R.id.start_ip_4));
            assertEquals("0", text(range, R.id.end_ip_4));

            // Compute writes its results into the dialog's fields, so the wait ends once
            // total_hosts_field is non-empty.
            compute(range, () -> text(range, R.id.total_hosts_field).length() > 0);
            assertEquals("254", text(range, R.id.total_hosts_field));
            assertEquals("127.0.0.1", text(range, R.id.first_ip_field));
            assertEquals("127.0.0.254", text(range, R.id.last_ip_field));
            assertEquals("", text(range, R.id.compute_range_warning));

            ((EditText) range.findViewById(R.id.end_ip_3)).setText("252");
            compute(range, () -> text(range, R.id.total_hosts_field).length() > 0);
            // 1022 hosts is more than 1000, which adds a warning but still shows the count.
            assertEquals("1022", text(range, R.id.total_hosts_field));
            assertTrue(text(range, R.id.compute_range_warning).startsWith("More than 1000"));

            ((EditText) range.findViewById(R.id.end_ip_3)).setText("255");
            ((EditText) range.findViewById(R.id.end_ip_4)).setText("255");
            // These inputs fill no result field and only raise a toast, so the wait is on the
            // toast.
            compute(range, () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("The range holds no addresses", ShadowToast.getTextOfLatestToast());

            ((EditText) range.findViewById(R.id.start_ip_4)).setText("300");
            compute(range, () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("The start address is not a valid IPv4 address", ShadowToast.getTextOfLatestToast());
            // The scan button stays behind the pro check.
            assertFalse(range.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        }
    }

    @Test
    public void scanWithoutAConnectionSaysItIsUnavailable() throws Exception {
        WifiStandIn data = WifiStandIn.load();
        // With no connection in the data, the click answers at once with a toast, with no scan and
        // no wait.
        data.connection = null;
        try (MainScreen screen = new MainScreen(data)) {
            screen.activity.findViewById(R.id.button_list_connected_devices).performClick();
            assertEquals("No Wi-Fi connection available", ShadowToast.getTextOfLatestToast());
        }
    }

    private static AlertDialog scanToDevicesDialog(MainScreen screen) {
        screen.activity.findViewById(R.id.button_list_connected_devices).performClick();
        // A full scan can take a while, so this is the longest wait in these tests; it ends when
        // the devices dialog's list exists.
        MainScreen.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.scan_list) != null, 30000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void compute(AlertDialog range, java.util.function.BooleanSupplier done) {
        // Clearing old toasts keeps a toast from an earlier compute from ending the next wait at
        // once.
        ShadowToast.reset();
        range.findViewById(R.id.compute_range_button).performClick();
        MainScreen.waitUntil(done, 5000);
    }

    private static String text(AlertDialog dialog, int id) {
        // The fields live in the dialog's own layout, so they are looked up from its window's
        // decor view.
        return MainScreen.text(dialog.getWindow().getDecorView(), id);
    }

    /** Holds the SSDP port so the scan's UPnP search sends no multicast off this machine. */
    private static DatagramSocket holdSsdpPort() throws SocketException {
        try {
            return new DatagramSocket(1900);
        } catch (SocketException alreadyHeld) {
            // If another process already holds 1900, an ephemeral socket is returned instead, so
            // the caller's try-with-resources still has a socket to close.
            return new DatagramSocket(0);
        }
    }
}
