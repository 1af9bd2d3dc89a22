/*
 * Binds the scanned host list to list rows and keeps the user's edits of those hosts in default
 * shared preferences. getView fills a recycled row per DeviceEntry and gives each row's edit and
 * ping buttons their own listeners. The dialog listener classes in this package reach the private
 * storage methods through the static access helpers. Stored hosts live under one of two keys: a
 * legacy JSON list of DeviceEntry, or a newer JSON list of NewHostProperties. hasNewPrefs picks
 * the format for every load and save, and once migrateHostPrefs has written the newer key the
 * legacy key is no longer read.
 */
package com.quasarel.wifiinfo.gui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quasarel.wifiinfo.MainActivity;
import com.quasarel.wifiinfo.NewHostProperties;
import com.quasarel.wifiinfo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.devices.DeviceScanTask;
import app.diagnostics.DeviceEntry;
import app.wifi.WifiInfoHelper;

/**
 * ArrayAdapter for displaying and editing DeviceEntry objects in a ListView.
 */
@SuppressWarnings("ALL")
public class ArrayAdapterConnectedDevices extends ArrayAdapter {

    private Activity activity;
    /**
     * The list the adapter shows; the same list is passed to the ArrayAdapter superclass, and
     * getCount, getItem and getView read it directly.
     */
    private ArrayList hosts;
    private WifiInfoHelper networkInfo;
    private String theme;
    private String bssid;
    private String ssid;
    private int channel;

    /**
     * Legacy key holding a JSON array of DeviceEntry objects.
     */
    private static String storedHostPrefKey = "prefs_stored_host";
    /**
     * Newer key holding a JSON array of NewHostProperties; a non-empty value here switches every
     * load and save to this format.
     */
    private static String newStoredHostPrefKey = "prefs_stored_host_new";

    /**
     * BSSID, SSID and channel are copied out of the helper once, so later changes inside the
     * WifiInfoHelper do not reach these fields.
     */
    public ArrayAdapterConnectedDevices(Activity activity, int textViewResourceId, ArrayList hosts, WifiInfoHelper network, String theme) {
        super(activity, textViewResourceId, hosts);
        this.activity = activity;
        this.hosts = hosts;
        this.bssid = network.getBssid();
        this.ssid = network.getSsid();
        this.channel = network.getChannel();
        this.networkInfo = network;
        this.theme = theme;
    }

    /**
     * Package-level accessors that let the dialog listener classes reach this adapter's private
     * state and storage methods without making those members wider in visibility.
     */
    static Activity getActivity(ArrayAdapterConnectedDevices adapter) {
        return adapter.activity;
    }

    static String getThemeName(ArrayAdapterConnectedDevices adapter) {
        return adapter.theme;
    }

    static void accessAddOrUpdateHost(ArrayAdapterConnectedDevices adapter, ArrayList deviceList, DeviceEntry device) {
        adapter.addOrUpdateHost(deviceList, device);
    }

    static void accessRemoveHost(ArrayAdapterConnectedDevices adapter, ArrayList deviceList, DeviceEntry device) {
        adapter.removeHost(deviceList, device);
    }

    static void accessSaveHosts(ArrayAdapterConnectedDevices adapter, ArrayList hosts) {
        adapter.saveHosts(adapter, hosts);
    }

    /**
     * Merges an edited device into deviceList. The first entry with the same key (address on
     * Android 13 or later, MAC before that) gets the device's note and status, and the method
     * stops there. If none matches, the device itself is appended. Entries whose own key is null
     * or empty never match, so before Android 13 an entry with an empty MAC is never overwritten.
     * The device's own key must be non-null, since isEmpty is called on it.
     */
    private void addOrUpdateHost(ArrayList deviceList, DeviceEntry device) {
        if (deviceList == null || device == null) {
            return;
        }
        for (DeviceEntry d: (ArrayList<DeviceEntry>)deviceList) {
            String ip = d.getAddress();
            String deviceIp = device.getAddress();

            String mac = d.getMac();
            String deviceMac = device.getMac();

            if (MainActivity.isAndroid13OrLater()) {
                if (ip != null && !ip.isEmpty()) {
                    if (!deviceIp.isEmpty() && !deviceIp.isEmpty()) {
                        if (ip.equals(deviceIp)) {
                            // Only note and status are copied; every other field of the existing
                            // entry, such as ping time and manufacturer, stays as it was.
                            d.setNote(device.getNote());
                            d.setStatus(device.getStatus());
                            return;
                        }
                    }
                }
            } else {
                if (mac != null && !mac.isEmpty()) {
                    if (!deviceMac.isEmpty() && !deviceMac.isEmpty()) {
                        if (mac.equals(deviceMac)) {
                            d.setNote(device.getNote());
                            d.setStatus(device.getStatus());
                            return;
                        }
                    }
                }
            }
        }

        deviceList.add(device);
    }

    /**
     * Turns stored NewHostProperties into DeviceEntry rows and renames fields on the way: name
     * becomes note, deviceType becomes status, the host-new flag becomes enabled, and the
     * loaded-from-preferences mark becomes max priority. A null input yields an empty list.
     */
    public static ArrayList convertToHosts(ArrayList props) {
        ArrayList result = new ArrayList();
        if (props != null) {
            for (NewHostProperties p: (ArrayList<NewHostProperties>)props) {
                DeviceEntry host = new DeviceEntry();
                host.setAddress(p.getAddress());
                host.setName(p.getDnsHostName());
                host.setMac(p.getMac());
                host.setManufacturer(p.getManufacturer());
                host.setNote(p.getName());
                host.setStatus(p.getDeviceType());
                host.setPingTime(p.getPingTime());
                host.setFirstSeenTimeStamp(p.getFirstSeenTimeStamp());
                host.setEnabled(p.isHostNew());
                // The max-priority flag is what EditHostClickListener checks before it preselects
                // a status button.
                if (p.isDeviceLoadedFromPreferences()) {
                    host.setPriorityMax();
                }
                result.add(host);
            }
        }
        return result;
    }

    /**
     * Mirror of convertToHosts, used before writing the newer key; it never returns null, even for
     * null input.
     */
    public static ArrayList convertToProperties(ArrayList hosts) {
        ArrayList result = new ArrayList();
        if (hosts != null) {
            for (DeviceEntry h: (ArrayList<DeviceEntry>)hosts) {
                NewHostProperties p = new NewHostProperties();
                p.setAddress(h.getAddress());
                p.setDnsHostName(h.getName());
                p.setMac(h.getMac());
                p.setManufacturer(h.getManufacturer());
                p.setName(h.getNote());
                p.setDeviceType(h.getStatus());
                p.setPingTime(h.getPingTime());
                p.setFirstSeenTimeStamp(h.getFirstSeenTimeStamp());
                p.setHostNew(h.isEnabled());
                if (h.isPriorityMax()) {
                    p.markDeviceLoadedFromPreferences();
                }
                result.add(p);
            }
        }
        return result;
    }

    /**
     * Deletes every entry that isEqualDevice matches, not just the first, and writes the list back
     * after each removal.
     */
    private void removeHost(ArrayList deviceList, DeviceEntry device) {
        if (deviceList == null || device == null) {
            return;
        }

        // Removing through the iterator keeps the loop valid, whereas calling deviceList.remove
        // inside a for-each would throw ConcurrentModificationException.
        Iterator<DeviceEntry> iterator = deviceList.iterator();

        while (iterator.hasNext()) {
            DeviceEntry current = iterator.next();
                if (isEqualDevice(current, device)) {
                    iterator.remove();
                    saveHosts(this, deviceList);
                }
        }
    }

    /**
     * Returns the stored hosts as DeviceEntry objects: from the newer key when it holds data,
     * otherwise from the legacy key.
     */
    public static ArrayList loadHosts(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (hasNewPrefs(prefs)) {
            return convertToHosts(loadHostProperties(context));
        } else {
            String json = prefs.getString(storedHostPrefKey, "");
            Gson gson = new Gson();
            // Gson returns null for the empty default string, and the check below turns that into
            // an empty list, so callers never get null.
            ArrayList result = gson.fromJson(json, new TypeToken<List<DeviceEntry>>() {
            }.getType());

            if (result == null) {
                return new ArrayList<DeviceEntry>();
            }
            return result;
        }
    }

    /**
     * Reads the newer key only; an absent or empty value gives an empty list rather than null.
     */
    public static ArrayList loadHostProperties(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String json = preferences.getString(newStoredHostPrefKey, "");
        Gson gson = new Gson();
        ArrayList result = gson.fromJson(json, new TypeToken<List<NewHostProperties>>() {
        }.getType());

        if (result == null) {
            return new ArrayList<NewHostProperties>();
        }
        return result;
    }

    /**
     * Linear search that returns the first host isEqualDevice matches, or null when nothing
     * matches or either argument is null.
     */
    public static DeviceEntry findHost(ArrayList hosts, DeviceEntry hostToFind) {
        if (hosts == null || hostToFind == null) {
            return null;
        }
        for (DeviceEntry host : (ArrayList<DeviceEntry>)hosts) {
            if (isEqualDevice(host, hostToFind)) {
               return host;
            }
        }
        return null;
    }

    /**
     * Two hosts match only when both keys are non-empty and equal, so a host whose key is empty
     * can never be found or removed. The key of hostToSearch is dereferenced and must be non-null.
     */
    private static boolean isEqualDevice(DeviceEntry host, DeviceEntry hostToSearch) {
        if (MainActivity.isAndroid13OrLater()) {
            // devices are matched by address here, otherwise by MAC address
            if (host.getAddress() != null && !host.getAddress().isEmpty() && !hostToSearch.getAddress().isEmpty() && hostToSearch.getAddress().equals(host.getAddress())) {
                return true;
            }
        } else {
            if (host.getMac() != null && !host.getMac().isEmpty() && !hostToSearch.getMac().isEmpty() && hostToSearch.getMac().equals(host.getMac())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The newer format counts as present whenever its key holds any non-empty string, so even "[]"
     * counts.
     */
    private static boolean hasNewPrefs(SharedPreferences prefs) {
        if (prefs.getString(newStoredHostPrefKey, "").isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Writes hosts in whichever format is active, so preferences that were never migrated keep
     * getting the legacy key. Because convertToProperties never returns null, the newer branch
     * always writes a JSON array, at least "[]", and hasNewPrefs stays true.
     */
    private void saveHosts(ArrayAdapterConnectedDevices arrayAdapterConnectedDevices, ArrayList hosts) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(arrayAdapterConnectedDevices.activity);
        if (hasNewPrefs(prefs)) {
            saveHostProperties(convertToProperties(hosts));
        } else {
            if (hosts == null) {
                // Storing the empty string makes the next loadHosts call return an empty list.
                prefs.edit().putString(storedHostPrefKey, "").apply();
            } else {
                Gson gson = new Gson();
                String json = gson.toJson(hosts);
                prefs.edit().putString(storedHostPrefKey, json).apply();
            }
        }
    }

    private void saveHostProperties(ArrayList hosts) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (hosts == null) {
            prefs.edit().putString(newStoredHostPrefKey, "").apply();
        } else {
            Gson gson = new Gson();
            String json = gson.toJson(hosts);
            prefs.edit().putString(newStoredHostPrefKey, json).apply();
        }
    }

    /**
     * One-time copy of legacy hosts into the newer key; it returns at once if the newer key
     * already holds data. When the legacy value is empty, Gson yields null and nothing is written,
     * so later loads keep using the legacy path. If parsing throws, "[]" is written instead, which
     * completes the migration and leaves the unreadable legacy data unread from then on.
     */
    public static void migrateHostPrefs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (hasNewPrefs(prefs)) {
            return;
        }
        String json = prefs.getString(storedHostPrefKey, "");
        Gson gson = new Gson();

        try {
            ArrayList result = new Gson().fromJson(json, new TypeToken<List<DeviceEntry>>() {
            }.getType());
            if (result != null) {
                String newJson = gson.toJson(convertToProperties(result));
                prefs.edit().putString(newStoredHostPrefKey, newJson).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
            String newJson = gson.toJson(new ArrayList<NewHostProperties>());
            prefs.edit().putString(newStoredHostPrefKey, newJson).apply();
        }
    }

    @Override
    public int getCount() {
        return hosts.size();
    }

    @Override
    public DeviceEntry getItem(int position) {
        return (DeviceEntry)hosts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds or reuses the row for hosts[position]. A new row is inflated from the dark or light
     * layout, and its child views are cached in a ViewHolder tag so recycled rows skip the
     * findViewById lookups. Every bind rewrites text, visibility, icon, button state and both
     * click listeners, because a recycled row may still carry the previous host's values.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            // The row is inflated without a parent, so any layout params declared on the layout's
            // root element are not applied.
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            if (MainActivity.isDarkTheme(theme)) {
               convertView = inflater.inflate(R.layout.connected_devices_row_dark, null);
            } else {
               convertView = inflater.inflate(R.layout.connected_devices_row, null);
            }

            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.textName);
            viewHolder.commentView = (TextView)convertView.findViewById(R.id.textComment);
            viewHolder.ipView = (TextView)convertView.findViewById(R.id.textIP);
            viewHolder.macView = (TextView)convertView.findViewById(R.id.textMAC);
            viewHolder.vendorView = (TextView)convertView.findViewById(R.id.textVendor);
            viewHolder.iconView = (ImageView)convertView.findViewById(R.id.imgIcon);
            viewHolder.editButton = (Button)convertView.findViewById(R.id.buttonEdit);
            viewHolder.latencyView = (TextView)convertView.findViewById(R.id.textLatency);
            viewHolder.statusView = (TextView)convertView.findViewById(R.id.textStatusBottom);
            viewHolder.pingButton = (Button)convertView.findViewById(R.id.buttonPing);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        int color_one = 0;
        int color_two = 0;

        if (MainActivity.isDarkTheme(theme)) {
            color_one = R.color.colorBackground2;
            color_two = R.color.colorBackground1;
        } else {
            // row background drawables of the flat theme
            color_one = R.drawable.row_light_odd;
            color_two = R.drawable.row_light_even;
        }

        // Rows alternate backgrounds by position. Even positions such as 0 and 2 get color_two
        // (colorBackground1 in dark themes, row_light_even otherwise), and odd positions get
        // color_one.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(color_two);
        } else {
            convertView.setBackgroundResource(color_one);
        }

        final DeviceEntry host = (DeviceEntry)hosts.get(position);

        // The row title is the device string plus the address, with a suffix for status one, zero
        // or two; the checks run in that order, so at most one suffix is added.
        String name = activity.getString(R.string.device) + " " + host.getAddress();
        if (host.isStatusOne()) {
            name += String.format(" (%s)", activity.getString(R.string.router));
        } else if (host.isStatusZero()) {
            name += String.format(" (%s)", activity.getString(R.string.device_this));
        } else if (host.isStatusTwo()) {
            name += String.format(" (%s)", activity.getString(R.string.trusted));
        }

        viewHolder.nameView.setText(name);
        // Each detail line prints its label string and the value, or the unknown string when the
        // value is null.
        viewHolder.ipView.setText(activity.getString(R.string.confirm_delete_dns) + " " + (host.getName() == null ? activity.getString(R.string.unknown) : host.getName()));
        viewHolder.macView.setText(activity.getString(R.string.confirm_delete_mac) + " " + (host.getMac() == null ? activity.getString(R.string.unknown) : host.getMac()));

        // The MAC line is hidden for the marker value "THIS_DEVICE_MAC" and for an empty MAC. A
        // null MAC stays shown as unknown.
        if ("THIS_DEVICE_MAC".equals(host.getMac()) || "".equals(host.getMac())) {
            viewHolder.macView.setVisibility(View.GONE);
        } else {
            viewHolder.macView.setVisibility(View.VISIBLE);
        }
        viewHolder.vendorView.setText(activity.getString(R.string.confirm_delete_hint) + " " + (host.getManufacturer() == null ? activity.getString(R.string.unknown) : host.getManufacturer()));

        // Unlike the MAC line, the vendor line is hidden only for an empty MAC, not for the marker
        // value.
        if ("".equals(host.getMac())) {
            viewHolder.vendorView.setVisibility(View.GONE);
        } else {
            viewHolder.vendorView.setVisibility(View.VISIBLE);
        }
        viewHolder.commentView.setText(activity.getString(R.string.comment) + " " + (host.getNote() == null ? activity.getString(R.string.unknown) : host.getNote()));
        // A ping time of -1 shows as unknown. Any other value is shown in milliseconds, so 12
        // becomes "12 ms".
        viewHolder.latencyView.setText(activity.getString(R.string.latency) + " " + (host.getPingTime() == -1 ? activity.getString(R.string.unknown) : host.getPingTime() + " ms"));


        // Enabled hosts, whose flag convertToHosts sets from the host-new flag, get the managed
        // string in parentheses with an exclamation mark after the first-seen time stamp.
        String newHostSuffix = host.isEnabled() ? String.format(Locale.US," (%s!)", activity.getString(R.string.managed)) : "";
        viewHolder.statusView.setText(activity.getString(R.string.status) + " " + host.getFirstSeenTimeStamp() + newHostSuffix);

        // Visibility is reset to visible on every bind. The icon follows the first status check
        // that holds, and a host matching none of them gets device_3.
        viewHolder.iconView.setVisibility(View.VISIBLE);
        if (host.isStatusOne()) {
            viewHolder.iconView.setImageResource(R.drawable.wifi);
        } else if (host.isStatusZero() || host.isStatusFive()){
            viewHolder.iconView.setImageResource(R.drawable.information);
        } else if (host.isStatusTwo()) {
            viewHolder.iconView.setImageResource(R.drawable.trusted);
        } else if (host.isStatusThree()) {
            viewHolder.iconView.setImageResource(R.drawable.device_unknown);
        } else if (host.isStatusSeven()) {
            viewHolder.iconView.setImageResource(R.drawable.device_off);
        } else if (host.isStatusEight()) {
            viewHolder.iconView.setImageResource(R.drawable.suspicious);
        } else if (host.isStatusNine()) {
            viewHolder.iconView.setImageResource(R.drawable.device_laptop);
        } else if (host.isStatusTen()) {
            viewHolder.iconView.setImageResource(R.drawable.device_desktop);
        } else if (host.isStatusEleven()) {
            viewHolder.iconView.setImageResource(R.drawable.cloud);
        } else if (host.isStatusTwelve()) {
            viewHolder.iconView.setImageResource(R.drawable.phone);
        } else if (host.isStatusThirteen()) {
            viewHolder.iconView.setImageResource(R.drawable.bitcoin);
        } else if (host.isStatusFourteen()) {
            viewHolder.iconView.setImageResource(R.drawable.iot);
        } else if (host.isStatusFifteen()) {
            viewHolder.iconView.setImageResource(R.drawable.watch_smart);
        } else if (host.isStatusSixteen()) {
            viewHolder.iconView.setImageResource(R.drawable.tablet);
        } else if (host.isStatusSeventeen()) {
            viewHolder.iconView.setImageResource(R.drawable.camera);
        } else if (host.isStatusEighteen()) {
            viewHolder.iconView.setImageResource(R.drawable.router);
        } else if (host.isStatusNineteen()) {
            viewHolder.iconView.setImageResource(R.drawable.phablet);
        } else if (host.isStatusTwenty()) {
            viewHolder.iconView.setImageResource(R.drawable.neighbour);
        } else if (host.isStatusTwentyOne()) {
            viewHolder.iconView.setImageResource(R.drawable.iot_2);
        } else if (host.isStatusTwentyTwo()) {
            viewHolder.iconView.setImageResource(R.drawable.cloud_2);
        } else if (host.isStatusTwentyThree()) {
            viewHolder.iconView.setImageResource(R.drawable.watch_2);
        } else if (host.isStatusTwentyFour()) {
            viewHolder.iconView.setImageResource(R.drawable.asterisk);
        } else {
            viewHolder.iconView.setImageResource(R.drawable.device_3);
        }

        // Before Android 13 hosts are matched by MAC, so a host with a null or empty MAC could
        // never be found again on save or delete, and its edit button is disabled and dimmed. On
        // Android 13 or later matching is by address and the button stays enabled.
        if (!MainActivity.isAndroid13OrLater() && (host.getMac() == null || host.getMac().isEmpty())) {
            viewHolder.editButton.setTextColor(ContextCompat.getColor(activity, R.color.colorLinesAndText));
            viewHolder.editButton.setEnabled(false);
        } else {
            viewHolder.editButton.setEnabled(true);
            viewHolder.editButton.setTextColor(ContextCompat.getColor(activity, R.color.colorWhole));
        }
        //Button clicklistener for the edit button
        viewHolder.editButton.setOnClickListener(new EditHostClickListener(this, host));
        // Each ping starts a fresh DeviceScanTask on the thread pool executor, so several pings
        // can run in parallel instead of queuing on AsyncTask's default serial executor.
        viewHolder.pingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceScanTask task = new DeviceScanTask(host, theme, activity);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        });


        // Only a theme named exactly "flat" gets the light restyling pass over the row.
        if (theme.equals("flat")) {
            MainActivity.applyLightTheme((ViewGroup)convertView, activity);
        }

        return convertView;
    }

    /**
     * Holds a row's child views and is stored as the row's tag, so getView looks them up only once
     * per inflated row.
     */
    private class ViewHolder {
        TextView nameView;
        TextView commentView;
        TextView ipView;
        TextView macView;
        TextView vendorView;
        ImageView iconView;
        Button editButton;
        TextView latencyView;
        TextView statusView;
        Button pingButton;
    }
}
