/*
 * Lists access points as rows, each with a name line, a signal line and a checkbox that marks the
 * access point's BSSID as stored. Stored BSSIDs live in one default-preferences string under
 * "pref_stored_networks" as a run of semicolon-terminated entries. The checkbox listener adds an
 * entry to that string or removes it, and isStoredNetwork reads the same string to set the
 * checkbox state when a row is bound.
 */
package com.quasarel.wifiinfo.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quasarel.wifiinfo.R;

import java.util.ArrayList;
import java.util.Locale;

import app.wifi.WifiInfoHelper;

public class StoredNetworksAdapter extends ArrayAdapter<WifiInfoHelper.AccessPoint> {
    private Context context;
    private ArrayList<WifiInfoHelper.AccessPoint> items;
    private String bssid;
    private String ssid;
    private int channel;
    private WifiInfoHelper wifiInfo;
    private String theme;
    private SharedPreferences prefs;

    private class NetworkRowHolder {
        TextView nameText;
        TextView levelText;
        CheckBox checkBox;
    }

    public StoredNetworksAdapter(Context context, int resource, ArrayList<WifiInfoHelper.AccessPoint> items, WifiInfoHelper wifiInfoHelper, String theme) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        this.bssid = wifiInfoHelper.getBssid();
        this.ssid = wifiInfoHelper.getSsid();
        this.channel = wifiInfoHelper.getChannel();
        this.wifiInfo = wifiInfoHelper;
        this.theme = theme;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Appends "bssid;" only when the string does not already contain the bssid. For example, "X;"
     * plus Y becomes "X;Y;". The string is written back even when it is unchanged.
     */
    private void addStoredNetwork(String bssid) {
        String key = "pref_stored_networks";
        String storedNetworks = this.prefs.getString(key, "");
        if (!storedNetworks.contains(bssid)) {
            storedNetworks = storedNetworks + String.format(Locale.US, "%s;", new Object[]{bssid});
        }
        this.prefs.edit().putString(key, storedNetworks).apply();
    }

    /**
     * Same substring rule as addStoredNetwork, so a bssid found inside a longer stored entry counts
     * as stored.
     */
    private boolean isStoredNetwork(String bssid) {
        return this.prefs.getString("pref_stored_networks", "").contains(bssid);
    }

    /**
     * For example, removing X from "X;Y;" leaves "Y;". A bssid that is not present leaves the
     * string as it was, and the string is still written back.
     */
    private void removeStoredNetwork(String bssid) {
        String key = "pref_stored_networks";
        String storedNetworks = this.prefs.getString(key, "");
        // replace removes every occurrence of "bssid;", not just the first.
        if (storedNetworks.contains(bssid)) {
            StringBuilder sb = new StringBuilder();
            sb.append(bssid);
            sb.append(";");
            storedNetworks = storedNetworks.replace(sb.toString(), "");
        }
        this.prefs.edit().putString(key, storedNetworks).apply();
    }

    @Override
    public WifiInfoHelper.AccessPoint getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        NetworkRowHolder networkRowHolder;
        int oddBackground;
        int evenBackground;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (this.theme.equals("dark")) {
                view = layoutInflater.inflate(R.layout.channel_helper_item_dark, null);
            } else {
                view = layoutInflater.inflate(R.layout.channel_helper_item, null);
            }
            networkRowHolder = new NetworkRowHolder();
            networkRowHolder.checkBox = (CheckBox) view.findViewById(R.id.helper_checkBox);
            networkRowHolder.nameText = (TextView) view.findViewById(R.id.helper_name_text);
            networkRowHolder.levelText = (TextView) view.findViewById(R.id.helper_level_text);
            view.setTag(networkRowHolder);
        } else {
            networkRowHolder = (NetworkRowHolder) view.getTag();
        }
        // The dark theme uses plain colour resources and the light theme uses drawables. Both go
        // through setBackgroundResource.
        if (this.theme.equals("dark")) {
            oddBackground = R.color.colorBackground1;
            evenBackground = R.color.colorBackground2;
        } else {
            oddBackground = R.drawable.row_light_odd;
            evenBackground = R.drawable.row_light_even;
        }
        // The background is reset on every bind, because a recycled view may come from a row of
        // the other parity. Row 0 gets the even background.
        if (i % 2 == 0) {
            view.setBackgroundResource(evenBackground);
        } else {
            view.setBackgroundResource(oddBackground);
        }
        WifiInfoHelper.AccessPoint accessPoint = this.items.get(i);
        String networkBssid = accessPoint.getBssid();
        String customName = ArrayAdapterNetworks.getCustomName(this.context, accessPoint.getBssid(), accessPoint.getSsid());
        networkRowHolder.nameText.setText(String.format(Locale.US, "%s ch. %s %s", accessPoint.getChannel(), this.context.getString(R.string.mac_addr_text), customName));
        networkRowHolder.levelText.setText(String.format(Locale.US, "%s %s dBm", new Object[]{this.context.getString(R.string.signal_text), accessPoint.getLevel()}));
        networkRowHolder.checkBox.setText(String.format("%s %s", new Object[]{this.context.getString(R.string.store_active_network), networkBssid}));
        // The tag is set before setChecked. If a recycled view's previous listener fires during
        // setChecked, it therefore acts on this row's bssid, and the state it writes matches what
        // is already stored.
        networkRowHolder.checkBox.setTag(networkBssid);
        networkRowHolder.checkBox.setChecked(isStoredNetwork(networkBssid));
        // A new listener is attached on every bind, replacing the one left on a recycled checkbox.
        networkRowHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                // The bssid comes from the tag rather than a captured variable, so it always
                // matches the row the checkbox currently shows.
                String tag = compoundButton.getTag().toString();
                if (compoundButton.isChecked()) {
                    addStoredNetwork(tag);
                } else {
                    removeStoredNetwork(tag);
                }
            }
        });
        return view;
    }
}
