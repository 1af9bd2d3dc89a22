/*
 * Runs the main screen of a Wi-Fi analysis tool. It reads preferences into fields, builds a tabbed
 * dashboard with a signal-over-time graph and a per-channel graph, and hands those views to a
 * NetworkMonitorTask that starts in onStart and stops in onStop; the monitor's history is carried
 * from one run to the next. Buttons launch inner AsyncTasks that list access points, pick saved
 * networks, scan IP ranges for devices, preview custom ranges and run a connection analysis. The
 * network-list, device-scan and analysis tasks call pauseMonitoring before they run and
 * resumeMonitoring from their close or cancel handlers. All tasks share the single progressDialog
 * field, and the theme string "light", "dark" or "flat" drives dialog styles and the recursive
 * recolouring of view trees.
 */
package com.quasarel.wifiinfo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.creageek.segmentedbutton.SegmentedButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jjoe64.graphview.LineGraphView;
import com.quasarel.wifiinfo.Helpers.MyContentProvider;
import com.quasarel.wifiinfo.gui.AppRater;
import com.quasarel.wifiinfo.gui.ArrayAdapterConnectedDevices;
import com.quasarel.wifiinfo.gui.ArrayAdapterNetworks;
import com.quasarel.wifiinfo.gui.IconItem;
import com.quasarel.wifiinfo.gui.IconListAdapter;
import com.quasarel.wifiinfo.gui.NetworkMonitorTask;
import com.quasarel.wifiinfo.gui.SpeedMeter;
import com.quasarel.wifiinfo.gui.StoredNetworksAdapter;
import com.quasarel.wifiinfo.gui.TextProgressBar;

import app.devices.DeviceDatabase;
import app.devices.DeviceHeuristicsKt;
import app.devices.NsdDiscovery;
import app.devices.SignalComparator;
import app.devices.UpnpDiscovery;
import app.devices.VendorDatabaseHelper;
import app.devices.WebCheck;
import app.diagnostics.DeviceEntry;
import app.diagnostics.NamedThread;
import app.diagnostics.ScanConfig;
import app.diagnostics.SpeedMeasurer;
import app.diagnostics.WifiConnectionInfo;
import drawer.DrawerToggle;
import app.internet.ServiceScanner;
import app.speedtest.SpeedTestController;
import app.wifi.WifiInfoHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jcifs.Config;
import jcifs.netbios.NbtAddress;

public class MainActivity extends Activity {

    public static String renamedNetworksKey = "PREFS_RENAMED_NETWORKS";
    /**
     * Static so the anonymous worker threads inside DeviceScanTask can reach it. It is created in
     * onCreate and used only to insert first-seen rows for newly found MAC addresses without
     * blocking the scan threads; each onCreate replaces the previous instance.
     */
    private static AsyncQueryHandler queryHandler;
    /**
     * Signal-over-time graph built by setUpNetworkGraph; its x labels are seconds, and it becomes
     * scalable only while monitoring is paused through the pause toggle.
     */
    private LineGraphView networkGraph;
    /**
     * Per-channel signal graph built by setUpChannelGraph; it shows dBm on the y axis and supplies
     * no custom x labels.
     */
    private LineGraphView channelGraph;
    private RadioButton radioChannel1;
    private RadioButton radioChannel6;
    private RadioButton radioChannel11;
    private TextView statusTextView;
    private ToggleButton pauseToggle;
    private ToggleButton connectToggle;
    private Button analyzeButton;
    private Button networksButton;
    private Button devicesButton;
    private Button selectNetworksButton;
    private Button selectNetworksButton2;
    private Button locationButton;
    private Button internetStatusButton;
    private Button proButton;
    private TabHost tabHost;
    /**
     * Incremented each time the connect toggle is switched on, before the server check runs, so
     * refused attempts are counted as well.
     */
    private int clickCount = 0;
    private boolean scanning = false;
    private boolean dataCollectionEnabled = false;
    private boolean keepScreenOn = false;
    private boolean forcePortrait = false;

    /**
     * Length of the monitor's time window in seconds. It is read as a float preference defaulting
     * to 60, truncated to int, and pushed to the monitor on start and whenever that preference
     * changes.
     */
    private int timeFrameSeconds;
    /**
     * Seeded from preferences and shown on classicChannelsCheck. No listener in this class copies
     * that checkbox back into the field, so saveSettings writes back the value that was loaded.
     */
    public boolean classicChannels = false;
    /**
     * Mirrors ignoreExtendedCheck through its change listener and is persisted by saveSettings
     * under the same key that loadPreferences reads.
     */
    private boolean ignoreExtendedNetwork = true;
    /**
     * Raw progress of sensitivityBar. The label shows 30 more than this value, so the default 70
     * is displayed as 100.
     */
    private int bestChannelSensitivity = 70;
    /**
     * Raw progress of transparencyBar, default 128; kept so saveSettings can persist the bar
     * position across launches.
     */
    private int transparency = 128;

    /**
     * The helper every Wi-Fi query in this class goes through. It is created in onCreate after
     * loadPreferences has already run once, which is why loadPreferences checks it for null before
     * setting the minimum RSSI.
     */
    private WifiInfoHelper wifiInfo = null;
    private RadioButton radioBand24;
    private RadioButton radioBand5;
    private RadioButton radioBand6;
    private RadioButton radioWidth20;
    private RadioButton radioWidth40;
    private RadioButton radioWidth80;
    private RadioButton radioWidth160;

    /**
     * Non-null only between startNetworkMonitor and saveNetworksOnStop. Every caller checks for
     * null, so pause, resume, filter and history calls made while the monitor is stopped are
     * skipped without error.
     */
    NetworkMonitorTask networkMonitor;
    private CheckBox chkConnectedOnly;
    private UpnpDiscovery deviceScanHelper;
    /**
     * Refresh period in milliseconds, chosen from the preference's display text by
     * parseRefreshInterval.
     */
    int refreshIntervalMs = 1000;
    /**
     * Host name handed to the monitor for its DNS check; a blank preference value falls back to
     * this same default.
     */
    String dnsTestHost = "www.google.com";
    String graphColors = "Normal";
    /**
     * Zoom seek-bar progress. The container height is base × (50 + zoom) / 100, so the default 50
     * means 100 percent.
     */
    private int channelGraphZoom = 50;
    RelativeLayout rootLayout;
    private int networkGraphZoom = 50;
    /**
     * Layout heights captured when the graphs are built, before any zoom is applied, so each zoom
     * is computed from the unzoomed size and repeated changes never compound.
     */
    int channelGraphBaseHeight;
    int networkGraphBaseHeight;

    /**
     * Names parsed from the semicolon-separated stored-networks preference and used as the
     * monitor's filter. Null means no filter, and the list from Arrays.asList is fixed-size.
     */
    private List storedNetworks;
    private NsdDiscovery nameLookup;
    private SeekBar transparencyBar;
    private SeekBar channelZoomBar;
    private TextView channelPercentView;
    private LinearLayout channelGraphContainer;
    private SeekBar networkZoomBar;
    private TextView networkPercentView;
    private LinearLayout networkGraphContainer;
    /**
     * Both signal bounds are stored in preferences as positive numbers and negated on load, so a
     * stored 100 becomes -100 dBm.
     */
    private int minSignalDbm = -100;
    private int maxSignalDbm = -10;
    private String theme = "light";
    private ListView drawerList;
    private DrawerLayout drawerLayout;
    private DrawerToggle drawerToggle;
    /**
     * Language name chosen in preferences; null or "Default" means the system language is used.
     */
    private String locality = null;
    /**
     * History taken from the monitor when it stops and handed to the next monitor on start, so
     * graphs and logs survive an onStop/onStart cycle.
     */
    List previousNetworks = new ArrayList();
    /**
     * Shared by every task in this class. Each onPreExecute replaces it, so dismissProgressDialog
     * closes whichever dialog was created last.
     */
    private ProgressDialog progressDialog;
    TextProgressBar downloadBar;
    TextProgressBar uploadBar;
    private SpeedMeter downloadMeter;
    private SpeedMeter uploadMeter;

    private CheckBox chkShowVisible;

    private CheckBox chkShowHidden;

    private CheckBox chkActiveOnly;
    private CheckBox chkFastestOnly;

    private CheckBox chkHideWpa2;
    private CheckBox chkHideWpa;
    private SeekBar sensitivityBar;
    private TextView sensitivityLabel;
    private CheckBox classicChannelsCheck;
    private CheckBox ignoreExtendedCheck;
    private SpeedTestController connectionMonitor;
    private SpeedMeasurer speedMeasurer;
    private ListView networkList;
    private DeviceDatabase deviceDatabase = null;
    private Handler uiHandler;
    private SegmentedButton channelSegment;
    private SegmentedButton bandSegment;
    private OnBackInvokedCallback backCallback;

    /**
     * API level 33 check; onDestroy uses it to decide whether a back callback may need to be
     * unregistered.
     */
    public static boolean isAndroid13OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Returning null for horizontal labels supplies no custom text on that axis; only vertical
     * values are formatted here.
     */
    private void setupChannelGraphLabels() {
        channelGraph.setCustomLabelFormatter(new com.jjoe64.graphview.CustomLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    return null;
                }
                // The cast truncates toward zero, so -67.8 is labelled "-67 dBm". Locale.US keeps
                // the digits ASCII whatever language applyLocale chose.
                return String.format(Locale.US, "%s dBm", (int) value);
            }
        });
    }

    private void setupNetworkGraphLabels() {
        networkGraph.setCustomLabelFormatter(new com.jjoe64.graphview.CustomLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    // One decimal place, so an x value of 12.345 becomes "12.3 s".
                    return String.format(Locale.US, "%.1f s", value);
                }
                return String.format(Locale.US, "%s dBm", (int) value);
            }
        });
    }

    /**
     * Builds the channel graph inside channel_container. It reads graphTextSize and
     * graphMaxPoints, so it must run after loadPreferences and after onCreate reads graphMaxPoints
     * from resources. The one-point placeholder series is added and then cleared by
     * removeAllSeries, leaving an empty graph for the monitor to fill, with y fixed between -100
     * and maxSignalDbm.
     */
    private void setUpChannelGraph() {
        com.jjoe64.graphview.GraphView.GraphViewData[] dataPoints = new com.jjoe64.graphview.GraphView.GraphViewData[1];
        dataPoints[0] = new com.jjoe64.graphview.GraphView.GraphViewData(0, 0);
        com.jjoe64.graphview.GraphViewSeries series = new com.jjoe64.graphview.GraphViewSeries(dataPoints);
        channelGraph = new LineGraphView(this, "");
        channelGraph.addSeries(series);
        LinearLayout layout = (LinearLayout) findViewById(R.id.channel_container);
        layout.addView(channelGraph);
        channelGraph.setScrollable(true);
        channelGraph.getGraphViewStyle().setTextSize(graphTextSize);
        channelGraph.getGraphViewStyle().setVerticalLabelsWidth(graphMaxPoints);
        channelGraph.setManualYMaxBound(maxSignalDbm);
        channelGraph.setManualYMinBound(-100);
        channelGraph.setLegendAlign(com.jjoe64.graphview.GraphView.LegendAlign.TOP_BORDER);
        channelGraph.removeAllSeries();
        setupChannelGraphLabels();
        // Records the unzoomed height of channel_container; setupGraphSeekBars scales the
        // container from this value.
        channelGraphBaseHeight = layout.getLayoutParams().height;
        channelGraph.setMaxLegendSize(12);
    }

    /**
     * Same construction as the channel graph but inside network_container, with the legend shown
     * and x labels in seconds. It reads networkGraphContainer, so that field must be assigned
     * before setupGraphSeekBars calls this method.
     */
    private void setUpNetworkGraph() {
        com.jjoe64.graphview.GraphView.GraphViewData[] dataPoints = new com.jjoe64.graphview.GraphView.GraphViewData[1];
        dataPoints[0] = new com.jjoe64.graphview.GraphView.GraphViewData(0, -100);
        com.jjoe64.graphview.GraphViewSeries series = new com.jjoe64.graphview.GraphViewSeries(dataPoints);
        networkGraph = new LineGraphView(this, "");
        networkGraph.addSeries(series);

        LinearLayout layout = (LinearLayout) findViewById(R.id.network_container);
        layout.addView(networkGraph);
        networkGraph.setScrollable(true);
        networkGraph.getGraphViewStyle().setTextSize(graphTextSize);
        networkGraph.getGraphViewStyle().setVerticalLabelsWidth(graphMaxPoints);
        networkGraph.setLegendAlign(com.jjoe64.graphview.GraphView.LegendAlign.TOP_BORDER);
        networkGraph.setManualYMaxBound(maxSignalDbm);
        networkGraph.setManualYMinBound(-100);
        networkGraph.setShowLegend(true);
        networkGraph.removeAllSeries();
        setupNetworkGraphLabels();
        networkGraphBaseHeight = networkGraphContainer.getLayoutParams().height;
        networkGraph.setMaxLegendSize(12);
    }

    /**
     * Returns true when it closed the drawer, which lets both back-handling paths consume the
     * press instead of leaving the screen.
     */
    private boolean closeDrawerIfOpen() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }

    /**
     * Tries the store app through a market: URI first. If no activity handles that scheme, the
     * ActivityNotFoundException sends the same details page to a browser over https.
     */
    private void openAppStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    private void openPreferences() {
        startActivity(new Intent(getBaseContext(), Preferences.class));
    }

    private void openAbout() {
        startActivityForResult(new Intent(this, About.class), 0);
    }

    /**
     * The Wi-Fi settings panel action exists only from Android 10 (API 29). On older versions this
     * method does nothing, and onCreateOptionsMenu disables the menu entry that calls it.
     */
    private void openWifiPanel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                exception.printStackTrace();

                Toast.makeText(this, exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the preferences screen with the boolean extra openTextSize set; the three methods
     * below differ only in the extra's name.
     */
    private void openTextSizeSettings() {
        Intent myIntent = new Intent(this, Preferences.class);
        myIntent.putExtra("openTextSize", true);
        startActivity(myIntent);
    }

    private void openThemeSettings() {
        Intent myIntent = new Intent(this, Preferences.class);
        myIntent.putExtra("openTheme", true);
        startActivity(myIntent);
    }

    private void openGraphColors() {
        Intent myIntent = new Intent(this, Preferences.class);
        myIntent.putExtra("openGraphColors", true);
        startActivity(myIntent);
    }

    private void openLanguageSettings() {
        Intent myIntent = new Intent(this, Preferences.class);
        myIntent.putExtra("openLanguage", true);
        startActivity(myIntent);
    }

    private void openRouterSettingsPage() {
        String gateway = wifiInfo.getGateway();
        String url = String.format("http://%s", gateway);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException exception) {
            Toast.makeText(this, "No app to handle", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a fixed help page in any app that handles ACTION_VIEW; if there is none, a long toast
     * is shown and the stack trace printed.
     */
    private void openWifiGlossary() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/2016/03/03/wifi-glossary/"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "No application to open url", Toast.LENGTH_LONG).show();
            exception.printStackTrace();
        }
    }

    private void openDonate() {
        Intent myIntent = new Intent(getBaseContext(), Donate.class);
        startActivity(myIntent);
    }

    /**
     * Shares the monitor history as plain text. buildNetworkReport puts the fixed attribution
     * header first, and a missing share target only produces a toast.
     */
    private void shareReport() {
        StringBuilder builder = buildNetworkReport("Generated by WiFi Network Analyzer Pro, https://play.google.com/store/apps/details?id=com.quasarel.wifiinfoPro\r\n");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        sendIntent.setType("text/plain");
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException err) {
            Toast.makeText(this, "No app to handle", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown only when Wi-Fi is off on Android 10 or later, because its positive button opens the
     * Wi-Fi panel that openWifiPanel supports only from that version. Touching outside can't
     * dismiss it; both buttons close it.
     */
    private void showWifiOffPrompt() {
        if (wifiInfo.isWifiOn() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        AlertDialog.Builder builder = createAlertDialogBuilder();
        builder.setTitle(getString(R.string.internet_connection));
        builder.setMessage(getString(R.string.top_explain_position_is_off));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.close_network_list), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.this.openWifiPanel();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static boolean isProVersion() {
        return false;
    }

    /**
     * If location permission is already granted, it only warns when system location is off.
     * Otherwise it shows a dialog explaining why the permission is needed. The request uses
     * LOCATION_PERMISSION_REQUEST, so a denial from this dialog does not open app settings in
     * onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        boolean permissionEnabled = ensureLocationPermission(this, false, LOCATION_PERMISSION_REQUEST);
        if (permissionEnabled) {
            if (!isLocationEnabled(this)) {
                Toast.makeText(this, getString(R.string.toast_enable_location), Toast.LENGTH_LONG).show();
            }
            return;
        }
        AlertDialog.Builder builder = createAlertDialogBuilder();
        builder.setTitle(getString(R.string.request_location_permission_title));
        SpannableString spannableString = new SpannableString(getString(R.string.request_location_permission_body)
                + "\n" + getString(R.string.request_location_permission_body_p2)
                + getString(R.string.request_location_permission_body_p3));
        // Linkify turns URLs and other detectable text in the message into spans; they become
        // tappable only once the movement method is set after the dialog is shown.
        Linkify.addLinks(spannableString, Linkify.ALL);
        builder.setMessage(spannableString);
        builder.setCancelable(false);
        // The button in the positive slot only closes the dialog; the permission request is wired
        // to the negative slot below.
        builder.setPositiveButton(getString(R.string.request_location_permission_negative), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.request_location_permission_positive), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ensureLocationPermission(MainActivity.this, true, LOCATION_PERMISSION_REQUEST);
                dialog.cancel();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Android 10 and later ask for fine location, older versions for coarse location. Returns true
     * only if the permission is already granted. With request true it also opens the system prompt
     * but still returns false, and the answer arrives later in onRequestPermissionsResult with
     * requestCode.
     */
    public static boolean ensureLocationPermission(Activity activity, boolean request, int requestCode) {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? android.Manifest.permission.ACCESS_FINE_LOCATION
                : android.Manifest.permission.ACCESS_COARSE_LOCATION;
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (request) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        return false;
    }

    /**
     * The "dark" and "flat" themes both use the AppTheme dialog style; "light" uses the default
     * style.
     */
    public AlertDialog.Builder createAlertDialogBuilder() {
        if (isDarkTheme(theme)) {
            return new AlertDialog.Builder(this, R.style.AppTheme);
        } else {
            return new AlertDialog.Builder(this);
        }
    }

    /**
     * Asks for consent to crash reporting. Both answers set the answered flag, so the dialog is
     * not shown again. Accepting stores the opt-in and enables Crashlytics at once; declining only
     * stores false.
     */
    private void showAnonymousDataPrompt() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean alreadyAnswered = prefs.getBoolean("anonymouscollectionalreadyanswered", false);
        if (alreadyAnswered) {
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();
        // The two string parts are joined and linkified so that URLs in the consent text can be
        // tapped.
        SpannableString html = new SpannableString(String.format("%s%s", getString(R.string.enable_data_collection_dialog_html_part1), getString(R.string.enable_data_collection_dialog_html_part2)));
        Linkify.addLinks(html, Linkify.ALL);
        AlertDialog.Builder builder = createAlertDialogBuilder();

        builder.setTitle(getString(R.string.enable_data_collection_dialog_title));
        builder.setMessage(html);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.enable_data_collection_dialog_positive), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                editor.putBoolean("anonymouscollectionalreadyanswered", true);
                editor.putBoolean("checkboxPrefDataCollection", true);
                editor.apply();

                enableCrashlytics();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.enable_data_collection_dialog_negative), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                editor.putBoolean("anonymouscollectionalreadyanswered", true);
                editor.putBoolean("checkboxPrefDataCollection", false);
                editor.apply();
                dialog.cancel();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Copies stored preferences into fields. It runs in onCreate before any view exists, on
     * configuration changes and after every preference change, so calls into wifiInfo and the
     * graphs are guarded with null checks. It ends by writing some values back through
     * saveSettings and enabling Crashlytics if the user opted in.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        dataCollectionEnabled = prefs.getBoolean("checkboxPrefDataCollection", false);
        // The default "1" matches none of the known options, so a missing preference gives 1000 ms
        // through parseRefreshInterval's fallback.
        refreshIntervalMs = parseRefreshInterval(prefs.getString("intPrefRefreshTime", "1"));
        dnsTestHost = prefs.getString("stringPrefDnsTestHostname", "www.google.com");
        // Surrounding spaces are trimmed, and a value that ends up empty reverts to the default
        // host.
        dnsTestHost = dnsTestHost.trim();
        if (dnsTestHost.equals("")) {
            dnsTestHost = "www.google.com";
        }
        graphColors = prefs.getString("intPrefGraphColors", "Normal");
        loadThemePreference();
        int defaultGraphThickness = getResources().getInteger(R.integer.lineWidthDefault);
        // Text size and line thickness are stored as floats with integer-resource defaults; the
        // thickness is truncated to int.
        graphTextSize = prefs.getFloat("stringPrefGraphTextSize", getResources().getInteger(R.integer.graphTextSizeDefault));
        graphThickness = (int) prefs.getFloat("stringPrefGraphThicknes", defaultGraphThickness);
        // Stored as a positive magnitude and negated: the default 100 becomes -100 dBm, which is
        // then passed to wifiInfo if it exists.
        minSignalDbm = (int) prefs.getFloat("stringPrefMinSignalStrength", 100);
        minSignalDbm *= -1;
        if (wifiInfo != null) {
            wifiInfo.setMinRssi(minSignalDbm);
        }
        // Same sign convention: the default 10 becomes a -10 dBm upper bound for both graphs once
        // they exist.
        maxSignalDbm = (int) prefs.getFloat("stringPrefMaxGraphSignalLevel", 10);
        maxSignalDbm *= -1;
        if (channelGraph != null && networkGraph != null) {
            channelGraph.setManualYMaxBound(maxSignalDbm);
            networkGraph.setManualYMaxBound(maxSignalDbm);
        }
        locality = prefs.getString("radioGroupLocality", null);
        keepScreenOn = prefs.getBoolean("checkboxPrefPreventScreenOff", false);
        // Applied immediately, so toggling the preference adds or clears the window flag without a
        // restart.
        setKeepScreenOn(keepScreenOn);
        timeFrameSeconds = (int) prefs.getFloat("stringPrefTimeFrame", 60);
        // A value such as "Home;Office" becomes the two-element filter [Home, Office]; an empty
        // string means no filter (null).
        String network = prefs.getString("pref_stored_networks", "");
        if (!network.isEmpty()) {
            storedNetworks = Arrays.asList(network.split(";"));
        } else {
            storedNetworks = null;
        }
        forcePortrait = prefs.getBoolean("checkboxPrefForcePortraitMode2", false);
        channelGraphZoom = prefs.getInt("stringPrefChannelGraphZoom", 50);
        networkGraphZoom = prefs.getInt("stringPrefNetworkGraphZoom", 50);

        classicChannels = prefs.getBoolean("prefChkBestChannelUseClassicNonOverlappingChannels", false);
        ignoreExtendedNetwork = prefs.getBoolean("prefChkBestChannelIgnoreExandedNetwork", true);
        bestChannelSensitivity = prefs.getInt("prefSeekBestChannelsSensitivy", 70);
        transparency = prefs.getInt("prefSeekTransparency", 128);
        // Writes the graph, zoom and best-channel values straight back, so keys that were missing
        // now hold their defaults.
        saveSettings();
        // Crashlytics is only ever switched on here; a later opt-out does not turn collection off
        // in this method.
        if (dataCollectionEnabled) {
            enableCrashlytics();
        }
    }

    /**
     * Maps the display label of the refresh option to milliseconds; any other text, including the
     * default "1", yields 1000.
     */
    private int parseRefreshInterval(String option) {
        int result = 1000; //1 sec default
        if (option.equals("1 second")) {
            result = 1000;
        } else if (option.equals("3 seconds")) {
            result = 3000;
        } else if (option.equals("5 seconds")) {
            result = 5000;
        } else if (option.equals("10 seconds")) {
            result = 10000;
        }
        return result;
    }

    private void enableCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    private void logEvent(String event) {
    }

    /**
     * FLAG_KEEP_SCREEN_ON applies only while this window is visible; clearing it restores the
     * normal screen timeout.
     */
    private void setKeepScreenOn(boolean keep) {
        if (keep) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Creates six tabs keyed by string ids; the listener below switches on those ids, so renaming
     * one breaks its case. Tabs are added in a different order from their creation: graph,
     * channels, details, best channels, speed, internet status.
     */
    private void setupTabs() {
        tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec tabSpecDashboardGraph = tabHost.newTabSpec("tab_dashboard_graph");
        tabSpecDashboardGraph.setContent(R.id.tab_dashboard_graph);
        tabSpecDashboardGraph.setIndicator(getString(R.string.graph_tab_caption));

        TabHost.TabSpec tabSpecDashboardText = tabHost.newTabSpec("tab_dashboard_text");
        tabSpecDashboardText.setContent(R.id.tab_dashboard_text);
        tabSpecDashboardText.setIndicator(getString(R.string.details_tab_caption));

        TabHost.TabSpec tabSpecDashboardChannels = tabHost.newTabSpec("tab_dashboard_channels");
        tabSpecDashboardChannels.setContent(R.id.tab_dashboard_channels);
        tabSpecDashboardChannels.setIndicator(getString(R.string.channels_tab_caption));

        TabHost.TabSpec tabSpecBestChannels = tabHost.newTabSpec("tab_dashboard_best_channels");
        tabSpecBestChannels.setContent(R.id.tab_dashboard_best_channels);
        tabSpecBestChannels.setIndicator(getString(R.string.best_channels_tab_caption));

        TabHost.TabSpec tabSpecInternetStatus = tabHost.newTabSpec("tab_internet_status");
        tabSpecInternetStatus.setContent(R.id.tab_internet_status);
        tabSpecInternetStatus.setIndicator(getString(R.string.network_tab_caption));

        TabHost.TabSpec tabSpecWifiSpeed = tabHost.newTabSpec("tab_wifi_speed_test");
        tabSpecWifiSpeed.setContent(R.id.tab_wifi_speed_test);
        tabSpecWifiSpeed.setIndicator(getString(R.string.speed_tab_caption));

        tabHost.addTab(tabSpecDashboardGraph);
        tabHost.addTab(tabSpecDashboardChannels);
        tabHost.addTab(tabSpecDashboardText);
        tabHost.addTab(tabSpecBestChannels);
        tabHost.addTab(tabSpecWifiSpeed);
        tabHost.addTab(tabSpecInternetStatus);
        // Each tab header loses its padding, gets a single-line title and is shrunk to three
        // quarters of its height. The int compound assignment truncates, so 121 becomes 90.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setSingleLine();
            ViewGroup.LayoutParams layoutParams = tabHost.getTabWidget().getChildAt(i).getLayoutParams();
            layoutParams.height *= 0.75;
        }
        // Selecting the internet-status tab starts a fresh service scan each time and makes the
        // scroll view fill the viewport. The channels tab leaves the fill setting as it was, and
        // every other tab turns it off.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                ScrollView scrollView = (ScrollView) findViewById(R.id.tabScrollView);
                switch (tabId) {
                    case "tab_internet_status":
                        showFooterInfo();
                        scrollView.setFillViewport(true);
                        break;
                    case "tab_dashboard_channels":
                        break;
                    default:
                        scrollView.setFillViewport(false);
                        break;
                }
            }
        });
    }

    /**
     * Fills both footer captions with their text plus the link caption, then starts a new
     * ServiceScanner that uses the current theme.
     */
    private void showFooterInfo() {
        TextView footerLeft = (TextView) findViewById(R.id.footer_left);
        TextView footerRight = (TextView) findViewById(R.id.footer_right);
        footerLeft.setText(String.format("%s %s", getString(R.string.footer_caption_left), getString(R.string.footer_caption_link)));
        footerRight.setText(String.format("%s %s", getString(R.string.footer_caption_right), getString(R.string.footer_caption_link)));
        ServiceScanner scanner = new ServiceScanner(this, theme);
        scanner.startScan();
    }

    /**
     * The counter defaults to 1 and is incremented on every launch, so the first start reads 1 and
     * stores 2, and the second start reads 2. Only that second start opens the drawer, then closes
     * it a second later.
     */
    private void checkAppFirstStart() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int startCounterCount = sharedPreferences.getInt("startcounter", 1);
        editor.putInt("startcounter", startCounterCount + 1);
        editor.apply();

        // show the drawer for a moment on the second start
        if (startCounterCount == 2 && !isDestroyed()) {
            drawerLayout.openDrawer(GravityCompat.START);
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed close is skipped if the activity was destroyed during that
                    // second.
                    if (!isDestroyed()) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Handled configuration changes reload preferences and reapply the chosen language, since the
     * new configuration would otherwise replace the locale set by applyLocale; the drawer toggle
     * then refreshes its own state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadPreferences();
        applyLocale(getLanguageCode());
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here. Preferences and language are applied before setContentView so inflated
     * text uses the chosen locale. Views are looked up before the setup methods that use them.
     * setupTabs and setupDrawer run before applyTheme, which restyles tab headers and the drawer
     * list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exitIfResourcesMissing();
        loadPreferences();
        applyLocale(getLanguageCode());
        loadThemePreference();
        setContentView(R.layout.activity_main);
        uiHandler = new Handler(getMainLooper());
        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        findViewById(android.R.id.home).setPadding(10, 0, 10, 0);
        // Locks to portrait only when the preference is set; with it off, the orientation request
        // is left as it is rather than unlocked.
        lockOrientation(this, forcePortrait);
        // Read before setupGraphSeekBars, which builds both graphs with this value.
        graphMaxPoints = getResources().getInteger(R.integer.graphMaxPoints);
        downloadMeter = (SpeedMeter) findViewById(R.id.download_meter);
        uploadMeter = (SpeedMeter) findViewById(R.id.upload_meter);
        chkShowVisible = (CheckBox) findViewById(R.id.internet_show_visible);
        chkShowVisible.setChecked(true);
        chkShowHidden = (CheckBox) findViewById(R.id.internet_show_hidden);
        chkShowHidden.setChecked(false);
        chkActiveOnly = (CheckBox) findViewById(R.id.internet_active_only);
        chkFastestOnly = (CheckBox) findViewById(R.id.internet_fastest_only);
        chkConnectedOnly = (CheckBox) findViewById(R.id.internet_connected_only);
        radioChannel1 = (RadioButton) findViewById(R.id.radioButtonChannelOne);
        radioChannel11 = (RadioButton) findViewById(R.id.radioButtonChannelEleven);
        radioChannel6 = (RadioButton) findViewById(R.id.radioButtonChannelSix);
        radioBand24 = (RadioButton) findViewById(R.id.radioButtonBand24);
        radioBand5 = (RadioButton) findViewById(R.id.radioButtonBand5);
        radioBand6 = (RadioButton) findViewById(R.id.radioButtonBand6);
        radioWidth20 = (RadioButton) findViewById(R.id.radioButtonWidth20);
        radioWidth40 = (RadioButton) findViewById(R.id.radioButtonWidth40);
        radioWidth80 = (RadioButton) findViewById(R.id.radioButtonWidth80);
        radioWidth160 = (RadioButton) findViewById(R.id.radioButtonWidth160);
        channelSegment = (SegmentedButton) findViewById(R.id.channelSegmentGroup);
        bandSegment = (SegmentedButton) findViewById(R.id.bandSegmentGroup);
        chkHideWpa2 = (CheckBox) findViewById(R.id.internet_hide_wpa2);
        chkHideWpa2.setChecked(false);
        chkHideWpa = (CheckBox) findViewById(R.id.internet_hide_wpa);
        chkHideWpa.setChecked(false);
        wifiInfo = new WifiInfoHelper(this, true);
        pauseToggle = (ToggleButton) findViewById(R.id.toggle_pause);
        connectToggle = (ToggleButton) findViewById(R.id.toggle_connect);
        analyzeButton = (Button) findViewById(R.id.button_analyze);
        networksButton = (Button) findViewById(R.id.button_list_networks);
        devicesButton = (Button) findViewById(R.id.button_list_connected_devices);
        selectNetworksButton = (Button) findViewById(R.id.button_select_networks);
        selectNetworksButton2 = (Button) findViewById(R.id.button_select_networks2);
        locationButton = (Button) findViewById(R.id.button_location_top_explain);
        internetStatusButton = (Button) findViewById(R.id.button_wifi_glossary);
        proButton = (Button) findViewById(R.id.button_pro);
        transparencyBar = (SeekBar) findViewById(R.id.transparencySeekBar);
        downloadBar = (TextProgressBar) findViewById(R.id.downloadBar);
        uploadBar = (TextProgressBar) findViewById(R.id.uploadBar);
        networkList = (ListView) findViewById(R.id.mobile_list);

        classicChannelsCheck = (CheckBox) findViewById(R.id.classicChannelsCheck);
        ignoreExtendedCheck = (CheckBox) findViewById(R.id.ignoreExtendedCheck);
        sensitivityLabel = (TextView) findViewById(R.id.sensitivityLabel);
        sensitivityBar = (SeekBar) findViewById(R.id.sensitivityBar);

        // Both checkboxes start from stored values; only ignoreExtendedCheck copies its later
        // changes back into a field.
        classicChannelsCheck.setChecked(classicChannels);
        ignoreExtendedCheck.setChecked(ignoreExtendedNetwork);
        ignoreExtendedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ignoreExtendedNetwork = isChecked;
            }

        });
        // Keeps the label and bestChannelSensitivity in step with the bar; a progress of 40 shows
        // 70 in the label.
        sensitivityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                sensitivityLabel.setText(getString(R.string.best_channel_sensitivity, (30 + i)));
                bestChannelSensitivity = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Set after the listener is attached, so a change from the bar's current position fills in
        // the label from the stored value.
        sensitivityBar.setProgress(bestChannelSensitivity);
        transparencyBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                transparency = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Same pattern as the sensitivity bar: attach the listener, then restore the stored
        // position.
        transparencyBar.setProgress(transparency);
        channelGraphContainer = (LinearLayout) findViewById(R.id.channel_container);
        channelPercentView = (TextView) findViewById(R.id.text_channel_zoom);
        statusTextView = (TextView) findViewById(R.id.status_text);
        channelZoomBar = (SeekBar) findViewById(R.id.channelZoomBar);
        networkGraphContainer = (LinearLayout) findViewById(R.id.network_container);
        networkPercentView = (TextView) findViewById(R.id.text_network_zoom);
        networkZoomBar = (SeekBar) findViewById(R.id.networkZoomBar);
        // Needs the four zoom views assigned just above and graphMaxPoints read earlier.
        setupGraphSeekBars();
        setupPauseToggle();
        setupAnalyzeButton();
        setupNetworksButton();
        setupDevicesButton();
        setupLocationButton();
        setupInternetStatusButton();
        setupProButton();
        // Registered before the prompts below, so any preference those dialogs write also reaches
        // the listener.
        registerPreferenceListener();
        // Up to three prompts can open here, one above another: Wi-Fi off, location permission and
        // data-collection consent.
        showWifiOffPrompt();
        checkLocationPermission();
        showAnonymousDataPrompt();
        setupTabs();
        AppRater.maybeShowRatePrompt(this);
        setupDrawer();
        applyTheme(theme);
        if (theme.equals("light")) {
            logEvent("theme_light");
        } else {
            logEvent("theme_dark");
        }
        // Listeners are attached before updateRadioSelection checks a band, so the checked band
        // immediately shows or hides its own sub-options.
        setupRadioGroups(radioBand24, radioBand5, radioBand6);
        updateRadioSelection();
        checkAppFirstStart();
        setupSelectButtons();
        // A subclass with no callbacks overridden, so completed inserts are not reported back to
        // this activity.
        queryHandler = new AsyncQueryHandler(getContentResolver()) {
        };
        deviceDatabase = new DeviceDatabase(this);
        connectionMonitor = new SpeedTestController(this, theme, wifiInfo, isProVersion(), uploadMeter);
        setupConnectToggle();
        speedMeasurer = new SpeedMeasurer(this, theme, wifiInfo);
        deviceScanHelper = new UpnpDiscovery();
        nameLookup = new NsdDiscovery(this);
    }

    private void setupConnectToggle() {
        connectToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectToggle.isChecked()) {
                    EditText serverText = (EditText) findViewById(R.id.connection_server);
                    String server = wifiInfo.getGateway();
                    if (!serverText.getText().toString().isEmpty()) {
                        server = serverText.getText().toString();
                    }
                    if (!wifiInfo.isWifiOn() || server.isEmpty() || server.contains("0.0.0.0") || server.contains("N/A")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_connection_unavailable), Toast.LENGTH_SHORT).show();
                        connectToggle.setChecked(false);

                    } else {
                        connectionMonitor.startTest(server);
                    }
                    ++clickCount;
                } else {
                    connectionMonitor.cancelTest();
                }
            }
        });
    }

    /**
     * The checked state means paused. The text colour follows the new state, and the network graph
     * can be zoomed only while paused.
     */
    private void setupPauseToggle() {
        pauseToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("btn_pause_resume");
                applyToggleColor(pauseToggle, theme);
                if (pauseToggle.isChecked()) {
                    pauseMonitoring();
                    networkGraph.setScalable(true);
                } else {
                    resumeMonitoring();
                    networkGraph.setScalable(false);
                }
            }
        });
    }

    /**
     * Creates a new AnalysisTask for each click, because an AsyncTask instance can be executed
     * only once.
     */
    private void setupAnalyzeButton() {
        analyzeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("btn_analyze");
                AnalysisTask task = new AnalysisTask(MainActivity.this);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        });
    }

    /**
     * Lists nearby access points only while Wi-Fi is on; otherwise it shows the unavailable toast.
     */
    private void setupNetworksButton() {
        networksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("btn_list_networks");
                if (wifiInfo.isWifiOn()) {
                    MainActivity.NetworksListTask task = new NetworksListTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_connection_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * An empty start address and mask make createScanConfig fall back to the gateway and the
     * device's netmask. 254 is only the starting progress maximum; the real range length replaces
     * it.
     */
    private void setupDevicesButton() {
        devicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("btn_list_connected_devices");
                if (wifiInfo.hasActiveTransport()) {
                    startDeviceScan("", "", false, 254);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_connection_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Both buttons run the same handler, a saved-network picker that needs an active transport.
     */
    private void setupSelectButtons() {
        selectNetworksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("btn_select_networks");
                if (wifiInfo.hasActiveTransport()) {
                    MainActivity.StoredNetworksTask task = new MainActivity.StoredNetworksTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_connection_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        });
        selectNetworksButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("btn_select_networks");
                if (wifiInfo.hasActiveTransport()) {
                    MainActivity.StoredNetworksTask task = new MainActivity.StoredNetworksTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_connection_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Uses the activity-triggered request code, so a denial sends the user to this app's settings
     * page. When permission is already granted but system location is off, it opens location
     * settings; a missing settings screen only produces a toast.
     */
    private void setupLocationButton() {
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean permissionEnabled = ensureLocationPermission(MainActivity.this, true, LOCATION_PERMISSION_REQUEST_ACTIVITY_TRIGGERED);

                if (permissionEnabled) {
                    if (!isLocationEnabled(MainActivity.this)) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        try {
                            startActivity(intent);
                        } catch (Exception exception) {
                            Toast.makeText(MainActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    private void setupInternetStatusButton() {
        internetStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFooterInfo();
            }
        });
    }

    /**
     * The button is enabled from isProVersion; a click shows the speed measurer that is built at
     * the end of onCreate.
     */
    private void setupProButton() {
        proButton.setEnabled(isProVersion());
        proButton.setText(getString(R.string.action_go_pro) + " (Pro)");
        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speedMeasurer != null) {
                    speedMeasurer.show();
                }
            }
        });
    }

    /**
     * Only the band that becomes checked acts. 2.4 GHz hides both sub-groups and the status text;
     * 5 GHz shows the channel-group radios; 6 GHz shows the width radios and shows a toast when
     * wifiInfo reports no 6 GHz support.
     */
    private void setupRadioGroups(RadioButton button24, RadioButton button5, RadioButton button6) {
        button24.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    hideChannelRadios();
                    hideBandRadios();
                    statusTextView.setVisibility(View.GONE);
                }
            }

        });

        button5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showChannelRadios();
                    hideBandRadios();
                    statusTextView.setVisibility(View.VISIBLE);
                }
            }
        });
        button6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hideChannelRadios();
                    showBandRadios();
                    statusTextView.setVisibility(View.VISIBLE);
                    if (!wifiInfo.supports6GHz()) {
                        Toast.makeText(MainActivity.this, getString(R.string.marshmallow_throttle_warning), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Each radio's visibility is set together with its segmented container, so the radios and
     * their container always match.
     */
    private void showChannelRadios() {
        radioChannel1.setVisibility(View.VISIBLE);
        radioChannel6.setVisibility(View.VISIBLE);
        radioChannel11.setVisibility(View.VISIBLE);
        channelSegment.setVisibility(View.VISIBLE);
    }

    private void hideChannelRadios() {
        radioChannel1.setVisibility(View.GONE);
        radioChannel6.setVisibility(View.GONE);
        radioChannel11.setVisibility(View.GONE);
        channelSegment.setVisibility(View.GONE);
    }

    private void hideBandRadios() {
        radioWidth20.setVisibility(View.GONE);
        radioWidth40.setVisibility(View.GONE);
        radioWidth80.setVisibility(View.GONE);
        radioWidth160.setVisibility(View.GONE);
        bandSegment.setVisibility(View.GONE);
    }

    private void showBandRadios() {
        radioWidth20.setVisibility(View.VISIBLE);
        radioWidth40.setVisibility(View.VISIBLE);
        radioWidth80.setVisibility(View.VISIBLE);
        radioWidth160.setVisibility(View.VISIBLE);
        bandSegment.setVisibility(View.VISIBLE);
    }

    /**
     * Selects the band and sub-option for the current connection. Channels are compared as strings
     * against NetworkMonitorTask's group arrays. A 5 GHz channel in neither of the first two
     * groups selects the third radio, while a 6 GHz channel in no group leaves the width radios
     * unchanged. Any other band selects 2.4 GHz.
     */
    private void updateRadioSelection() {
        int channel = wifiInfo.getChannel();
        if (wifiInfo.isIn5GhzBand()) {
            setRadioChecked(radioBand24, radioBand5, radioBand6, false, true, false);
            if (Arrays.asList(NetworkMonitorTask.CHANNELS_5GHZ_GROUP_1).indexOf(String.valueOf(channel)) > -1) {
                radioChannel1.setChecked(true);
            } else if (Arrays.asList(NetworkMonitorTask.CHANNELS_5GHZ_GROUP_2).indexOf(String.valueOf(channel)) > -1) {
                radioChannel6.setChecked(true);
            } else {
                radioChannel11.setChecked(true);
            }
        } else if (wifiInfo.isIn6GhzBand()) {
            setRadioChecked(radioBand24, radioBand5, radioBand6, false, false, true);
            if (Arrays.asList(NetworkMonitorTask.CHANNELS_6GHZ_GROUP_1).indexOf(String.valueOf(channel)) > -1) {
                radioWidth20.setChecked(true);
            } else if (Arrays.asList(NetworkMonitorTask.CHANNELS_6GHZ_GROUP_2).indexOf(String.valueOf(channel)) > -1) {
                radioWidth40.setChecked(true);
            } else if (Arrays.asList(NetworkMonitorTask.CHANNELS_6GHZ_GROUP_3).indexOf(String.valueOf(channel)) > -1) {
                radioWidth80.setChecked(true);
            } else if (Arrays.asList(NetworkMonitorTask.CHANNELS_6GHZ_GROUP_4).indexOf(String.valueOf(channel)) > -1) {
                radioWidth160.setChecked(true);
            }
        } else {
            setRadioChecked(radioBand24, radioBand5, radioBand6, true, false, false);
        }
    }

    /**
     * Sets all three band radios in one call, so none keeps a stale checked state from a previous
     * selection.
     */
    public void setRadioChecked(RadioButton radioButton24, RadioButton radioButton5, RadioButton radioButton6, boolean check24, boolean check5, boolean check6) {
        radioButton24.setChecked(check24);
        radioButton5.setChecked(check5);
        radioButton6.setChecked(check6);
    }

    /**
     * Builds both graphs first, because building them captures the base heights used here, then
     * restores each zoom and attaches its listener.
     */
    private void setupGraphSeekBars() {
        setUpNetworkGraph();
        setUpChannelGraph();

        // The listener is attached only after these calls, so moving to zoom-1 and back changes
        // just the bar position; the label and height are set by hand on the next lines.
        channelZoomBar.setProgress(channelGraphZoom - 1);
        channelZoomBar.setProgress(channelGraphZoom);
        channelPercentView.setText(getString(R.string.graph_zoom_level, (50 + channelGraphZoom)));
        // With a 600 px base, zoom 50 keeps 600, zoom 100 gives 900 and zoom 0 gives 300.
        channelGraphContainer.getLayoutParams().height = (int) ((float) channelGraphBaseHeight * (channelGraphZoom + 50) / 100.0F);
        channelZoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ViewGroup.LayoutParams layoutParams = channelGraphContainer.getLayoutParams();
                // Recomputed from the stored base each time, so dragging back and forth never
                // compounds the scaling.
                layoutParams.height = (int) ((float) channelGraphBaseHeight * (50 + progress) / 100.0F);
                channelPercentView.setText(getString(R.string.graph_zoom_level, (50 + progress)));
                channelGraphZoom = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Same restore sequence as the channel bar, applied to the network graph's container and
        // label.
        networkZoomBar.setProgress(networkGraphZoom - 1);
        networkZoomBar.setProgress(networkGraphZoom);
        networkPercentView.setText(getString(R.string.graph_zoom_level, (50 + networkGraphZoom)));
        networkGraphContainer.getLayoutParams().height = (int) ((float) networkGraphBaseHeight * (networkGraphZoom + 50) / 100.0F);
        networkZoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ViewGroup.LayoutParams layoutParams = networkGraphContainer.getLayoutParams();
                layoutParams.height = (int) ((float) networkGraphBaseHeight * (50 + progress) / 100.0F);
                networkPercentView.setText(getString(R.string.graph_zoom_level, (50 + progress)));
                networkGraphZoom = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Defaults used until preferences are read; loadPreferences overwrites text size and
     * thickness, and onCreate replaces graphMaxPoints from resources.
     */
    private float graphTextSize = 15;
    private int graphMaxPoints = 180;
    private int graphThickness = 4;

    /**
     * Reads the theme label, defaulting to the resource default, and reduces it to "light", "dark"
     * or "flat".
     */
    private void loadThemePreference() {
        SharedPreferences currentPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        theme = themeFromName(currentPreferences.getString(
                "stringPrefTheme", getString(R.string.pref_theme_default)));
    }

    /**
     * The preference stores a display label that may be in any supported language. Labels matching
     * the current dark or light resource strings, or one of the listed translations, map to "dark"
     * or "light"; every other label falls through to "flat".
     */
    private String themeFromName(String themeName) {
        if (themeName.equals(getString(R.string.pref_theme_summary_currently_dark))
                || themeName.equals("Dunkel") || themeName.equals("Oscuro")
                || themeName.equals("sombre") || themeName.equals("Sötét")
                || themeName.equals("Gelap") || themeName.equals("Scuro")
                || themeName.equals("暗い") || themeName.equals("어두운")
                || themeName.equals("Ciemny") || themeName.equals("Темная")
                || themeName.equals("Dark")) {
            return "dark";
        }
        if (themeName.equals(getString(R.string.pref_theme_summary_currently_light))
                || themeName.equals("Hell") || themeName.equals("Luz")
                || themeName.equals("Lumière") || themeName.equals("Világos")
                || themeName.equals("Terang") || themeName.equals("Chiaro")
                || themeName.equals("明るい") || themeName.equals("밝은")
                || themeName.equals("Jasny") || themeName.equals("Light")
                || themeName.equals("Светлая") || themeName.equals("浅色")) {

            return "light";
        }

        return "flat";
    }

    /**
     * Builds the nine-item navigation drawer, registers the Android 13 back callback, and installs
     * a DrawerToggle that changes the action bar title on open and close.
     */
    private void setupDrawer() {

        IconItem[] drawerItems = new IconItem[]{new IconItem(R.string.drawer_about, R.drawable.ic_info), new IconItem(R.string.drawer_online_help, R.drawable.ic_help),
                new IconItem(R.string.drawer_settings, R.drawable.ic_settings), new IconItem(R.string.drawer_text_size, R.drawable.ic_text_size),
                new IconItem(R.string.drawer_graph_colors, R.drawable.ic_graph_colors), new IconItem(R.string.drawer_rate, R.drawable.ic_rate),
                new IconItem(R.string.drawer_buy_pro, R.drawable.ic_buy_pro), new IconItem(R.string.drawer_language, R.drawable.ic_language),
                new IconItem(R.string.drawer_theme, R.drawable.ic_theme)};
        IconListAdapter drawerAdapter =
                new IconListAdapter(this, drawerItems, theme);

        drawerList = (ListView) findViewById(R.id.navigation_drawer);
        drawerList.setAdapter(drawerAdapter);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // From Android 13, back presses reach handleBackPressed through this callback, which
        // either closes the drawer or finishes the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = () -> {
                handleBackPressed();
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }

        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The tapped item is identified by comparing its text with each known string
                // rather than by position, so reordering drawerItems needs no change here. Two
                // items that resolved to the same text would both take the first matching branch.
                drawerList.setItemChecked(position, true);
                String selection = getString(drawerItems[position].textResId);
                if (selection.equals(getString(R.string.drawer_about))) {
                    logEvent("about");
                    openAbout();
                } else if (selection.equals(getString(R.string.drawer_settings))) {
                    logEvent("left_drawer_settings");
                    openPreferences();
                } else if (selection.equals(getString(R.string.drawer_buy_pro))) {
                    logEvent("left_drawer_buy_pro");
                    openDonate();
                } else if (selection.equals(getString(R.string.drawer_online_help))) {
                    logEvent("left_drawer_online_help");
                    openWifiGlossary();
                } else if (selection.equals(getString(R.string.drawer_text_size))) {
                    logEvent("left_drawer_text_size");
                    openTextSizeSettings();
                } else if (selection.equals(getString(R.string.drawer_rate))) {
                    logEvent("left_drawer_rate");
                    openAppStore();
                } else if (selection.equals(getString(R.string.drawer_theme))) {
                    logEvent("left_drawer_theme");
                    openThemeSettings();
                } else if (selection.equals(getString(R.string.drawer_language))) {
                    logEvent("left_drawer_set_language");
                    openLanguageSettings();
                } else if (selection.equals(getString(R.string.drawer_graph_colors))) {
                    logEvent("left_drawer_graph_colors");
                    openGraphColors();
                }
                // The drawer closes after every selection, including text that matches no branch.
                drawerLayout.closeDrawer(drawerList);
            }
        });

        // The initial value is overwritten: dark and flat themes get the dark icon, the light
        // theme the light one.
        int menuIconRes = R.drawable.ic_menu_dark;
        if (isDarkTheme(theme)) {
            menuIconRes = R.drawable.ic_menu_dark;
        } else {
            menuIconRes = R.drawable.ic_menu_light;
        }
        drawerToggle =
                new DrawerToggle(this, drawerLayout, menuIconRes, R.string.drawer_open, R.string.drawer_close) {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        if (MainActivity.this.getActionBar() != null) {
                            MainActivity.this.getActionBar().setTitle(formatHtmlForTheme(theme, MainActivity.this.getString(R.string.app_name_drawer)));
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                        if (MainActivity.this.getActionBar() != null) {
                            MainActivity.this.getActionBar().setTitle(formatHtmlForTheme(theme, MainActivity.this.getString(R.string.app_name)));
                        }
                    }
                };
        drawerLayout.setDrawerListener(drawerToggle);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Called after the click, so isChecked already reflects the new state. Checked buttons get an
     * active colour; unchecked ones get white in dark themes and dark grey in the light theme.
     */
    private void applyToggleColor(ToggleButton button, String theme) {
        if (isDarkTheme(theme)) {
            if (button.isChecked()) {
                button.setTextColor(Color.parseColor(getResources().getString(R.color.colorButtonActive)));
            } else {
                button.setTextColor(Color.parseColor(getResources().getString(R.color.colorWhite)));
            }
        } else {
            if (button.isChecked()) {
                button.setTextColor(Color.parseColor(getResources().getString(R.color.colorButtonActiveLight)));
            } else {
                button.setTextColor(Color.parseColor(getResources().getString(R.color.colorDarkGrey)));
            }
        }
    }

    /**
     * The light theme sets a few backgrounds and colours and returns early, leaving graphs,
     * meters, tabs and seek bars with their default look. Dark and flat themes restyle the whole
     * tree, dark with applyDarkTheme and flat with applyLightTheme, and then set graph, meter, tab
     * and seek-bar colours.
     */
    private void applyTheme(String theme) {
        if (theme.equals("light")) {
            rootLayout.setBackgroundResource(R.drawable.message_bar_light);
            downloadMeter.setTextColor(getResources().getString(R.color.colorDarkGrey));
            uploadMeter.setTextColor(getResources().getString(R.color.colorDarkGrey));
            downloadBar.setTextColor(getResources().getColor(R.color.colorDarkGrey));
            drawerList.setBackgroundResource(R.drawable.message_bar_light);
            drawerList.setDivider(
                    new ColorDrawable(getResources().getColor(R.color.colorDarkGrey)));
            drawerList.setDividerHeight(1);
            return;
        }
        rootLayout.setBackgroundResource(R.drawable.main_background_dark);
        drawerList.setBackgroundResource(R.drawable.main_background_dark);
        drawerList.setDivider(
                new ColorDrawable(getResources().getColor(R.color.colorWhite)));
        drawerList.setDividerHeight(1);
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.colorPrimaryDefault)));
            ab.setTitle(formatHtmlForTheme(theme, getString(R.string.app_name)));
        }

        // Reached only for dark or flat. The field is compared here; it equals the argument when
        // onCreate calls this method with theme.
        if (this.theme.equals("dark")) {
            applyDarkTheme(rootLayout, this);
        } else {
            applyLightTheme(rootLayout, this);
        }
        channelGraph.getGraphViewStyle().setGridColor(getResources().getColor(R.color.colorTextLight));
        channelGraph.getGraphViewStyle().setHorizontalLabelsColor(getResources().getColor(R.color.colorTextLight));
        channelGraph.getGraphViewStyle().setVerticalLabelsColor(getResources().getColor(R.color.colorTextLight));
        networkGraph.getGraphViewStyle().setGridColor(getResources().getColor(R.color.colorTextLight));
        networkGraph.getGraphViewStyle().setHorizontalLabelsColor(getResources().getColor(R.color.colorTextLight));
        networkGraph.getGraphViewStyle().setVerticalLabelsColor(getResources().getColor(R.color.colorTextLight));
        downloadMeter.setFaceColor(getResources().getString(R.color.colorPrimary));
        downloadMeter.setTextColor(getResources().getString(R.color.colorWhite));
        downloadMeter.initAllPaints();
        uploadMeter.setFaceColor(getResources().getString(R.color.colorPrimary));
        uploadMeter.setTextColor(getResources().getString(R.color.colorWhite));
        uploadMeter.initAllPaints();
        // Needs setupTabs to have run so that the tab widget already has its children.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_selector_custom);
        }

        transparencyBar.setProgressDrawable(getResources().getDrawable(R.drawable.ic_seek_bar_sensitivity));
        downloadBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
        uploadBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
        channelZoomBar.getThumb().setTint(getResources().getColor(R.color.colorWhite));
        networkZoomBar.getThumb().setTint(getResources().getColor(R.color.colorWhite));
    }

    /**
     * Non-light themes wrap the title in black font markup. The text is inserted without escaping,
     * so any markup in the string is parsed too.
     */
    private Spanned formatHtmlForTheme(String theme, String text) {
        if (theme.equals("light")) {
            return Html.fromHtml(text);
        }
        return Html.fromHtml("<font color=\"black\">" + text + "</font>");
    }

    /**
     * Maps the language name chosen in preferences to a locale code, for example "Deutsch" to
     * "de". Null or "Default" uses the system language, and an unknown name returns null, which
     * applyLocale ignores.
     */
    private String getLanguageCode() {
        if (locality == null || locality.equals("Default")) {
            return Resources.getSystem().getConfiguration().locale.getLanguage();
        } else if (locality.equals("English")) {
            return "us";
        } else if (locality.equals("Magyar")) {
            return "hu";
        } else if (locality.equals("Portuguese")) {
            return "pt";
        } else if (locality.equals("Deutsch")) {
            return "de";
        } else if (locality.equals("Español")) {
            return "es";
        } else if (locality.equals("Русский")) {
            return "ru";
        } else if (locality.equals("中文")) {
            return "zh";
        } else if (locality.equals("Italiano")) {
            return "it";
        } else if (locality.equals("Polski")) {
            return "pl";
        } else if (locality.equals("Indonesia")) {
            return "in";
        } else if (locality.equals("French")) {
            return "fr";
        } else if (locality.equals("日本語")) {
            return "ja";
        } else if (locality.equals("한국어")) {
            return "ko";
        }
        return null;
    }

    /**
     * Sets the process-wide default locale and updates the base context's resources, so later
     * getString calls use the new language; a null code leaves both unchanged.
     */
    private void applyLocale(String languageCode) {
        if (languageCode != null) {
            Locale locale = new Locale(languageCode);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Theme and language changes relaunch through restartApp. Every change then reloads all
     * preferences, and text size, line thickness and time frame are pushed to the live graphs or
     * monitor.
     */
    private void registerPreferenceListener() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged
                    (SharedPreferences prefs, String key) {
                if (key.equals("stringPrefTheme") || key.equals("radioGroupLocality")) {
                    restartApp();
                }
                loadPreferences();
                if (key.equals("stringPrefGraphTextSize")) {
                    channelGraph.getGraphViewStyle().setTextSize(graphTextSize);
                    networkGraph.getGraphViewStyle().setTextSize(graphTextSize);

                }
                if (key.equals("stringPrefGraphThicknes")) {
                    if (networkMonitor != null) {
                        networkMonitor.setLineWidth(graphThickness);
                    }
                }
                if (key.equals("stringPrefTimeFrame")) {
                    if (networkMonitor != null) {
                        networkMonitor.setTimeFrame(timeFrameSeconds);
                    }
                }
            }
        };
        // Kept in a field because SharedPreferences holds registered listeners only weakly;
        // onDestroy unregisters this same instance.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = null;

    /**
     * Relaunches the package's launch activity with FLAG_ACTIVITY_CLEAR_TOP, which clears
     * activities above that target in the task.
     */
    private void restartApp() {
        Intent launchIntent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchIntent);
    }

    /**
     * Path used before Android 13: the first press closes an open drawer, a later press leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (!closeDrawerIfOpen()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Android 10 and later show the Wi-Fi panel action when there is room. Earlier versions
        // keep it in the menu but disabled, since openWifiPanel needs API 29.
        item = menu.findItem(R.id.action_wifi);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setEnabled(true);
        } else {
            item.setEnabled(false);
        }
        item = menu.findItem(R.id.action_donate);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home button first; every other item returns true whether or
        // not a case matched.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_preferences:
                openPreferences();
                break;
            case R.id.action_about:
                openAbout();
                break;
            case R.id.action_wifi:
                openWifiPanel();
                break;
            case R.id.action_donate:
                openDonate();
                break;
            case R.id.action_wifi_glossary:
                openWifiGlossary();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synchronises the toggle's indicator with the drawer's state once the activity has
        // restored its state.
        drawerToggle.syncState();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * A grant leads to location settings when system location is off. A denial opens this app's
     * details settings only for LOCATION_PERMISSION_REQUEST_ACTIVITY_TRIGGERED, the
     * location-button path; a denial from the startup dialog does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            boolean enabled = isLocationEnabled(this);
            if (!enabled) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }

        } else if (requestCode == LOCATION_PERMISSION_REQUEST_ACTIVITY_TRIGGERED) {
            Intent appSettingsIntent = new Intent();
            appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
            try {
                startActivity(appSettingsIntent);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }


    /**
     * Persists the current slider and checkbox values and stops any speed measurement before the
     * activity leaves the foreground.
     */
    @Override
    public void onPause() {
        saveSettings();
        if (speedMeasurer != null) {
            speedMeasurer.stopMeasuring();
        }
        super.onPause();
    }

    /**
     * Writes nine values. Several are stored as floats because loadPreferences reads them with
     * getFloat; storing one of them under another type would make that read throw
     * ClassCastException.
     */
    private void saveSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat("stringPrefGraphTextSize", graphTextSize);
        edit.putFloat("stringPrefGraphThicknes", graphThickness);
        edit.putFloat("stringPrefTimeFrame", timeFrameSeconds);
        edit.putInt("stringPrefChannelGraphZoom", channelGraphZoom);
        edit.putInt("stringPrefNetworkGraphZoom", networkGraphZoom);
        edit.putBoolean("prefChkBestChannelUseClassicNonOverlappingChannels", classicChannels);
        edit.putBoolean("prefChkBestChannelIgnoreExandedNetwork", ignoreExtendedNetwork);
        edit.putInt("prefSeekBestChannelsSensitivy", bestChannelSensitivity);
        edit.putInt("prefSeekTransparency", transparency);

        edit.apply();
    }

    /**
     * Stops the monitor, keeps its history for the next start and clears the field, so pause and
     * resume calls do nothing until onStart.
     */
    private void saveNetworksOnStop() {
        if (networkMonitor != null) {
            networkMonitor.stop();

            previousNetworks = networkMonitor.getHistory();
            networkMonitor = null;
        }
    }

    /**
     * Builds a new monitor on each onStart from the dashboard views and the current settings,
     * restores the saved history and runs it on the shared thread pool, so it does not wait behind
     * other AsyncTasks on the default serial executor.
     */
    public void startNetworkMonitor() {
        TextView channel = (TextView) findViewById(R.id.txtChannel);
        TextView receive = (TextView) findViewById(R.id.txtMonitor);
        TextView transmit = (TextView) findViewById(R.id.txtMnoTx);
        TextView signal = (TextView) findViewById(R.id.txtavgSignal);
        TextView linkSpeed = (TextView) findViewById(R.id.txtLinkSpeed);
        TextView downloadText = (TextView) findViewById(R.id.txtRxSpeed);
        TextView downloadSpeed = (TextView) findViewById(R.id.txtRxSpeed2);
        TextView connected = (TextView) findViewById(R.id.txtConnected);
        TextView aps = (TextView) findViewById(R.id.txtAps);
        TextView uploadText = (TextView) findViewById(R.id.txtTxSpeed);
        TextView band = (TextView) findViewById(R.id.txtAPBand);
        TextView frequency = (TextView) findViewById(R.id.txtFrequency);
        TextView errorRate = (TextView) findViewById(R.id.txtLinkErrorRate);
        TextView capabilities = (TextView) findViewById(R.id.txtCapabilities);
        TextView encryption = (TextView) findViewById(R.id.txtEncryption);
        TextView quality = (TextView) findViewById(R.id.txtLinkQuality);
        RatingBar ratingBar = (RatingBar) findViewById(R.id.QualityBar);

        networkMonitor = new NetworkMonitorTask(wifiInfo, receive, transmit, signal, linkSpeed, downloadText, downloadSpeed, connected, downloadMeter,
                uploadMeter, downloadBar, aps, this.getBaseContext(), channel, uploadText, band, frequency, errorRate, capabilities, encryption, networkGraph,
                chkShowHidden, channelGraph, chkFastestOnly, transparencyBar, radioChannel1, ratingBar, chkHideWpa2, chkHideWpa, graphThickness, quality,
                chkShowVisible, chkActiveOnly, networkList, theme, sensitivityBar,
                classicChannelsCheck, ignoreExtendedCheck, this, radioChannel6, chkConnectedOnly, radioBand24, radioBand5, radioBand6);
        networkMonitor.setRefreshInterval(refreshIntervalMs);
        networkMonitor.setDnsHost(dnsTestHost);
        networkMonitor.setColorMode(graphColors);
        networkMonitor.setTimeFrame(timeFrameSeconds);
        networkMonitor.setNetworkFilter(storedNetworks);

        networkMonitor.setHistory(previousNetworks);

        networkMonitor.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Wraps the scan settings in a new DeviceScanTask on the thread pool; an empty startIp and
     * netmask mean the default range.
     */
    private void startDeviceScan(String startIp, String netmask, boolean wideScan, int maxDevices) {
        MainActivity.DeviceScanTask task = new MainActivity.DeviceScanTask();
        task.setStartIp(startIp);
        task.setSubnetMask(netmask);
        task.setWideScan(wideScan);
        task.setMaxHosts(maxDevices);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * A new monitor starts on every onStart and is stopped again in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        startNetworkMonitor();
    }


    @Override
    public void onStop() {
        super.onStop();
        saveNetworksOnStop();
    }

    /**
     * Stops the monitor in case onStop did not, closes a showing progress dialog so its window is
     * not left attached, and unregisters the back callback and the preference listener.
     */
    @Override
    public void onDestroy() {
        saveNetworksOnStop();
        dismissProgressDialog();
        if (isAndroid13OrLater() && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroy();
    }

    /**
     * Computes and previews an IP range for the custom-range dialog. An invalid start address
     * cancels the task in onPreExecute, which ends in onCancelled and disables the scan button. A
     * successful result fills the count and first and last address fields.
     */
    private class RangeComputeTask extends AsyncTask {
        String startIp;
        String netmask;
        final EditText countField;
        final EditText firstIpField;
        final EditText lastIpField;
        Button actionButton;
        TextView resultView;
        boolean fullRange;

        private RangeComputeTask(String startIp, String netmask, Button actionButton, TextView resultView, EditText countField, EditText firstIpField, EditText lastIpField, boolean fullRange) {
            this.startIp = startIp;
            this.netmask = netmask;
            this.countField = countField;
            this.firstIpField = firstIpField;
            this.lastIpField = lastIpField;
            this.actionButton = actionButton;
            this.resultView = resultView;
            this.fullRange = fullRange;

        }

        private void clearFields() {
            countField.setText("");
            firstIpField.setText("");
            lastIpField.setText("");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This dialog can be closed only through its cancel button, which cancels the task.
            progressDialog = createProgressDialog();
            progressDialog.setMessage(getString(R.string.compute_range_execute));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);

            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RangeComputeTask.this.cancel(true);
                }
            });
            progressDialog.show();
            // Earlier results are cleared before computing, so a failed computation never leaves
            // old numbers on screen.
            clearFields();
            // Cancelling here, before the work is queued, means the computation never starts and
            // the task ends in onRangeCancelled.
            if (!ScanConfig.isValidIp(startIp)) {
                Toast.makeText(MainActivity.this, getString(R.string.compute_range_invalid_cant_compute), Toast.LENGTH_SHORT).show();
                this.cancel(true);
            }
        }

        protected String[] computeIpRange(String... params) {
            if (this.isCancelled()) {
                return null;
            }
            return ScanConfig.computeRange(startIp, netmask, fullRange);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return computeIpRange((String[]) params);
        }

        @Override
        protected void onCancelled(Object o) {
            onRangeCancelled((String[]) o);
        }

        @Override
        protected void onPostExecute(Object o) {
            showRangeResult((String[]) o);
        }

        protected void onRangeCancelled(String[] range) {
            actionButton.setEnabled(false);
            dismissProgressDialog();
        }

        /**
         * A null range counts as invalid and disables the scan button; an empty one asks the user
         * to fill the fields. Otherwise it shows the count and end addresses and warns when the
         * range holds more than 1000 addresses, for example 1,022 entries.
         */
        protected void showRangeResult(String[] range) {
            dismissProgressDialog();
            if (range == null) {
                Toast.makeText(MainActivity.this, getString(R.string.compute_range_invalid), Toast.LENGTH_SHORT).show();
                actionButton.setEnabled(false);
                return;
            }
            if (range.length == 0) {
                Toast.makeText(MainActivity.this, getString(R.string.check_fields_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            countField.setText(String.format("%s", range.length));
            firstIpField.setText(String.format("%s", range[0]));
            lastIpField.setText(String.format("%s", range[range.length - 1]));
            int maxDevices = 1000;
            if (range.length > maxDevices) {
                resultView.setText(getString(R.string.compute_range_warning));
                resultView.setTextColor(getResources().getColor(R.color.colorWarning));
            } else {
                resultView.setText("");
            }

            // The scan button in the range dialog is enabled only here, and only when isProVersion
            // returns true.
            if (isProVersion()) {
                actionButton.setEnabled(true);
            } else {
                actionButton.setEnabled(false);
            }
        }
    }

    /**
     * Scans a range of IP addresses for live hosts on a 100-thread pool and returns a sorted list
     * of DeviceEntry objects. Each address is probed by ping, NetBIOS and an HTTP check, then
     * given a MAC, vendor, type status and note from several sources. Cancel discards the results;
     * Stop keeps what was gathered and still shows the list.
     */
    public class DeviceScanTask extends AsyncTask {
        /**
         * Created in scanNetwork and also read by the dialog buttons on the UI thread to stop
         * pending probes.
         */
        ThreadPoolExecutor executor;
        /**
         * Set only by the Stop button, so handleCancelledResult can tell Stop (show the partial
         * list) from Cancel (drop it).
         */
        boolean stopRequested = false;
        String subnetMask = "";
        String startIp = "";
        boolean wideScan = false;
        int maxHosts = 254;
        /**
         * Counts entries marked enabled, which are the MAC addresses recorded for the first time
         * during this scan.
         */
        int activeHostCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = createProgressDialog();
            // The horizontal bar counts completed addresses, shown as "IP: done/total".
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            // maxHosts is only the starting maximum; updateProgress replaces it with the real
            // range length.
            progressDialog.setMax(maxHosts);
            progressDialog.setCanceledOnTouchOutside(false);
            // Cancel, dismiss and Stop all cancel the task and shut the pool down with a zero
            // wait, so unless the pool has already terminated, shutdownNow interrupts running
            // probes at once without blocking the UI thread.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DeviceScanTask.this.cancel(true);
                    shutdownExecutor(0L);
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    DeviceScanTask.this.cancel(true);
                    shutdownExecutor(0L);
                }
            });
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_stop), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    stopRequested = true;
                    DeviceScanTask.this.cancel(true);
                    shutdownExecutor(0L);
                }
            });

            progressDialog.setProgressNumberFormat("IP: %1$d/%2$d");
            // Monitoring is paused for the scan; the devices dialog buttons or
            // handleCancelledResult resume it.
            pauseMonitoring();
            progressDialog.show();
        }

        @Override
        protected void onCancelled(Object o) {
            // Receives whatever doInBackground returned after cancellation, which may be null.
            handleCancelledResult((ArrayList) o);
        }

        @Override
        protected void onPostExecute(Object o) {
            showScanResults((ArrayList) o);
        }

        @Override
        protected void onCancelled() {
            resumeMonitoring();
        }

        /**
         * After Stop with a list, shows the partial results; after Cancel, or Stop with no list,
         * it only restarts monitoring.
         */
        protected void handleCancelledResult(ArrayList result) {
            if (stopRequested && result != null) {
                showDevicesDialog(result);
            } else {
                resumeMonitoring();
            }
        }

        protected void showScanResults(ArrayList result) {
            showDevicesDialog(result);
        }

        /**
         * Runs on the AsyncTask thread and blocks until the pool finishes or times out. UPnP and
         * zero-conf discovery start first so their answers are available when workers look up
         * names and MACs. An empty address list returns an empty result at once.
         */
        protected ArrayList scanNetwork(String... params) {
            final List<DeviceEntry> syncedResults = Collections.synchronizedList(new ArrayList<>());
            getApplicationInfo();
            final long maxTimeoutForThreads;

            deviceScanHelper.startScan();
            nameLookup.startDiscovery();
            ArrayList result = new ArrayList();
            if (isProVersion()) {
                ArrayAdapterConnectedDevices.migrateHostPrefs(MainActivity.this);
            }
            // An empty startIp and subnetMask select the default range built from the gateway and
            // the device's netmask.
            ScanConfig config = createScanConfig(true, startIp, subnetMask, wideScan);
            if (config.getIpList() == null || config.getIpList().length == 0) {
                nameLookup.stopDiscovery();
                return result;
            }

            final String[] ipList = config.getIpList();

            // The vendor database and the saved host list are opened once and shared by all
            // workers.
            final VendorDatabaseHelper vendorLookup = new VendorDatabaseHelper(MainActivity.this);
            vendorLookup.prepareDatabase();
            final ArrayList dbMatches = ArrayAdapterConnectedDevices.loadHosts(MainActivity.this);

            final long keepAliveSeconds;
            // Ranges over 1000 addresses get 30 minutes both as idle keep-alive and as the final
            // wait; smaller ones get 60 s keep-alive and a 20 s wait before any remaining probes
            // are forced to stop.
            if (config.getIpList().length > 1000) {
                keepAliveSeconds = 60 * 30;
                maxTimeoutForThreads = 60 * 30;
            } else {
                keepAliveSeconds = 60;
                maxTimeoutForThreads = 20;
            }
            // Core and maximum size are both 100, so up to 100 addresses are probed at once and
            // the rest wait in the unbounded queue.
            executor = new ThreadPoolExecutor(100, 100, keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            for (final String ipString : ipList) {
                // Stops submitting once a button has shut the pool down or the task is cancelled;
                // addresses not yet submitted are never probed.
                if (executor.isShutdown() || isCancelled()) {
                    break;
                }
                // The address is passed as the thread name and read back with getThreadName; the
                // object only runs as a task on the pool.
                NamedThread sendIpToScan = new NamedThread(ipString) {
                    @Override
                    public void run() {
                        boolean addToResult = false;
                        String ip = this.getThreadName();
                        DeviceEntry entry = new DeviceEntry();
                        try {
                            entry.setAddress(ip);
                            InetAddress address = InetAddress.getByName(ip);
                            long timerStart = System.currentTimeMillis();
                            // Reachability is tried for 700 ms. Latency is recorded only when the
                            // host answers, so unreachable hosts keep their default ping time.
                            boolean reachable = isReachable(address, 700);

                            if (reachable) {
                                entry.setPingTime(System.currentTimeMillis() - timerStart);
                            }

                            // A NetBIOS name counts as presence too, so hosts that ignore ping can
                            // still be listed.
                            HostInfo info = resolveNetbios(ip);
                            boolean isNetbiosReachable = hasText(info.hostName);
                            WebCheck httpCheck = new WebCheck(ip);

                            // A host is listed when any one of ping, NetBIOS or the HTTP check
                            // responds.
                            addToResult = reachable || isNetbiosReachable || httpCheck.isAvailable();

                            if (addToResult) {

                                // Status codes assigned here: 1 for the gateway, overridden by 3
                                // when NetBIOS gave a name, and 0 for this device further down.
                                if (ip.equals(wifiInfo.getGateway())) {
                                    entry.setStatus(1);
                                }

                                if (isNetbiosReachable) {
                                    entry.setStatus(3);
                                }

                                // A reverse lookup that returns the address itself gives no name;
                                // only a different result is stored.
                                String name = address.getCanonicalHostName();
                                if (!entry.getAddress().equals(name)) {
                                    entry.setName(name);
                                }

                                String label;
                                // This device takes its MAC from wifiInfo; when that is empty, the
                                // fixed marker string stands in, and the ping time is forced to 0.
                                if (entry.getAddress().equals(wifiInfo.getIpAddress())) {
                                    label = wifiInfo.getLocalMacAddress();
                                    if (label.isEmpty()) {
                                        entry.setMac("THIS_DEVICE_MAC");
                                    } else {
                                        entry.setMac(label);
                                    }
                                    entry.setStatus(0);
                                    entry.setPingTime(0L);
                                } else {
                                    label = httpCheck.getMacAddress();
                                    // A host seen only through NetBIOS, without a ping answer and
                                    // without an HTTP MAC, is dropped. Returning here also skips
                                    // the progress update below, which later updates make up
                                    // because they read the pool's completed count.
                                    if (isNetbiosReachable && !reachable && (label == null || label.isEmpty())) {
                                        return;
                                    }
                                    entry.setMac(label);
                                }

                                // MAC sources are tried in order: HTTP check, then NetBIOS, then
                                // zero-conf discovery.
                                if (entry.getMac().isEmpty() && !info.macAddress.isEmpty()) {
                                    entry.setMac(info.macAddress);
                                }

                                if (entry.getMac().isEmpty()) {
                                    String macFromNsd = nameLookup.findZeroConfMac(entry);
                                    if (!macFromNsd.isEmpty()) {
                                        entry.setMac(macFromNsd);
                                    }
                                }
                                // The broadcast address never identifies one device, so such
                                // entries are dropped.
                                if (entry.getMac().equals("ff:ff:ff:ff:ff:ff")) {
                                    return;
                                }
                                if (entry.getMac() != null) {
                                    // The vendor lookup uses the first three octets in upper case
                                    // with dashes; for example, a4:5e:60:12:34:56 becomes
                                    // A4-5E-60.
                                    entry.setManufacturer(vendorLookup.lookupVendor(vendorPrefixOf(entry.getMac())));
                                }

                                // Only devices not already typed as this device (0) or the gateway
                                // (1) are probed with hasPrinterPort, which sets status 2 on
                                // success.
                                if (!entry.isStatusZero() && !entry.isStatusOne()) {
                                    if (DeviceHeuristicsKt.hasPrinterPort(entry.getAddress(), 500)) {
                                        entry.setStatus(2);
                                    }
                                }

                                // Note source: the device model for this device, otherwise the
                                // NetBIOS name, or failing that the result of probeAuthRealm.
                                if (entry.getAddress().equals(wifiInfo.getIpAddress())) {
                                    entry.setNote(Build.MODEL);
                                } else {
                                    if (!hasText(info.hostName)) {
                                        entry.setNote(DeviceHeuristicsKt.probeAuthRealm(ip, 500));
                                    } else {
                                        entry.setNote(info.hostName);
                                    }
                                }

                                // refine the device type from the vendor name
                                if (entry.getManufacturer() != null) {
                                    // Only status 4, a value none of the rules above assigns, and
                                    // status 3 are refined. For status 4, phone vendors give 5, or
                                    // 10 when isAppleManufacturer also matches; then
                                    // isIntelManufacturer gives 3, router vendors 1,
                                    // isRaspberryManufacturer 12 and isAmazonManufacturer 14. For
                                    // status 3, NAS vendors give 7 and isAppleManufacturer 11.
                                    if (entry.getStatus() == 4) {
                                        if (DeviceHeuristicsKt.isPhoneManufacturer(entry.getManufacturer())) {
                                            if (DeviceHeuristicsKt.isAppleManufacturer(entry.getManufacturer())) {
                                                entry.setStatus(10);
                                            } else {
                                                entry.setStatus(5);
                                            }
                                        } else if (DeviceHeuristicsKt.isIntelManufacturer(entry.getManufacturer())) {
                                            entry.setStatus(3);
                                        } else if (DeviceHeuristicsKt.isRouterManufacturer(entry.getManufacturer())) {
                                            entry.setStatus(1);
                                        } else if (DeviceHeuristicsKt.isRaspberryManufacturer(entry.getManufacturer())) {
                                            entry.setStatus(12);
                                        } else if (DeviceHeuristicsKt.isAmazonManufacturer(entry.getManufacturer())) {
                                            entry.setStatus(14);
                                        }
                                    } else if (entry.getStatus() == 3) {
                                        if (DeviceHeuristicsKt.isNasManufacturer(entry.getManufacturer())) {
                                            entry.setStatus(7);
                                        } else if (DeviceHeuristicsKt.isAppleManufacturer(entry.getManufacturer())) {
                                            entry.setStatus(11);
                                        }
                                    }
                                }
                                // refine the device type from the host name
                                if (!entry.getName().isEmpty() && entry.getStatus() == 4) {
                                    // Name-based refinement applies only if the vendor step left
                                    // the status at 4; the first matching test wins, so a
                                    // phone-like name gives 5 even if it would also match a later
                                    // test.
                                    if (DeviceHeuristicsKt.isPhoneName(entry.getName())) {
                                        entry.setStatus(5);
                                    } else if (DeviceHeuristicsKt.isAsusRouterName(entry.getName())) {
                                        entry.setStatus(1);
                                    } else if (DeviceHeuristicsKt.isNasHost(entry.getName())) {
                                        entry.setStatus(7);
                                    } else if (DeviceHeuristicsKt.isRobotVacuumHost(entry.getName())) {
                                        entry.setStatus(20);
                                    } else if (DeviceHeuristicsKt.isCSeriesHost(entry.getName())) {
                                        entry.setStatus(9);
                                    } else if (DeviceHeuristicsKt.hasDkApiHost(entry.getName())) {
                                        entry.setStatus(13);
                                    } else if (DeviceHeuristicsKt.isLgWebOsHost(entry.getName())) {
                                        entry.setStatus(8);
                                    }
                                }

                                // A match in the saved host list wins: its non-empty note replaces
                                // the guessed one, and unless its status is six, its status is
                                // copied and the entry's priority raised to the maximum.
                                DeviceEntry dbMatch = ArrayAdapterConnectedDevices.findHost(dbMatches, entry);
                                if (dbMatch != null) {
                                    if (dbMatch.getNote() != null && !dbMatch.getNote().isEmpty()) {
                                        entry.setNote(dbMatch.getNote());
                                    }
                                    if (!dbMatch.isStatusSix()) {
                                        entry.setStatus(dbMatch.getStatus());
                                        entry.setPriorityMax();
                                    }
                                }

                                // Looks the MAC up as many as 21 times in a row while the result
                                // is null; after that the address is treated as new.
                                DeviceEntry dbEntry = deviceDatabase.findByMac(entry.getMac());
                                int tries = 0;
                                while (dbEntry == null && tries < 20) {
                                    dbEntry = deviceDatabase.findByMac(entry.getMac());
                                    tries++;
                                }
                                // A known MAC keeps its first-seen time and is marked not enabled.
                                // A new one is inserted asynchronously with the current time and
                                // marked enabled, which activeHostCount later counts.
                                if (dbEntry != null && !dbEntry.getFirstSeenTimeStamp().isEmpty()) {
                                    entry.setFirstSeenTimeStamp(dbEntry.getFirstSeenTimeStamp());
                                    entry.setEnabled(false);
                                } else {
                                    ContentValues values = new ContentValues();
                                    values.put("mac", entry.getMac());
                                    String date =
                                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                                    values.put("timestamp", date);
                                    queryHandler.startInsert(-1, null,
                                            MyContentProvider.contentUri,
                                            values);
                                    entry.setFirstSeenTimeStamp(date);
                                    entry.setEnabled(true);
                                }
                                // UPnP names, then zero-conf names, fill the note only when every
                                // earlier source left it empty.
                                if (entry.getNote().isEmpty()) {
                                    String note = deviceScanHelper.findUpnpName(entry);
                                    if (!note.isEmpty()) {
                                        entry.setNote(note);
                                    } else {
                                        note = nameLookup.findZeroConfName(entry);
                                        if (!note.isEmpty()) {
                                            entry.setNote(note);
                                        }
                                    }
                                }
                            }

                        } catch (UnknownHostException ignored) {
                            // getByName with a numeric address normally needs no lookup; a failure
                            // still reaches the progress update below, with addToResult false.
                            ignored.printStackTrace();
                        }
                        // Reports the total and the pool's completed count; the current task is
                        // not yet complete, so the count trails by one until the next update.
                        DeviceScanTask.this.publishProgress(new Integer[]{ipList.length, (int) executor.getCompletedTaskCount()});
                        // Results arriving after the progress dialog was closed are discarded, so
                        // a cancelled scan does not keep adding to the list.
                        if (addToResult && progressDialog.isShowing()) {
                            syncedResults.add(entry);
                        }
                    }
                };
                executor.execute(sendIpToScan);
            }
            // Orderly shutdown: queued probes still run, and after maxTimeoutForThreads seconds
            // any that remain are interrupted and the queue purged.
            shutdownExecutor(maxTimeoutForThreads);

            // Null entries are skipped, and entries marked enabled are counted as newly seen
            // devices.
            for (final DeviceEntry entry : syncedResults) {
                if (entry != null) {
                    result.add(entry);
                    if (entry.isEnabled()) {
                        activeHostCount++;
                    }
                }
            }
            // Sorted by DeviceEntry's natural order before display.
            Collections.sort(result);
            vendorLookup.close();
            nameLookup.stopDiscovery();
            return result;
        }

        /**
         * Takes the first eight characters, upper-cased, with colons turned into dashes; a shorter
         * string is used whole.
         */
        private String vendorPrefixOf(String mac) {
            return mac.substring(0, Math.min(mac.length(), 8)).toUpperCase().replace(":", "-");
        }

        /**
         * Sets the library's global timeouts to 300 ms on every call, then looks up all NetBIOS
         * names for the address. The first name becomes hostName, and a second lookup supplies
         * that record's MAC. Lookup failures and null results leave the empty defaults in place.
         */
        private HostInfo resolveNetbios(String ip) {
            HostInfo hostInfo = new HostInfo();
            Config.setProperty("jcifs.smb.client.soTimeout", "300");
            Config.setProperty("jcifs.smb.client.responseTimeout", "300");
            Config.setProperty("jcifs.netbios.soTimeout", "300");
            Config.setProperty("jcifs.netbios.retryTimeout", "300");

            try {
                NbtAddress[] names = NbtAddress.getAllByAddress(ip);
                if (names.length > 0) {
                    hostInfo.hostName = names[0].getHostName();
                    names = NbtAddress.getAllByAddress(ip);
                    StringBuilder sb = new StringBuilder(18);
                    try {
                        for (byte b : names[0].getMacAddress()) {
                            if (!sb.toString().isEmpty()) {
                                sb.append(':');
                            }
                            // %02x on a byte prints its unsigned value, so (byte) 0xAB becomes
                            // "ab"; six bytes give 17 characters.
                            sb.append(String.format("%02x", b));
                        }
                        final String mac = sb.toString();
                        // The formatted address is kept only when it has the 17-character form and
                        // is not the zero address.
                        if (!mac.equals("00:00:00:00:00:00") && isValidMac(mac)) {
                            hostInfo.macAddress = sb.toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (UnknownHostException | NullPointerException e) {
                e.printStackTrace();
            }
            return hostInfo;
        }

        /**
         * Checks length only: 17 characters, the size of six colon-separated pairs.
         */
        private Boolean isValidMac(String macAddress) {
            if (macAddress != null && macAddress.length() == 17) {
                return true;
            }
            return false;
        }

        private boolean hasText(String value) {
            return value != null && !value.isEmpty();
        }

        /**
         * Any IO error or null address counts as unreachable.
         */
        private boolean isReachable(InetAddress address, int reachableTimeoutMs) {
            try {
                return address.isReachable(reachableTimeoutMs);
            } catch (IOException | NullPointerException ignored) {
                ignored.printStackTrace();
            }
            return false;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return scanNetwork((String[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }

        /**
         * The maximum is reset on every update because the real range length is known only inside
         * scanNetwork.
         */
        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
            int rangeLength = values[0];
            int scannedIps = values[1];
            // Updates that arrive after the dialog was closed are ignored.
            if (progressDialog.isShowing()) {
                progressDialog.setMax(rangeLength);
                progressDialog.setProgress(scannedIps);
            }
        }

        public void setWideScan(boolean wideScan) {
            this.wideScan = wideScan;
        }

        public void setMaxHosts(int maxHosts) {
            this.maxHosts = maxHosts;
        }

        /**
         * Synchronized so the UI buttons and the background thread do not shut the pool down at
         * the same moment. A zero wait returns from awaitTermination at once and forces
         * shutdownNow; a positive wait blocks the caller for up to that many seconds.
         */
        private synchronized void shutdownExecutor(Long maxTimeout) {
            if (executor == null) {
                return;
            }
            executor.shutdown();
            try {
                if (!executor.awaitTermination(maxTimeout, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    executor.purge();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void setSubnetMask(String subnetMask) {
            this.subnetMask = subnetMask;
        }

        public void setStartIp(String startIp) {
            this.startIp = startIp;
        }

        /**
         * Defaults are empty strings, so callers can test isEmpty without null checks.
         */
        class HostInfo {
            String hostName = "";
            String macAddress = "";
        }

        /**
         * Does nothing if the activity is already destroyed. Close resumes monitoring; the
         * negative button opens the custom range dialog, whose own buttons resume monitoring;
         * share needs an active transport and isProVersion.
         */
        private void showDevicesDialog(ArrayList result) {
            if (isDestroyed()) {
                return;
            }
            AlertDialog.Builder dialog = createAlertDialogBuilder();
            ArrayAdapterConnectedDevices adapter;
            // The light theme gets the light row layout; dark and flat share the other layout and
            // pass the theme on.
            if (theme.equals("light")) {
                adapter =
                        new ArrayAdapterConnectedDevices(MainActivity.this,
                                R.layout.device_item_light, result, wifiInfo, "light");
            } else {
                adapter = new ArrayAdapterConnectedDevices(MainActivity.this,
                        R.layout.device_item, result, wifiInfo, theme);
            }
            // A null result is shown as zero devices in the title.
            int devicesCount = (result != null) ? result.size() : 0;
            dialog.setTitle(String.format("%s (%s)", getResources().getString(R.string.devices_dialog_title),
                    devicesCount));
            View dialogView = getLayoutInflater().inflate(R.layout.scan_dialog, null);
            dialog.setView(dialogView);
            ListView listView = (ListView) dialogView.findViewById(R.id.scan_list);
            listView.setAdapter(adapter);

            dialog.setPositiveButton(getString(R.string.close_network_list),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            resumeMonitoring();
                        }
                    });
            dialog.setNegativeButton(getString(R.string.set_custom_ip_range_on_devices_list),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (wifiInfo.hasActiveTransport()) {
                                logEvent("set_custom_network_range");
                                showRangeDialog();
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_connection_unavailable), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            dialog.setNeutralButton(getString(R.string.share_network_list),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (wifiInfo.hasActiveTransport()) {
                                if (isProVersion()) {
                                    shareNetworkReport(result);
                                } else {
                                    Toast.makeText(MainActivity.this, getString(R.string.check_action_for_pro), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_connection_unavailable), Toast.LENGTH_SHORT).show();

                            }
                            resumeMonitoring();
                        }
                    });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DeviceScanTask.this.cancel(true);
                    resumeMonitoring();
                }
            });
            dialog.show();
            // The progress dialog is dismissed only after the results dialog is shown, so one of
            // the two is always on screen.
            dismissProgressDialog();
        }

    }

    /**
     * Starts a Wi-Fi scan, reads the cached results sorted by SignalComparator and shows them in a
     * themed list with the connected access point scrolled into view. Monitoring stays paused
     * until the dialog is closed, shared or cancelled.
     */
    public class NetworksListTask extends AsyncTask {

        protected ArrayList loadNetworks(String... params) {
            wifiInfo.startScan();
            ArrayList result = wifiInfo.buildScanCache().getResults();
            Collections.sort(result, new SignalComparator());
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = createProgressDialog();
            progressDialog.setMessage(getResources().getString(R.string.scan_wait_msg));
            progressDialog.setCancelable(true);
            // Cancelling the wait dialog cancels the task and resumes monitoring here, since
            // onPostExecute will not run to show the list.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    NetworksListTask.this.cancel(true);
                    dismissProgressDialog();
                    resumeMonitoring();
                }
            });
            pauseMonitoring();
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadNetworks((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showNetworksDialog((ArrayList) result);
        }

        protected void showNetworksDialog(ArrayList result) {
            if (isDestroyed()) {
                return;
            }
            AlertDialog.Builder dialog = createAlertDialogBuilder();
            ArrayAdapterNetworks adapter;
            if (theme.equals("light")) {
                adapter =
                        new ArrayAdapterNetworks(MainActivity.this,
                                R.layout.network_item_light, result, wifiInfo, "light");
            } else {
                adapter = new ArrayAdapterNetworks(MainActivity.this,
                        R.layout.network_item, result, wifiInfo, theme);
            }
            int networkCount = 0;
            if (result != null) {
                networkCount = result.size();
            }
            dialog.setTitle(String.format("%s (%s)", getResources().getString(R.string.network_dialog_title),
                    networkCount));
            // An empty scan shows an explanatory title and message instead of the list view.
            if (result.size() == 0) {
                dialog.setTitle(getString(R.string.scan_results_empty_dialog_title));
                dialog.setMessage(getString(R.string.scan_results_empty_dialog_body));
            } else {
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.scan_dialog,
                        null);

                dialog.setView(dialogView);
                ListView listView = (ListView) dialogView.findViewById(R.id.scan_list);
                listView.setAdapter(adapter);
                // findSelectedIndex returns -1 when the connected BSSID is not in the list.
                listView.setSelection(findSelectedIndex(result));
            }
            dialog.setPositiveButton(getString(R.string.close_network_list),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            resumeMonitoring();
                        }
                    });
            dialog.setNeutralButton(getString(R.string.share_network_list),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            if (isProVersion()) {
                                shareNetworkListReport(result);
                            } else {
                                Toast.makeText(MainActivity.this, getString(R.string.check_action_for_pro), Toast.LENGTH_SHORT).show();
                            }
                            resumeMonitoring();
                        }
                    });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    NetworksListTask.this.cancel(true);
                    resumeMonitoring();
                }
            });

            dialog.show();
            dismissProgressDialog();
        }

        /**
         * Linear search by BSSID; returns the first match or -1.
         */
        private int findSelectedIndex(ArrayList list) {
            String currentBssid = wifiInfo.getBssid();

            for (int i = 0; i < list.size(); ++i) {
                WifiInfoHelper.AccessPoint point = (WifiInfoHelper.AccessPoint) list.get(i);
                String bssid = point.getBssid();
                if (bssid.equals(currentBssid)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Runs the same scan as NetworksListTask and shows the results with the stored-networks
     * adapter; it does not pause monitoring. Closing re-reads the saved semicolon-separated list
     * and applies it as the monitor's filter; the neutral button removes the saved list and clears
     * the filter.
     */
    public class StoredNetworksTask extends AsyncTask {

        protected ArrayList loadStoredNetworks(String... params) {
            wifiInfo.startScan();
            ArrayList result = wifiInfo.buildScanCache().getResults();
            Collections.sort(result, new SignalComparator());
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = createProgressDialog();
            progressDialog.setMessage(getResources().getString(R.string.scan_wait_msg));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    StoredNetworksTask.this.cancel(true);
                    dismissProgressDialog();
                }
            });
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadStoredNetworks((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showStoredNetworksDialog((ArrayList) result);
        }

        protected void showStoredNetworksDialog(ArrayList result) {
            if (isDestroyed()) {
                return;
            }
            AlertDialog.Builder dialog = createAlertDialogBuilder();
            StoredNetworksAdapter adapter;

            if (theme.equals("light")) {
                adapter =
                        new StoredNetworksAdapter(MainActivity.this,
                                R.layout.network_item_stored_light, result, wifiInfo, "light");
            } else {
                adapter = new StoredNetworksAdapter(MainActivity.this,
                        R.layout.network_item_stored, result, wifiInfo, "dark");
            }
            // The title has no count, unlike the other lists.
            dialog.setTitle(MainActivity.this.getResources().getString(R.string.stored_networks_dialog_title));

            LayoutInflater inflaterNetworks = getLayoutInflater();
            View dialogView = inflaterNetworks.inflate(R.layout.scan_dialog,
                    null);

            dialog.setView(dialogView);

            ListView listViewNetworks = (ListView) dialogView.findViewById(R.id.scan_list);
            listViewNetworks.setAdapter(adapter);
            listViewNetworks.setSelection(findSelectedIndex(result));
            dialog.setPositiveButton(getString(R.string.close_network_list),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            String storedNetworks = prefs.getString("pref_stored_networks", "");
                            if (!storedNetworks.isEmpty()) {
                                // Updates both the field and the running monitor; an empty
                                // preference clears the monitor's filter instead.
                                MainActivity.this.storedNetworks = Arrays.asList(storedNetworks.split(";"));
                                if (networkMonitor != null) {
                                    networkMonitor.setNetworkFilter(MainActivity.this.storedNetworks);
                                }
                            } else {
                                if (networkMonitor != null) {
                                    networkMonitor.setNetworkFilter(null);
                                }

                            }
                        }
                    });
            dialog.setNeutralButton(getString(R.string.network_monitor_no_filter),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            // Removes the key rather than storing an empty value; loadPreferences
                            // treats both the same way, as no filter.
                            prefs.edit().remove("pref_stored_networks").apply();
                            if (networkMonitor != null) {
                                networkMonitor.setNetworkFilter(null);
                            }
                        }
                    });
            dialog.show();

            dismissProgressDialog();
        }

        private int findSelectedIndex(ArrayList list) {
            String currentBssid = wifiInfo.getBssid();
            for (int i = 0; i < list.size(); ++i) {
                WifiInfoHelper.AccessPoint point = (WifiInfoHelper.AccessPoint) list.get(i);
                String bssid = point.getBssid();
                if (bssid.equals(currentBssid)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Runs a sequence of connection checks and shows them as rows: link rate, latency, signal,
     * multicast, security and interference. buildItems starts a separate thread and returns the
     * list at once, so the dialog opens while rows are still arriving; each check posts a loading
     * row, then replaces it with its result.
     */
    public class AnalysisTask extends AsyncTask {
        private Context context;
        SimpleAdapter adapter;
        String[] from = {"image", "text"};
        int[] to = {R.id.list_image, R.id.analysis_text};
        /**
         * Bound to the main looper, so runOnUiAndWait can hand list changes to the UI thread.
         */
        Handler mainHandler = new Handler(getMainLooper());

        public AnalysisTask(Context context) {
            this.context = context;
        }

        /**
         * Runs a list change and notifyDataSetChanged on the main thread and blocks the calling
         * thread until both are done, so the adapter's list changes only on the UI thread and the
         * steps land in order. An interrupt restores the flag and stops waiting. Calling it from
         * the main thread itself would deadlock.
         */
        private void runOnUiAndWait(final Runnable runnable) {
            final CountDownLatch latch = new CountDownLatch(1);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                    adapter.notifyDataSetChanged();
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The wait dialog can't be cancelled by touching outside; its cancel button only
            // resumes monitoring.
            progressDialog = createProgressDialog();
            progressDialog.setMessage(context.getResources().getString(R.string.analysis_wait_msg));
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resumeMonitoring();
                }
            });
            pauseMonitoring();
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return buildItems((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResultDialog((ArrayList) result);
        }

        /**
         * Each of the five add…Row helpers appends the same blue loading row; the result step that
         * follows removes the last row and adds its own.
         */
        private void addInterferenceRow(ArrayList<HashMap<String, String>> items) {
            HashMap<String, String> loadingInfo = new HashMap<String, String>();
            loadingInfo.put("text", context.getString(R.string.analysis_wait_loading));
            loadingInfo.put("image", Integer.toString(R.drawable.icon_bullet_blue));
            items.add(loadingInfo);
        }

        private void addLatencyRow(ArrayList<HashMap<String, String>> items) {
            HashMap<String, String> loadingInfo = new HashMap<String, String>();
            loadingInfo.put("text", context.getString(R.string.analysis_wait_loading));
            loadingInfo.put("image", Integer.toString(R.drawable.icon_bullet_blue));
            items.add(loadingInfo);
        }

        private void addSignalRow(ArrayList<HashMap<String, String>> items) {
            HashMap<String, String> loadingInfo = new HashMap<String, String>();
            loadingInfo.put("text", context.getString(R.string.analysis_wait_loading));
            loadingInfo.put("image", Integer.toString(R.drawable.icon_bullet_blue));
            items.add(loadingInfo);
        }

        private void addMulticastRow(ArrayList<HashMap<String, String>> items) {
            HashMap<String, String> loadingInfo = new HashMap<String, String>();
            loadingInfo.put("text", context.getString(R.string.analysis_wait_loading));
            loadingInfo.put("image", Integer.toString(R.drawable.icon_bullet_blue));
            items.add(loadingInfo);
        }

        private void addSecurityRow(ArrayList<HashMap<String, String>> items) {
            HashMap<String, String> loadingInfo = new HashMap<String, String>();
            loadingInfo.put("text", context.getString(R.string.analysis_wait_loading));
            loadingInfo.put("image", Integer.toString(R.drawable.icon_bullet_blue));
            items.add(loadingInfo);
        }

        /**
         * The adapter is created before the analyser thread starts, so every later
         * notifyDataSetChanged has a target, and it is assigned before onPostExecute reads it.
         */
        protected ArrayList buildItems(String... params) {
            final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
            if (isDarkTheme(theme)) {
                adapter = new SimpleAdapter(MainActivity.this.getBaseContext(), items,
                        R.layout.analysis_row, from, to);
            } else {
                adapter = new SimpleAdapter(MainActivity.this.getBaseContext(), items,
                        R.layout.analysis_row_light, from, to);
            }
            // each result row replaces the preceding "loading" row
            Thread analyserThread = new Thread() {
                @Override
                public void run() {
                    HashMap<String, String> wifiInfoItem = new HashMap<String, String>();
                    if (wifiInfo.hasActiveTransport()) {
                        wifiInfoItem.put("text", context.getString(R.string.analysis_wait_loading));
                        wifiInfoItem.put("image", Integer.toString(R.drawable.icon_bullet_blue));
                        runOnUiAndWait(new Runnable() {
                            @Override
                            public void run() {
                                // A copy of the loading row is added; the rate result replaces it
                                // as the last row.
                                items.add(new HashMap(wifiInfoItem));
                            }
                        });

                        HashMap<String, String> rateInfo = new HashMap<String, String>();
                        int linkSpeed = wifiInfo.getLinkSpeed();
                        if (wifiInfo.isLowRate(linkSpeed)) {
                            // Half the effective bandwidth, rounded; for example, 80 gives 40.
                            long maxRateMbps = Math.round(wifiInfo.getEffectiveBandwidth() * 0.5);

                            rateInfo.put("text", context.getString(R.string.analysis_warning_rate, linkSpeed, wifiInfo.getEffectiveBandwidth(), maxRateMbps));
                            rateInfo.put("image", Integer.toString(R.drawable.icon_error_red));
                        } else {
                            String infoText = context.getString(R.string.analysis_info_rate, linkSpeed);

                            // Adds an explanation when an access point is connected; Wi-Fi 6 from
                            // Android 11, or Wi-Fi 7 from Android 13, replaces it with a
                            // standard-specific line.
                            if (wifiInfo.hasConnectedAp()) {
                                infoText = String.format("%s\n%s", context.getString(R.string.analysis_info_rate, linkSpeed), context.getString(R.string.analysis_info_rate_explain));

                                WifiInfoHelper.AccessPoint connectedAp = wifiInfo.getCurrentScanResult();
                                int version = Build.VERSION.SDK_INT;
                                if (version >= Build.VERSION_CODES.R && connectedAp != null && connectedAp.getWifiStandard() == ScanResult.WIFI_STANDARD_11AX) {
                                    infoText = String.format("%s\n%s", context.getString(R.string.analysis_info_rate, linkSpeed), context.getString(R.string.analysis_info_rate_wifi6));
                                } else if (version >= Build.VERSION_CODES.TIRAMISU && connectedAp != null && connectedAp.getWifiStandard() == ScanResult.WIFI_STANDARD_11BE) {
                                    infoText = String.format("%s\n%s", context.getString(R.string.analysis_info_rate, linkSpeed), context.getString(R.string.analysis_info_rate_wifi7));
                                }
                            }

                            rateInfo.put("text", infoText);

                            rateInfo.put("image", Integer.toString(R.drawable.icon_checkmark_green));
                        }
                        runOnUiAndWait(new Runnable() {
                            @Override
                            public void run() {
                                // Guarded removal of the loading row just added, which is the last
                                // row, before the result goes in.
                                if (!items.isEmpty()) {
                                    items.remove(items.size() - 1);
                                }
                                items.add(rateInfo);
                            }
                        });

                        runOnUiAndWait(new Runnable() {
                            @Override
                            public void run() {
                                addLatencyRow(items);
                            }
                        });

                        HashMap<String, String> latencyInfo = new HashMap<String, String>();
                        // More than 100 ms is flagged, a negative value gives the error text, and
                        // 0 to 100 passes; for example, 45 is good and -1 is an error.
                        final int latency = (int) uploadMeter.getLatencyInt();
                        if (latency > 100) {
                            latencyInfo.put("text", context.getString(R.string.analysis_latency, latency));
                            latencyInfo.put("image", Integer.toString(R.drawable.icon_error_red));
                        } else if (latency < 0) {
                            latencyInfo.put("text", context.getString(R.string.analysis_latency_error));
                            latencyInfo.put("image", Integer.toString(R.drawable.icon_error_red));
                        } else {
                            latencyInfo.put("text", context.getString(R.string.analysis_latency_good, latency));
                            latencyInfo.put("image", Integer.toString(R.drawable.icon_checkmark_green));
                        }
                        runOnUiAndWait(new Runnable() {
                            @Override
                            public void run() {
                                if (!items.isEmpty()) {
                                    items.remove(items.size() - 1);
                                }
                                items.add(latencyInfo);
                            }
                        });

                        runOnUiAndWait(new Runnable() {
                            @Override
                            public void run() {
                                addSignalRow(items);
                            }
                        });

                        HashMap<String, String> signalInfo = new HashMap<String, String>();
                        int rssi = wifiInfo.getRssi();
                        // wifiInfo decides whether the signal is weak; the text shows the raw RSSI
                        // either way.
                        if (wifiInfo.isWeakConnection()) {
                            signalInfo.put("text", context.getString(R.string.analysis_signal_bad, rssi));
                            signalInfo.put("image", Integer.toString(R.drawable.icon_error_red));
                        } else {
                            signalInfo.put("text", context.getString(R.string.analysis_signal_good, rssi));
                            signalInfo.put("image", Integer.toString(R.drawable.icon_checkmark_green));
                        }
                        runOnUiAndWait(new Runnable() {
                            @Override
                            public void run() {
                                if (!items.isEmpty()) {
                                    items.remove(items.size() - 1);
                                }
                                items.add(signalInfo);
                            }
                        });

                        runOnUiAndWait(new Runnable() {
                            @Override
                            public void run() {
                                addMulticastRow(items);
                            }
                        });

                        HashMap<String, String> multicastInfo = new HashMap<String, String>();
                        if (wifiInfo.isMcEnabled()) {
                            multicastInfo.put("text", context.getString(R.string.analysis_mc_enabled));
                            multicastInfo.put("image", Integer.toString(R.drawable.icon_checkmark_green));
                        } else {
                            multicastInfo.put("text", context.getString(R.string.analysis_mc_disabled));
                            multicastInfo.put("image", Integer.toString(R.drawable.icon_error_red));
                        }
                        runOnUiAndWait(new Runnable() {
                            @Override
                            public void run() {
                                if (!items.isEmpty()) {
                                    items.remove(items.size() - 1);
                                }
                                items.add(multicastInfo);
                            }
                        });

                        runOnUiAndWait(new Runnable() {
                            @Override
                            public void run() {
                                addSecurityRow(items);
                            }
                        });

                        HashMap<String, String> securityInfo = new HashMap<String, String>();
                        String security = wifiInfo.getSecurityType();
                        // Any type containing "WPA" passes, for example WPA2-PSK; any other text
                        // gets the red icon.
                        if (security.contains("WPA")) {
                            securityInfo.put("text", context.getString(R.string.analysis_security_good, security));
                            securityInfo.put("image", Integer.toString(R.drawable.icon_checkmark_green));
                        } else {
                            securityInfo.put("text", context.getString(R.string.analysis_security_bad, security));
                            securityInfo.put("image", Integer.toString(R.drawable.icon_error_red));
                        }
                        runOnUiAndWait(new Runnable() {
                            @Override
                            public void run() {
                                if (!items.isEmpty()) {
                                    items.remove(items.size() - 1);
                                }
                                items.add(securityInfo);
                            }
                        });

                        runOnUiAndWait(new Runnable() {
                            @Override
                            public void run() {
                                addInterferenceRow(items);
                            }
                        });
                        HashMap<String, String> interferenceInfo = new HashMap<String, String>();
                        // An empty report means no interferers were listed, and the good text then
                        // includes minSignalDbm.
                        String report = getInterferenceText();
                        if (!report.equals("")) {
                            interferenceInfo.put("text", report);
                            interferenceInfo.put("image", Integer.toString(R.drawable.icon_error_red));
                        } else {
                            interferenceInfo.put("text", context.getString(R.string.analysis_interference_good, minSignalDbm));
                            interferenceInfo.put("image", Integer.toString(R.drawable.icon_checkmark_green));
                        }
                        runOnUiAndWait(new Runnable() {
                            @Override
                            public void run() {
                                if (!items.isEmpty()) {
                                    items.remove(items.size() - 1);
                                }
                                items.add(interferenceInfo);
                            }
                        });

                    } else {
                        // Without an active transport, a single error row is the only result.
                        wifiInfoItem.put("text", context.getString(R.string.analysis_no_connection));
                        wifiInfoItem.put("image", Integer.toString(R.drawable.icon_error_red));
                        runOnUiAndWait(new Runnable() {
                            @Override
                            public void run() {
                                items.add(wifiInfoItem);
                            }
                        });
                    }
                }
            };
            // The thread is started but not joined; items is returned while still filling.
            analyserThread.start();
            return items;
        }

        /**
         * Shown once the background step returns, usually before all rows are in; the shared
         * adapter keeps updating the visible list.
         */
        protected void showResultDialog(ArrayList result) {
            if (isDestroyed()) {
                return;
            }
            dismissProgressDialog();
            LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
            View dialogView = inflater.inflate(R.layout.analysis_dialog,
                    null);
            AlertDialog.Builder dialog = createAlertDialogBuilder();
            dialog.setTitle(context.getResources().getString(R.string.analysis_dialog_title));
            dialog.setIcon(R.drawable.icon_info_blue);
            dialog.setView(dialogView);

            ListView listViewNetworks = (ListView) dialogView.findViewById(android.R.id.list);
            listViewNetworks.setAdapter(adapter);
            listViewNetworks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });
            dialog.setPositiveButton(context.getResources().getString(R.string.close_network_list),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            resumeMonitoring();
                        }
                    });
            dialog.setNeutralButton(context.getResources().getString(R.string.show_logs),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            logEvent("show logs");
                            showLogExportDialog();
                        }
                    });
            dialog.setNegativeButton(context.getResources().getString(R.string.action_change_channel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            logEvent("open router settings");
                            openRouterSettingsPage();
                            resumeMonitoring();
                        }
                    });
            AlertDialog alertDialog = dialog.create();
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AnalysisTask.this.cancel(true);

                    resumeMonitoring();
                }
            });
            alertDialog.show();

            // Dialog buttons exist only after show, so the width is set afterwards.
            Button pbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setWidth(getResources().getDimensionPixelSize(R.dimen.dialogButtonWidth));

        }
    }

    /**
     * Builds a plain-text device report: a header line, then one block per device with address,
     * note, MAC, ping, name, vendor, first-seen time and type. Missing values show the empty-value
     * string, and a ping of -1 means not measured. The type text comes from the first matching
     * test in the chain.
     */
    private void shareNetworkReport(ArrayList result) {
        if (result != null) {

            StringBuilder builder = new StringBuilder();
            builder.append(String.format(Locale.US, "Generated by WiFi Network Analyzer Pro, https://play.google.com/store/apps/details?id=com.quasarel.wifiinfoPro\r\n\n"));
            // The timestamp uses the default locale, while the other formatting here uses
            // Locale.US.
            builder.append(String.format("%s (%s), SSID: %s, BSSID: %s, time: %s\r\n", getString(R.string.devices_dialog_title), result.size(), wifiInfo.getSsid(), wifiInfo.getBssid(),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
            for (int i = 0; i < result.size(); ++i) {
                DeviceEntry entry = (DeviceEntry) result.get(i);
                String version = getString(R.string.bullet) + " " + entry.getAddress();
                String name = getString(R.string.device_dialog_name_prefix) + " "
                        + ((entry.getName() == null) ? getString(R.string.analysis_empty_string_signal) : entry.getName());
                String mac = getString(R.string.device_dialog_mac_prefix) + " "
                        + ((entry.getMac() == null) ? getString(R.string.analysis_empty_string_signal) : entry.getMac());
                String hint = getString(R.string.device_dialog_hint_prefix) + " "
                        + ((entry.getManufacturer() == null) ? getString(R.string.analysis_empty_string_signal) : entry.getManufacturer());
                String note = getString(R.string.device_dialog_note_prefix) + " "
                        + ((entry.getNote() == null) ? getString(R.string.analysis_empty_string_signal) : entry.getNote());
                String deadline = getString(R.string.device_dialog_deadline_prefix) + " "
                        + ((entry.getPingTime() == -1L) ?
                        getString(R.string.analysis_empty_string_signal)
                        : entry.getPingTime() + " ms");
                String path = getString(R.string.device_dialog_path_prefix) + " " + entry.getFirstSeenTimeStamp();
                String status = getString(R.string.analysis_empty_string_signal);
                if (entry.isStatusOne()) {
                    status = getString(R.string.device_type_router);
                } else if (entry.isStatusZero() || entry.isMobile()) {
                    status = getString(R.string.device_type_phone);
                } else if (entry.isComputer()) {
                    status = getString(R.string.device_type_computer);
                } else if (entry.isServer() || entry.isNas()) {
                    status = getString(R.string.device_type_server);
                } else if (entry.isTablet()) {
                    status = getString(R.string.device_type_tablet);
                } else if (entry.isTv()) {
                    status = getString(R.string.device_type_tv);
                } else if (entry.isPrinter()) {
                    status = getString(R.string.device_type_printer);
                } else if (entry.isPhone()) {
                    status = getString(R.string.device_type_phone);
                } else if (entry.isStorage()) {
                    status = getString(R.string.device_type_server);
                } else if (entry.isCamera()) {
                    status = getString(R.string.device_type_camera);
                } else if (entry.isMediaPlayer()) {
                    status = getString(R.string.device_type_media_player);
                } else if (entry.isGameConsole()) {
                    status = getString(R.string.device_type_game_console);
                } else if (entry.isSmartSpeaker()) {
                    status = getString(R.string.device_type_smart_speaker);
                } else if (entry.isWatch()) {
                    status = getString(R.string.device_type_watch);
                } else if (entry.isRobotVacuum()) {
                    status = getString(R.string.device_type_robot_vacuum);
                } else if (entry.isVoiceAssistant()) {
                    status = getString(R.string.device_type_voice_assistant);
                } else if (entry.isRaspberryPi()) {
                    status = getString(R.string.device_type_raspberry_pi);
                } else if (entry.isIotDevice()) {
                    status = getString(R.string.device_type_iot);
                }
                builder.append(String.format(Locale.US, "%s\r\n", version));
                builder.append(String.format(Locale.US, "\t %s\r\n", note));

                builder.append(String.format(Locale.US, "\t %s\r\n", mac));
                builder.append(String.format(Locale.US, "\t %s\r\n", deadline));
                builder.append(String.format(Locale.US, "\t %s\r\n", name));
                builder.append(String.format(Locale.US, "\t %s\r\n", hint));
                builder.append(String.format(Locale.US, "\t %s\r\n", path));
                builder.append(String.format(Locale.US, "\t %s: %s\r\n", getString(R.string.device_dialog_item_status_prefix), status));
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            intent.setType("text/plain");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException err) {
                Toast.makeText(this, "No app to handle", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same report format for access points. Quality is divided by 20 with one decimal, so 80 gives
     * 4.0, and custom names replace SSIDs where they are set.
     */
    private void shareNetworkListReport(ArrayList result) {
        if (result != null) {

            StringBuilder builder = new StringBuilder();
            builder.append(String.format(Locale.US, "Generated by WiFi Network Analyzer Pro, https://play.google.com/store/apps/details?id=com.quasarel.wifiinfoPro\r\n\n"));
            builder.append(String.format("%s (%s), SSID: %s, BSSID: %s, time: %s\r\n", getString(R.string.network_dialog_title), result.size(), wifiInfo.getSsid(), wifiInfo.getBssid(),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
            for (int i = 0; i < result.size(); ++i) {
                WifiInfoHelper.AccessPoint point = (WifiInfoHelper.AccessPoint) result.get(i);
                String name = getString(R.string.network_dialog_name_prefix) + " " + ArrayAdapterNetworks.getCustomName(this, point.getBssid(), point.getSsid());
                String bssid = getString(R.string.network_dialog_mac_prefix) + " " + point.getBssid();
                String channel = point.getChannel() + ". ch.";
                String frequency = getString(R.string.network_dialog_freq_prefix) + " " + point.getFrequency() + " Mhz";
                String level = getString(R.string.network_dialog_signal_prefix) + " " + point.getLevel() + " dBm";
                String capabilities = getString(R.string.network_dialog_capabilities_prefix) + " " + point.getCapabilities();
                String quality = String.format(Locale.US, "%s %.1f", getString(R.string.best_channels_label_quality), point.getQuality() / 20.0F);
                String security = getString(R.string.analysis_security_bad, point.getSecurityType(point.getCapabilities()));
                if (point.isSecured()) {
                    security = getString(R.string.analysis_security_good, point.getSecurityType(point.getCapabilities()));
                }
                builder.append(String.format(Locale.US, "%s\r\n", name));
                builder.append(String.format(Locale.US, "\t %s\r\n", bssid));
                builder.append(String.format(Locale.US, "\t %s\r\n", channel));
                builder.append(String.format(Locale.US, "\t %s\r\n", frequency));
                builder.append(String.format(Locale.US, "\t %s\r\n", level));
                builder.append(String.format(Locale.US, "\t %s\r\n", capabilities));
                builder.append(String.format(Locale.US, "\t %s\r\n", security));
                builder.append(String.format(Locale.US, "\t %s\r\n", quality));
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            intent.setType("text/plain");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException err) {
                Toast.makeText(this, "No app to handle", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private String getRouterIp() {
        return wifiInfo.getGateway();
    }

    private String getDefaultNetmask() {
        String netmask = wifiInfo.getNetmask();
        if (netmask.contains("N") || netmask.contains("0.0.0.0")) {
            netmask = "255.255.255.0";
        }
        return netmask;
    }

    /**
     * Concatenates the report lines with no separator, then wraps them with a title and a limit
     * note. No report gives an empty string, which AnalysisTask tests for.
     */
    private String getInterferenceText() {
        ArrayList interferenceReport = wifiInfo.getInterferenceReport();
        String interferences = "";
        if (interferenceReport != null && interferenceReport.size() > 0) {
            for (int i = 0; i < interferenceReport.size(); i++) {
                interferences += (String) interferenceReport.get(i);
            }
            interferences = String.format("%s\n%s\n %s",
                    getString(R.string.analysis_interference_title),
                    interferences, getString(R.string.analysis_interference_limit));
        }
        return interferences;
    }

    /**
     * Lets the user set a start address and mask, preview the range, then scan it. The OK button
     * starts disabled and is enabled only by a successful computation; editing the last two octets
     * of either address, or toggling wide scan, disables it again, so a range that has not been
     * previewed can't be scanned.
     */
    private void showRangeDialog() {
        AlertDialog.Builder range = createAlertDialogBuilder();
        range.setTitle(getResources().getString(R.string.edit_range_title));
        View rangeView = getLayoutInflater().inflate(R.layout.custom_range_dialog, null);
        // Dark uses applyDarkTheme and flat applyLightTheme; light keeps the layout's own styling.
        if (theme.equals("dark")) {
            applyDarkTheme((ViewGroup) rangeView, this);
        } else if (theme.equals("flat")) {
            applyLightTheme((ViewGroup) rangeView, this);
        }
        range.setView(rangeView);

        TextView customRangeText = (TextView) rangeView.findViewById(R.id.custom_range_text);
        TextView rangeComputeWarning = (TextView) rangeView.findViewById(R.id.compute_range_warning);
        final EditText totalHostsField = (EditText) rangeView.findViewById(R.id.total_hosts_field);
        final EditText firstIpField = (EditText) rangeView.findViewById(R.id.first_ip_field);
        final EditText lastIpField = (EditText) rangeView.findViewById(R.id.last_ip_field);
        final EditText startIp1 = (EditText) rangeView.findViewById(R.id.start_ip_1);
        final EditText startIp2 = (EditText) rangeView.findViewById(R.id.start_ip_2);
        final EditText startIp3 = (EditText) rangeView.findViewById(R.id.start_ip_3);
        final EditText startIp4 = (EditText) rangeView.findViewById(R.id.start_ip_4);
        final EditText netmask1 = (EditText) rangeView.findViewById(R.id.end_ip_1);
        final EditText netmask2 = (EditText) rangeView.findViewById(R.id.end_ip_2);
        final EditText netmask3 = (EditText) rangeView.findViewById(R.id.end_ip_3);
        final EditText netmask4 = (EditText) rangeView.findViewById(R.id.end_ip_4);
        Button computeRangeButton = (Button) rangeView.findViewById(R.id.compute_range_button);
        CheckBox wideScanCheckbox = (CheckBox) rangeView.findViewById(R.id.compute_range_wide_scan);
        final boolean isPro = isProVersion();

        if (isPro) {
            customRangeText.setText(getString(R.string.compute_range_explain_pro));
        } else {
            customRangeText.setText(String.format("%s\n%s", getString(R.string.check_action_for_pro), getString(R.string.compute_range_explain_pro)));
        }
        String text = getString(R.string.ok_button);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String startIp = buildIpString(startIp1.getText().toString(), startIp2.getText().toString(), startIp3.getText().toString(), startIp4.getText().toString());
                String netmask = buildIpString(netmask1.getText().toString(), netmask2.getText().toString(), netmask3.getText().toString(), netmask4.getText().toString());
                // A missing or non-numeric count, such as an empty field, falls back to 254.
                int deviceLimit = 254;
                try {
                    deviceLimit = Integer.valueOf(totalHostsField.getText().toString());
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                startDeviceScan(startIp, netmask, wideScanCheckbox.isChecked(), deviceLimit);
                dialog.dismiss();
            }
        };
        range.setPositiveButton(text, listener);
        range.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                resumeMonitoring();
                dialog.dismiss();
            }
        });
        range.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resumeMonitoring();
            }
        });

        AlertDialog alert = range.show();
        Button posButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        posButton.setEnabled(false);
        ScanConfig config = createScanConfig(false, "", "", false);
        String defaultIpRange = config.getStartIp();
        String[] defaultIpRangeSplit = defaultIpRange.split("\\.");
        // fillIpFields needs at least four parts, so the gateway text must be a dotted quad.
        fillIpFields(startIp1, startIp2, startIp3, startIp4, defaultIpRangeSplit);
        String defaultNetmask = config.getNetmask();
        if (!config.isCustomRange()) {
            defaultNetmask = "255.255.255.0";
        }
        String[] defaultNetmaskSplit = defaultNetmask.split("\\.");
        fillIpFields(netmask1, netmask2, netmask3, netmask4, defaultNetmaskSplit);
        disableButtonOnTextChange(startIp3, posButton);
        disableButtonOnTextChange(startIp4, posButton);
        disableButtonOnTextChange(netmask3, posButton);
        disableButtonOnTextChange(netmask4, posButton);
        computeRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String startIp = buildIpString(startIp1.getText().toString(), startIp2.getText().toString(), startIp3.getText().toString(), startIp4.getText().toString());
                String netmask = buildIpString(netmask1.getText().toString(), netmask2.getText().toString(), netmask3.getText().toString(), netmask4.getText().toString());
                startRangeComputation(startIp, netmask, posButton, rangeComputeWarning, totalHostsField, firstIpField, lastIpField,
                        wideScanCheckbox.isChecked());
            }
        });
        wideScanCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                posButton.setEnabled(false);
            }
        });
    }

    /**
     * Any edit, even one that restores the old value, disables the button until the range is
     * recomputed.
     */
    private void disableButtonOnTextChange(EditText editText, final Button button) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                button.setEnabled(false);
            }
        });
    }

    private void startRangeComputation(String startIp, String netmask, Button positiveButton, TextView rangeComputeWarning,
                                       EditText countField, EditText firstIpField, EditText lastIpField, boolean wideScan) {
        RangeComputeTask task = new RangeComputeTask(startIp, netmask, positiveButton, rangeComputeWarning,
                countField, firstIpField, lastIpField, wideScan);

        // The single empty string only fills the params array; RangeComputeTask works from its own
        // fields.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * Expects at least four elements; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    private void fillIpFields(EditText field1, EditText field2, EditText field3, EditText field4, String[] ip) {
        field1.setText(ip[0]);
        field2.setText(ip[1]);
        field3.setText(ip[2]);
        field4.setText(ip[3]);
    }

    private String buildIpString(String part1, String part2, String part3, String part4) {
        return String.format("%s.%s.%s.%s", part1, part2, part3, part4);
    }

    private ScanConfig createScanConfig(boolean compute, String startIp, String netmask, boolean wideScan) {
        ScanConfig config = new ScanConfig();

        if (!netmask.isEmpty() && !startIp.isEmpty()) {
            config.setCustomRange(true);
        } else {
            netmask = getDefaultNetmask();
            startIp = getRouterIp();
            if (startIp.contains("N")) {
                startIp = "192.168.1.1";
            }
            config.setCustomRange(false);
        }
        config.setStartIp(startIp);
        config.setNetmask(netmask);
        if (compute) {
            String[] ipRangeTest = ScanConfig.computeRange(startIp, netmask, wideScan);
            if (ipRangeTest != null && ipRangeTest.length > 1022 && !config.isCustomRange()) {
                netmask = "255.255.255.0";
                config.setNetmask(netmask);
                ipRangeTest = ScanConfig.computeRange(startIp, config.getNetmask(), wideScan);
            }

            config.setIpList(ipRangeTest);
        }
        return config;
    }

    /**
     * Prints history indices counting down, so three records print as 2#, 1# and 0#; without a
     * running monitor only the header is returned.
     */
    private StringBuilder buildNetworkReport(String header) {
        StringBuilder builder = new StringBuilder();

        // The header line, when not empty, comes before the history.
        if (!header.isEmpty()) {
            builder.append(header);
        }
        List<WifiConnectionInfo> infoList = null;
        if (networkMonitor != null) {
            infoList = networkMonitor.getHistory();
            for (int i = infoList.size() - 1; i >= 0; --i) { // newest record first
                builder.append(String.format(Locale.US, "%s# %s %s\n\n", i, infoList.get(i).getTimeStamp(), infoList.get(i).toString()));
            }
        }
        return builder;
    }

    /**
     * Shows the history with buttons to close, share (only when isProVersion returns true) or
     * clear the monitor's history; every exit resumes monitoring.
     */
    private void showLogExportDialog() {
        StringBuilder builder = buildNetworkReport("");
        AlertDialog.Builder dialog = createAlertDialogBuilder();
        dialog.setTitle(getString(R.string.log_dialog_title));
        dialog.setIcon(R.drawable.icon_log);
        LayoutInflater inflater = LayoutInflater.from(this);
        View title;
        if (theme.equals("light")) {
            title = inflater.inflate(R.layout.log_dialog_light, null);
        } else {
            title = inflater.inflate(R.layout.log_dialog,
                    null);
        }
        TextView textView = (TextView) title.findViewById(R.id.textview_log);
        textView.setText(builder.toString());
        dialog.setPositiveButton(getString(R.string.close_network_list),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        resumeMonitoring();
                        dialog.cancel();
                    }
                });
        dialog.setNegativeButton(getString(R.string.share_network_list),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (isProVersion()) {
                            logEvent("exporting logs");
                            shareReport();
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.check_action_for_pro), Toast.LENGTH_SHORT).show();
                        }
                        resumeMonitoring();
                        dialog.cancel();
                    }
                });

        dialog.setNeutralButton(getString(R.string.network_monitor_clear_history),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (networkMonitor != null) {
                            networkMonitor.clearHistory();
                        }
                        resumeMonitoring();
                        dialog.cancel();
                    }
                });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resumeMonitoring();
                dialog.cancel();
            }
        });
        dialog.setView(title);
        dialog.show();
    }

    /**
     * Only locks; passing false leaves the current orientation request unchanged.
     */
    protected static void lockOrientation(Activity activity, boolean lock) {
        if (lock) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Reads LOCATION_MODE; a missing value counts as off.
     */
    public static boolean isLocationEnabled(Activity activity) {
        return Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * "flat" counts as dark for dialog styles, the menu icon and toggle colours.
     */
    public static boolean isDarkTheme(String theme) {
        return theme.equals("dark") || theme.equals("flat");
    }

    /**
     * Below Android 10 it returns true. On Android 10 it reads the global throttle setting, which
     * defaults to on. From Android 11 it returns supportPreFive whatever the setting says.
     */
    public static boolean isScanThrottleEnabled(Activity activity, boolean supportPreFive) {
        boolean enabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            enabled = Settings.Global.getInt(activity.getContentResolver(), Settings.Global.WIFI_SCAN_THROTTLE_ENABLED, 1) == 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return supportPreFive;
            }
        }
        return enabled;
    }

    public static boolean isScanThrottleDisabled(Activity activity, boolean supportPreFive) {
        return !isScanThrottleEnabled(activity, supportPreFive);
    }

    /**
     * Recursively restyles a view tree for the dark theme. Classes are compared exactly, so
     * subclasses of these widgets are not restyled. A child that is not a ViewGroup throws
     * ClassCastException on the recursive cast, which is swallowed to end recursion at that child.
     */
    public static void applyDarkTheme(ViewGroup vg, Context context) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v.getClass() == TextView.class) {
                TextView tv = (TextView) v;
                tv.setTextColor(
                        context.getResources().getColor(R.color.colorPrimaryText));
            }
            if (v.getClass() == Button.class) {
                Button b = (Button) v;
                b.setBackgroundResource(R.drawable.light_button);
                b.setTextColor(Color.parseColor(
                        context.getResources().getString(R.color.colorWhite)));
                if (!b.isEnabled()) {
                    b.setTextColor(Color.parseColor(
                            context.getResources().getString(R.color.colorButtonActive)));
                }
            }
            if (v.getClass() == ToggleButton.class) {
                ToggleButton b = (ToggleButton) v;
                b.setBackgroundResource(R.drawable.toggle_button_dark);
                b.setTextColor(Color.parseColor(
                        context.getResources().getString(R.color.colorWhite)));
                if (!b.isEnabled()) {
                    b.setTextColor(Color.parseColor(
                            context.getResources().getString(R.color.colorButtonActive)));
                }
            }
            if (v.getClass() == CheckBox.class) {
                CheckBox checkBox = (CheckBox) v;
                checkBox.setTextColor(context.getResources().getColor(R.color.colorTextLight));
                checkBox.setButtonDrawable(R.drawable.checkbox_dark);
            }
            if (v.getClass() == Switch.class) {
                Switch s = (Switch) v;
                s.setTextColor(context.getResources().getColor(R.color.colorTextLight));
            }
            if (v.getClass() == RadioButton.class) {
                RadioButton r = (RadioButton) v;
                r.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));

                // Paired with the states below: disabled radios use the active colour, enabled
                // ones white.
                int[] colors = new int[]{
                        Color.parseColor(context.getResources().getString(R.color.colorButtonActive)),
                        Color.parseColor(context.getResources().getString(R.color.colorWhite))
                };

                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                };
                r.setButtonTintList(new ColorStateList(states, colors));
                r.invalidate();
            }
            if (v.getClass() == EditText.class) {
                EditText e = (EditText) v;
                if (e.isEnabled()) {
                    e.setTextColor(context.getResources().getColor(R.color.colorTextLight));
                } else {
                    e.setTextColor(context.getResources().getColor(R.color.colorButtonActive));
                }
            }
            if (v.getClass() == View.class) {
                v.setBackgroundColor(Color.parseColor(
                        context.getResources().getString(
                                R.color.colorWhite)));

            }
            try {
                applyDarkTheme((ViewGroup) v, context);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same walk as applyDarkTheme, but with square button backgrounds; plain views tagged with the
     * enable-delete tag are also made visible.
     */
    public static void applyLightTheme(ViewGroup vg, Context context) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v.getClass() == TextView.class) {
                TextView tv = (TextView) v;
                tv.setTextColor(
                        context.getResources().getColor(R.color.colorPrimaryText));
            }
            if (v.getClass() == Button.class) {
                Button b = (Button) v;
                b.setBackgroundResource(R.drawable.light_button_square);
                b.setTextColor(Color.parseColor(
                        context.getResources().getString(R.color.colorWhite)));
                if (!b.isEnabled()) {
                    b.setTextColor(Color.parseColor(
                            context.getResources().getString(R.color.colorButtonActive)));
                }
            }
            if (v.getClass() == ToggleButton.class) {
                ToggleButton b = (ToggleButton) v;
                b.setBackgroundResource(R.drawable.light_button_square);
                b.setTextColor(Color.parseColor(
                        context.getResources().getString(R.color.colorWhite)));
                if (!b.isEnabled()) {
                    b.setTextColor(Color.parseColor(
                            context.getResources().getString(R.color.colorButtonActive)));
                }
            }
            if (v.getClass() == CheckBox.class) {
                CheckBox checkBox = (CheckBox) v;
                checkBox.setTextColor(context.getResources().getColor(R.color.colorTextLight));
                checkBox.setButtonDrawable(R.drawable.checkbox_dark);
            }
            if (v.getClass() == Switch.class) {
                Switch s = (Switch) v;
                s.setTextColor(context.getResources().getColor(R.color.colorTextLight));
            }
            if (v.getClass() == RadioButton.class) {
                RadioButton r = (RadioButton) v;
                r.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));

                int[] colors = new int[]{
                        Color.parseColor(context.getResources().getString(R.color.colorButtonActive)),
                        Color.parseColor(context.getResources().getString(R.color.colorWhite))
                };

                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                };
                r.setButtonTintList(new ColorStateList(states, colors));
                r.invalidate();
            }
            if (v.getClass() == EditText.class) {
                EditText e = (EditText) v;
                if (e.isEnabled()) {
                    e.setTextColor(context.getResources().getColor(R.color.colorTextLight));
                } else {
                    e.setTextColor(context.getResources().getColor(R.color.colorButtonActive));
                }
            }
            if (v.getClass() == View.class) {
                v.setBackgroundColor(Color.parseColor(
                        context.getResources().getString(
                                R.color.colorWhite)));
                if (v.getTag() != null && v.getTag().equals(context.getString(R.string.enable_delete_tag))) {
                    v.setVisibility(View.VISIBLE);
                }

            }
            try {
                applyLightTheme((ViewGroup) v, context);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Accepts a null or already dismissed dialog, so any task path can call it.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * If resources are null, the process is killed at once rather than going on to load
     * preferences.
     */
    private void exitIfResourcesMissing() {
        if (getResources() == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Does nothing between onStop and onStart, when the monitor is null.
     */
    private void resumeMonitoring() {
        if (networkMonitor != null) {
            networkMonitor.setPaused(false);
        }
    }

    private ProgressDialog createProgressDialog() {
        if (isDarkTheme(theme)) {
            return new ProgressDialog(this, R.style.AppTheme);
        } else {
            return new ProgressDialog(this);
        }
    }

    private void pauseMonitoring() {
        if (networkMonitor != null) {
            networkMonitor.setPaused(true);
        }
    }

    /**
     * Unregisters the callback first, so back handling returns to the default while the activity
     * finishes.
     */
    private void handleBackPressed() {
        if (!closeDrawerIfOpen()) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            finish();
        }
    }

    /**
     * Request codes: 1 comes from the startup dialog and 2 from the location button; only 2 opens
     * app settings after a denial.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    private static final int LOCATION_PERMISSION_REQUEST_ACTIVITY_TRIGGERED = 2;
}
