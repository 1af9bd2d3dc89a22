/*
 * Binds a list of scanned access points to list rows and lets the user give any BSSID a custom
 * display name. The constructor takes one snapshot of the current connection (BSSID, SSID,
 * channel) from the status helper. getView compares each row against that snapshot to pick a
 * status label and colour, and looks up the vendor from the first three MAC octets. Custom names
 * are kept as one JSON map from BSSID to name in the default SharedPreferences under
 * MainActivity.renamedNetworksKey. The static load, get and save helpers read and rewrite that
 * whole map, so other classes can use them without an adapter. Each row's details button opens a
 * rename dialog, and the saved name shows the next time that row is bound.
 */
package com.quasarel.wifiinfo.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quasarel.wifiinfo.MainActivity;
import com.quasarel.wifiinfo.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.devices.VendorDatabaseHelper;
import app.wifi.WifiInfoHelper;

public class ArrayAdapterNetworks
        extends ArrayAdapter {

    // private member variables

    private MainActivity activity;
    /**
     * The same list handed to the superclass; getItem and getCount read it directly, so its
     * elements must be WifiInfoHelper.AccessPoint instances.
     */
    private ArrayList networks;
    private VendorDatabaseHelper vendorLookup;
    private WifiInfoHelper wifiStatus;
    private String style;

    /**
     * Taken once in the constructor and never refreshed, so rows compare against the connection as
     * it was when this adapter was created.
     */
    private String connectedSsid;
    private String connectedBssid;
    private int connectedChannel;

    // constructors

    public ArrayAdapterNetworks(MainActivity activity, int resourceId, ArrayList list, WifiInfoHelper status, String style)
    {
        super(activity, resourceId, list);
        this.activity = activity;
        this.networks = list;

        // the BSSID (MAC) identifies the connection, the SSID is the user visible network name
        connectedBssid = status.getBssid();
        connectedSsid = status.getSsid();
        connectedChannel = status.getChannel();

        vendorLookup = new VendorDatabaseHelper(activity);
        // Prepared here because getView queries vendorLookup for every bound row.
        vendorLookup.prepareDatabase(); // prepare the vendor lookup

        // Kept for the per-row congestion check in getView.
        wifiStatus = status;
        this.style = style;
    }

    // private helper functions

    private String formatOui(String mac)
    {
        // XX-XX-XX
        return mac.substring(0, Math.min(mac.length(), 8)).toUpperCase().replace(":", "-");
    }

    /**
     * The hint shows the current custom name, or the scanned SSID if there is none. Save hands the
     * typed text to saveCustomName through onNameEntered, and Cancel does nothing.
     */
    private void showNameDialog(final String bssid, final String networkName)
    {
        final EditText input = new EditText(this.activity);
        input.setHint(getCustomName(this.activity, bssid, networkName));

        activity.createAlertDialogBuilder()
                .setTitle(this.activity.getString(R.string.toast_custom_name) + String.format(" (%s)", bssid))
                .setView(input)
                .setPositiveButton(this.activity.getString(R.string.Save), (dialog, which) -> onNameEntered(bssid, input, dialog, which))
                .setNegativeButton(this.activity.getString(R.string.Cancel), (dialog, which) -> {
                })
                .show();
    }

    // public static methods

    public static String getCustomName(Context context, final String bssid, final String networkName)
    {
        // Example: a stored map {"aa:bb:cc:dd:ee:ff": "Office"} returns "Office" for that BSSID;
        // any other BSSID, or a null map, falls through to the scanned networkName.
        HashMap customNames = loadCustomNames(context);

        if (customNames != null && customNames.get(bssid) != null) {
            return (String) customNames.get(bssid);
        }

        return networkName;
    }

    /**
     * Parses the whole BSSID-to-name JSON map under renamedNetworksKey on every call. getView calls
     * this once per bound row.
     */
    public static HashMap loadCustomNames(Context context)
    {
        // access to SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value is a JSON object mapping BSSID strings to names. The parse can yield
        // null, and both callers here treat null as an empty map.
        String savedString = prefs.getString(MainActivity.renamedNetworksKey, "");

        return new Gson().fromJson(savedString, new TypeToken<HashMap<String, String>>() {}.getType());
    }

    /**
     * Matches on BSSID only, so another access point with the same SSID is not reported as
     * connected.
     */
    private boolean isConnected(final WifiInfoHelper.AccessPoint aap)
    {
        return aap.getBssid().equals(this.connectedBssid);
    }

    /**
     * True for a different access point with the same SSID and channel as the connection. For the
     * connected row itself, the BSSID contains connectedBssid, so this returns false and getView
     * falls through to isConnected.
     */
    private boolean isSameNetwork(final WifiInfoHelper.AccessPoint aap)
    {
        return (aap.getSsid().equals(this.connectedSsid)) && (aap.getChannel() == this.connectedChannel)
                && !(aap.getBssid().contains(this.connectedBssid));
    }

    /**
     * The text is stored as typed; an empty field removes the custom name.
     */
    private void onNameEntered(final String bssid, final EditText input, DialogInterface dialog, int which)
    {
        saveCustomName(this.activity, bssid, input.getText().toString());
    }

    /**
     * The scanned SSID is passed as the fallback that the dialog hint shows when no custom name
     * exists.
     */
    private void onNameClicked(final WifiInfoHelper.AccessPoint aap, View viewRef)
    {
        showNameDialog(aap.getBssid(), aap.getSsid());
    }

    /**
     * Reads, changes and rewrites the whole map, so each save keeps the names stored for other
     * BSSIDs. apply() updates the preferences in memory at once and writes to disk in the
     * background.
     */
    public static void saveCustomName(Context context, final String bssid, final String networkName)
    {
        // access to SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        HashMap customNames = loadCustomNames(context);

        if (customNames == null) {
            customNames = new HashMap();
        }

        // An empty name deletes the entry, so that row shows its scanned SSID again.
        if (networkName.isEmpty()) {
            customNames.remove(bssid);
        }
        else {
            customNames.put(bssid, networkName);
        }

        // back to SharedPreferences
        prefs.edit().putString(MainActivity.renamedNetworksKey, new Gson().toJson(customNames)).apply();
    }

    // public methods

    @Override
    public WifiInfoHelper.AccessPoint getItem(int position)
    {
        // Returns the typed access point instead of Object, so callers need no cast.
        return (WifiInfoHelper.AccessPoint) this.networks.get(position);
    }

    @Override
    public int getCount()
    {
        return this.networks.size();
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ViewHolder viewHolder;

        // A row is inflated only when the list has no recycled view to hand back.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (MainActivity.isDarkTheme(this.style)) {
                view = vi.inflate(R.layout.row_layout_light, null);
            }
            else {
                view = vi.inflate(R.layout.row_layout, null);
            }

            viewHolder = new ViewHolder();

            viewHolder.bssidText = ((TextView) view.findViewById(R.id.textSSID));
            viewHolder.channelText = ((TextView) view.findViewById(R.id.textChannel));
            viewHolder.statusText = ((TextView) view.findViewById(R.id.textStatus));
            viewHolder.securityText = ((TextView) view.findViewById(R.id.textSecure));
            viewHolder.frequencyText = ((TextView) view.findViewById(R.id.textFreq));
            viewHolder.signalText = ((TextView) view.findViewById(R.id.textSignalStrength));
            viewHolder.vendorText = ((TextView) view.findViewById(R.id.textVendor));
            viewHolder.ratingBar = ((RatingBar) view.findViewById(R.id.ratingBar));
            viewHolder.iconImage = ((ImageView) view.findViewById(R.id.imageview_lockstate));
            viewHolder.wpsText = ((TextView) view.findViewById(R.id.textWPS));
            viewHolder.wpaText = ((TextView) view.findViewById(R.id.textWPA));
            viewHolder.wifiStandardText = ((TextView) view.findViewById(R.id.textStandard));
            viewHolder.detailsButton = ((Button) view.findViewById(R.id.btn_network_details));
            viewHolder.scannedSsidText = ((TextView) view.findViewById(R.id.textBSSID));

            // The holder rides on the view's tag, so a recycled row skips every findViewById call.
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) view.getTag();
        }

        int light = R.drawable.listselector_light;
        int dark = R.drawable.listselector;

        if (MainActivity.isDarkTheme(this.style)) {
            light = R.drawable.listselector_dark2;
            dark = R.drawable.listselector_dark1;
        }

        // Rows alternate backgrounds: even positions get the first drawable and odd positions the
        // second, with the dark pair swapped in by the theme check above.
        view.setBackgroundResource((position % 2 == 0) ? light : dark);

        WifiInfoHelper.AccessPoint accessPoint = (WifiInfoHelper.AccessPoint) this.networks.get(position);

        // The layout's textSSID view shows the BSSID. The SSID, or its custom name, goes into
        // statusText.
        viewHolder.bssidText.setText(this.activity.getString(R.string.BSSID) + " " + accessPoint.getBssid());
        viewHolder.channelText.setText(accessPoint.getChannel() + ". ch.");

        // setText() on detail elements

        String displaySsid = getCustomName(this.activity, accessPoint.getBssid(), accessPoint.getSsid());
        String connectionStatus = this.activity.getString(R.string.SSID) + " " + displaySsid;

        // The scanned SSID appears in parentheses only when a custom name replaces it. The else
        // branch hides it again, because a recycled row may still show it from an earlier access
        // point.
        if (!displaySsid.equals(accessPoint.getSsid())) {
            viewHolder.scannedSsidText.setText(String.format("(%s)", accessPoint.getSsid()));
            viewHolder.scannedSsidText.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.scannedSsidText.setVisibility(View.GONE);
        }

        // Starts from the frequency text's colour so a recycled statusText loses the highlight it
        // may still carry from a connected row.
        int statusColor = viewHolder.frequencyText.getCurrentTextColor();

        // The same-network check runs before the connected check, and the congestion check runs
        // only for rows that match neither.
        if (isSameNetwork(accessPoint)) {
            connectionStatus = connectionStatus + " " + this.activity.getString(R.string.status_same_network);

        }
        else if (isConnected(accessPoint)) {
            connectionStatus = connectionStatus + " " + this.activity.getString(R.string.connected);
            statusColor = Color.parseColor("#33B5E5");

        }
        else {
            if (this.wifiStatus.isCongested(accessPoint)) {
                connectionStatus = connectionStatus + " " + this.activity.getString(R.string.status_congested);
            }
        }

        // The 6 GHz suffix is added after whichever status label was chosen above.
        if (accessPoint.is6GHz()) {
            connectionStatus = connectionStatus + " (6E)";
        }

        viewHolder.statusText.setText(connectionStatus);
        viewHolder.statusText.setTextColor(statusColor);

        viewHolder.frequencyText.setText(this.activity.getString(R.string.Frequency) + " "
                + accessPoint.getFrequency() + " Mhz");

        viewHolder.signalText.setText(activity.getString(R.string.Strength) + " "
                + accessPoint.getLevel() + " dBm");

        viewHolder.securityText.setText(this.activity.getString(R.string.Security) + " "
                + accessPoint.getCapabilities());

        viewHolder.vendorText.setText(this.activity.getString(R.string.Vendor) + " "
                + vendorLookup.lookupVendor(formatOui(accessPoint.getBssid())));

        // Maps quality onto the rating bar; for example, a quality of 80 gives 80 / 20 = 4.0.
        viewHolder.ratingBar.setRating(accessPoint.getQuality() / 20.0f);

        // Secured rows show a lock, open rows a warning icon, and rows that are neither hide the
        // icon.
        if (accessPoint.isSecured()) {
            viewHolder.iconImage.setVisibility(View.VISIBLE);
            viewHolder.iconImage.setImageResource(R.drawable.ic_action_secure);
        }
        else if (accessPoint.isOpen()) {
            viewHolder.iconImage.setVisibility(View.VISIBLE);
            viewHolder.iconImage.setImageResource(R.drawable.ic_action_alerts_and_states_warning);
        }
        else {
            viewHolder.iconImage.setVisibility(View.GONE);
        }

        // Each string resource is formatted with a boolean that is true when the capabilities
        // string contains "WPS" or "WPA".
        viewHolder.wpsText.setText(this.activity.getString(R.string.hint_is_wps_enabled, accessPoint.getCapabilities().contains("WPS")));
        viewHolder.wpaText.setText(this.activity.getString(R.string.hint_is_wpa_enabled, accessPoint.getCapabilities().contains("WPA")));
        viewHolder.wpsText.setVisibility(View.VISIBLE);
        viewHolder.wpaText.setVisibility(View.VISIBLE);

        // The 802.11be constant is checked only on API 33 and later; every other standard hides
        // the label.
        if (accessPoint.getWifiStandard() == ScanResult.WIFI_STANDARD_11AX) {
            viewHolder.wifiStandardText.setVisibility(View.VISIBLE);
            viewHolder.wifiStandardText.setText("802.11ax/Wi-Fi 6");
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && accessPoint.getWifiStandard() == ScanResult.WIFI_STANDARD_11BE) {

            viewHolder.wifiStandardText.setVisibility(View.VISIBLE);
            viewHolder.wifiStandardText.setText("802.11be/Wi-Fi 7");
        }
        else {
            viewHolder.wifiStandardText.setVisibility(View.GONE);
        }

        // The flat style restyles the row on every bind, recycled rows included.
        if (this.style.equals("flat")) {
            MainActivity.applyLightTheme((ViewGroup) view, this.activity);
        }

        // The listener is set again on each bind so a recycled button opens the dialog for the
        // access point now shown.
        viewHolder.detailsButton.setOnClickListener((view_) -> onNameClicked(accessPoint, view_));
        return view;
    }

    // private helper classes

    private class ViewHolder
    {
        TextView bssidText;
        TextView channelText;
        TextView statusText;
        TextView securityText;
        TextView frequencyText;
        TextView signalText;
        TextView vendorText;

        RatingBar ratingBar;
        ImageView iconImage;

        TextView wpsText;
        TextView wpaText;
        TextView wifiStandardText;

        Button detailsButton;

        TextView scannedSsidText;
    }
}
