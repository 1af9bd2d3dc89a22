/*
 * Reads a JSON file into WifiStandIn with Gson, matching JSON keys to the public field names, and
 * pushes it into Robolectric's WifiManager and ConnectivityManager shadows. apply turns each
 * access point into a ScanResult; when a connection is present it also builds a WifiInfo and a
 * DhcpInfo and marks the capabilities as Wi-Fi. Without a connection the active network gets
 * capabilities with no transport. load comes first, and apply needs the running Robolectric
 * application.
 */
package com.quasarel.wifiinfo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Feeds Robolectric's Wi-Fi and connectivity services from a stand-in data file
 * (stubs/wifi-standin.json, or the file named by -Dwifi.data).
 */
public class WifiStandIn {
    /**
     * The connected network: addresses are dotted strings packed by pack, link speeds in Mbps and
     * frequency in MHz.
     */
    public static class Connection {
        public String ssid, bssid, ip, gateway, netmask, dns;
        public int rssi, linkSpeed, rxLinkSpeed, txLinkSpeed, maxRxLinkSpeed, maxTxLinkSpeed, frequency;
    }

    /**
     * One scan entry; channelWidth in MHz becomes a ScanResult code through widthCode, and
     * standard goes to setWifiStandard unchanged.
     */
    public static class AccessPoint {
        public String ssid, bssid, capabilities;
        public int level, frequency, channelWidth, centerFreq0, standard;
        public boolean mcResponder;
    }

    public boolean wifiEnabled;
    public Connection connection;
    /**
     * Starts empty so a file without accessPoints gives an empty scan, since Gson builds the
     * object through its no-argument constructor.
     */
    public List<AccessPoint> accessPoints = new ArrayList<>();

    public static WifiStandIn load() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("wifi.data", "stubs/wifi-standin.json")))) {
            return new Gson().fromJson(reader, WifiStandIn.class);
        }
    }

    /** Applies the data to the Wi-Fi and connectivity services of the running Robolectric application. */
    public WifiStandIn apply() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The enabled state set here is what the app reads back from the manager.
        wifiManager.setWifiEnabled(wifiEnabled);
        List<ScanResult> results = new ArrayList<>();
        for (AccessPoint point : accessPoints) {
            ScanResult result = new ScanResult();
            result.SSID = point.ssid;
            result.BSSID = point.bssid;
            result.capabilities = point.capabilities;
            result.level = point.level;
            result.frequency = point.frequency;
            result.channelWidth = widthCode(point.channelWidth);
            result.centerFreq0 = point.centerFreq0;
            result.setWifiStandard(point.standard);
            // The 802.11mc responder flag is set only when mcResponder is true.
            if (point.mcResponder) {
                result.setFlag(ScanResult.FLAG_80211mc_RESPONDER);
            }
            results.add(result);
        }
        shadowOf(wifiManager).setScanResults(results);
        // Capabilities start with no transport; Wi-Fi is added only when there is a connection.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (connection != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            ShadowWifiInfo shadowInfo = shadowOf(info);
            shadowInfo.setSSID(connection.ssid);
            shadowInfo.setBSSID(connection.bssid);
            shadowInfo.setRssi(connection.rssi);
            shadowInfo.setLinkSpeed(connection.linkSpeed);
            shadowInfo.setFrequency(connection.frequency);
            // The network id is fixed at 1, as the JSON has no field for it.
            shadowInfo.setNetworkId(1);
            // The rx/tx speed setters are called on WifiInfo itself, not on its shadow.
            info.setRxLinkSpeedMbps(connection.rxLinkSpeed);
            info.setTxLinkSpeedMbps(connection.txLinkSpeed);
            info.setMaxSupportedRxLinkSpeedMbps(connection.maxRxLinkSpeed);
            info.setMaxSupportedTxLinkSpeedMbps(connection.maxTxLinkSpeed);
            shadowInfo.setInetAddress(InetAddress.getByName(connection.ip));
            shadowOf(wifiManager).setConnectionInfo(info);
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.ipAddress = pack(connection.ip);
            dhcp.gateway = pack(connection.gateway);
            dhcp.netmask = pack(connection.netmask);
            dhcp.dns1 = pack(connection.dns);
            // The DHCP server is taken to be the gateway, and the lease is one day, 86400 seconds.
            dhcp.serverAddress = pack(connection.gateway);
            dhcp.leaseDuration = 86400;
            shadowOf(wifiManager).setDhcpInfo(dhcp);
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The capabilities are attached to whichever network getActiveNetwork returns.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        return this;
    }

    /** IPv4 address packed with the first octet in the lowest byte, as DhcpInfo and WifiInfo hold it. */
    static int pack(String ip) throws IOException {
        byte[] bytes = InetAddress.getByName(ip).getAddress();
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }

    /**
     * Any width other than 40, 80 or 160 MHz, including 0 when the JSON omits it, falls back to 20
     * MHz.
     */
    private static int widthCode(int mhz) {
        switch (mhz) {
            case 40: return ScanResult.CHANNEL_WIDTH_40MHZ;
            case 80: return ScanResult.CHANNEL_WIDTH_80MHZ;
            case 160: return ScanResult.CHANNEL_WIDTH_160MHZ;
            default: return ScanResult.CHANNEL_WIDTH_20MHZ;
        }
    }
}
