/*
 * Tests the network list dialog, the rename dialog and the stored-network selector of the main
 * screen. The open helper clicks a button and runs the main looper until a new, showing dialog
 * that is not a progress dialog is the latest one. Tests then read that dialog's scan_list rows
 * and its Robolectric shadow. The preferences the dialogs write are checked directly, and the
 * signal graph is reached by reflection to see a filter take effect.
 */
package com.quasarel.wifiinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.quasarel.wifiinfo.MainScreen.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.jjoe64.graphview.LineGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworksTest {

    /** Clicks a button of the main screen and waits for the dialog it opens (not a progress dialog). */
    static AlertDialog open(MainScreen screen, int buttonId) {
        // The dialog shown before the click is remembered, so an old dialog cannot end the wait;
        // progress dialogs are skipped because a scan may show one first.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.activity.findViewById(buttonId).performClick();
        MainScreen.waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != before && d.isShowing() && !(d instanceof ProgressDialog);
        }, 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listsNetworksStrongestFirstWithStatusAndVendor() throws Exception {
        WifiStandIn data = WifiStandIn.load();
        WifiStandIn.AccessPoint sibling = new WifiStandIn.AccessPoint();  // same SSID and channel, unlisted vendor
        sibling.ssid = "HomeNet";
        sibling.bssid = "02:00:00:10:20:32";
        sibling.capabilities = "[WPS][ESS]";
        // At -45 dBm it is stronger than the connected HomeNet at -48 dBm, so it sorts first.
        sibling.level = -45;
        sibling.frequency = 5180;
        data.accessPoints.add(sibling);
        try (MainScreen screen = new MainScreen(data)) {
            AlertDialog dialog = open(screen, R.id.button_list_networks);
            // The count is the six loaded networks plus the sibling.
            assertEquals("Networks (7)", shadowOf(dialog).getTitle().toString());
            ListView list = dialog.findViewById(R.id.scan_list);
            // Rows run strongest first, so the sibling with the connection's SSID comes before the
            // connected row.
            String[] statuses = {"SSID: HomeNet (same network)", "SSID: HomeNet (connected)", "SSID: HomeNet",
                    "SSID: Studio6E (6E)", "SSID: Neighbour", "SSID: Office5 (congested)", "SSID: Cafe"};
            for (int i = 0; i < statuses.length; i++) {
                assertEquals(statuses[i], text(list.getAdapter().getView(i, null, list), R.id.textStatus));
            }
            // The list opens on the connected row, which is second in this list.
            assertEquals(1, list.getFirstVisiblePosition());  // the list opens on the connected network
            View connected = list.getAdapter().getView(1, null, list);
            assertEquals("Vendor: AVM Audiovisuelles Marketing und Computersysteme GmbH", text(connected, R.id.textVendor));
            assertEquals("Security: [WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]", text(connected, R.id.textSecure));
            assertEquals(5.0f, ((RatingBar) connected.findViewById(R.id.ratingBar)).getRating(), 0);
            assertEquals("802.11ax/Wi-Fi 6", text(connected, R.id.textStandard));
            // The sibling's BSSID prefix has no vendor entry.
            assertEquals("Vendor: Unknown", text(list.getAdapter().getView(0, null, list), R.id.textVendor));
            assertEquals("WPA: true", text(connected, R.id.textWPA));
            // The sibling's "[WPS]" capability gives WPS: true.
            assertEquals("WPS: true", text(list.getAdapter().getView(0, null, list), R.id.textWPS));
        }
    }

    @Test
    public void wifiOffToastsAndAnEmptyScanSaysSo() throws Exception {
        WifiStandIn data = WifiStandIn.load();
        data.wifiEnabled = false;
        data.accessPoints.clear();
        try (MainScreen screen = new MainScreen(data)) {
            screen.activity.findViewById(R.id.button_list_networks).performClick();
            // With Wi-Fi off the button only shows a toast and opens no dialog.
            assertEquals("No Wi-Fi connection available", ShadowToast.getTextOfLatestToast());
            ((WifiManager) screen.activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            AlertDialog dialog = open(screen, R.id.button_list_networks);
            assertEquals("No networks found", shadowOf(dialog).getTitle().toString());
            assertEquals("The scan found no access points. Check that Wi-Fi and location are on.",
                    shadowOf(dialog).getMessage().toString());
        }
    }

    @Test
    public void renameIsShownInTheListAndAnEmptyNameRemovesIt() throws Exception {
        try (MainScreen screen = new MainScreen()) {
            // Without the sibling, the first row is the connected HomeNet; the new name takes the
            // SSID line and the real SSID moves into the BSSID view in parentheses.
            View row = renameFirstRow(screen, "Living room");
            assertEquals("SSID: Living room (connected)", text(row, R.id.textStatus));
            assertEquals("(HomeNet)", text(row, R.id.textBSSID));
            // An empty name deletes the entry, so the saved map ends up as "{}".
            row = renameFirstRow(screen, "");
            assertEquals("SSID: HomeNet (connected)", text(row, R.id.textStatus));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen.activity);
            assertEquals("{}", prefs.getString(MainActivity.renamedNetworksKey, null));
        }
    }

    /** Renames the first listed network by its details button, closes the list and returns that row of a new list. */
    private static View renameFirstRow(MainScreen screen, String name) {
        // The list is closed and reopened, so the returned row is rebuilt from the saved names.
        AlertDialog list = open(screen, R.id.button_list_networks);
        ListView rows = list.findViewById(R.id.scan_list);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_network_details).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Custom name (1c:ed:6f:10:20:30)", shadowOf(nameDialog).getTitle().toString());
        ((EditText) shadowOf(nameDialog).getView()).setText(name);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rows = open(screen, R.id.button_list_networks).findViewById(R.id.scan_list);
        return rows.getAdapter().getView(0, null, rows);
    }

    @Test
    public void storedNetworkFiltersTheSignalGraphUntilNoFilter() throws Exception {
        try (MainScreen screen = new MainScreen()) {
            // The graph field is private, so it is read by reflection.
            LineGraphView graph = ReflectionHelpers.getField(screen.activity, "networkGraph");
            // The first tick must draw all six lines before the filter is set.
            MainScreen.waitUntil(() -> graph.getSeries().size() == 6, 10000);
            AlertDialog dialog = open(screen, R.id.button_select_networks);
            ListView rows = dialog.findViewById(R.id.scan_list);
            ((CheckBox) rows.getAdapter().getView(3, null, rows).findViewById(R.id.helper_checkBox)).performClick();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen.activity);
            // Checking a row saves its BSSID followed by a semicolon.
            assertEquals("00:14:78:aa:bb:cc;", prefs.getString("pref_stored_networks", null));
            // Confirming applies the filter, leaving only the stored network's line.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MainScreen.waitUntil(() -> graph.getSeries().size() == 1, 10000);
            assertEquals("Neighbour", ReflectionHelpers.getField(graph.getSeries().get(0), "title"));

            // The neutral button of the second selector clears the filter: the preference is
            // removed and all six lines return.
            open(screen, R.id.button_select_networks2).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            MainScreen.waitUntil(() -> !prefs.contains("pref_stored_networks") && graph.getSeries().size() == 6, 10000);
        }
    }
}
