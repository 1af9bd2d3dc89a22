/*
 * Reports details of the device's current Wi-Fi connection (signal, link speeds, addresses, DHCP
 * data, channel, security) from the platform WifiManager, ConnectivityManager and DhcpInfo, and
 * returns fixed placeholder values when wifiMode is false. Scan results are copied into
 * AccessPoint records held by a ScanCache, and most channel, frequency and capability getters
 * build such a cache and look up the connected access point by the BSSID from getBssid. A non-null
 * scanCache field replaces live scans everywhere and also makes isConnectedToWifi report a
 * connection, while a non-null cachedBssid overrides the live BSSID. The constructor stores the
 * context before calling setWifiMode, which fetches the WifiManager that the Wi-Fi branches call.
 */
package app.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class WifiInfoHelper {
    /**
     * Last bucket picked by getBandwidthFromLinkSpeed; it starts at 54 and keeps its previous
     * value when the link speed is above 5300 or the helper is in Ethernet mode.
     */
    int bandwidthCache = 54;
    /**
     * Ascending upper bounds of the bandwidth buckets, in Mbps; getBandwidthFromLinkSpeed tests
     * them from smallest to largest, so they must stay in increasing order.
     */
    int threshold54 = 54;                 
    int threshold72 = 72;                    
    int threshold200 = 200;                    
    int threshold433 = 433;                    
    int threshold867 = 867;                    
    int threshold1083 = 1083;                    
    int threshold1733 = 1733;                  
    int threshold2166 = 2166;                  
    int threshold5300 = 5300;  

    Context context;

    /**
     * Stays null until setWifiMode(true) runs; the Wi-Fi branches of most getters call it without
     * a null check.
     */
    WifiManager wifiManager = null;
    /**
     * When false, most getters skip the platform and return Ethernet placeholders such as "N/A
     * (Ethernet mode)", 0 or a nominal 100 Mbps.
     */
    boolean wifiMode = true;
    /**
     * Read by hasActiveTransport, which returns true at once when this is set.
     */
    boolean forceConnected = false;
    boolean mcEnabled = false;
    /**
     * Exclusive lower bound on signal level: an access point at exactly minRssi is dropped, so
     * with -100 a -100 dBm entry is removed and a -99 dBm one is kept.
     */
    int minRssi = -100;

    /**
     * When non-null, replaces live scans in buildScanCache and getFilteredScan and makes
     * isConnectedToWifi return true.
     */
    ScanCache scanCache = null; 
    /**
     * When non-null, getBssid returns it before asking the platform, so every lookup of the
     * connected access point uses it.
     */
    String cachedBssid = null;


    /**
     * The context must be stored first because setWifiMode reads it to obtain the WifiManager
     * service.
     */
    public WifiInfoHelper(Context context, boolean wifiMode) {
        this.context = context;

        setWifiMode(wifiMode);
    }

    /**
     * Returns the raw platform scan list, or null when there is no manager or the scan-results
     * permission is missing; every caller treats null as no results.
     */
    private List getScanResultList() {
        if (wifiManager != null) {
            try {
                return wifiManager.getScanResults();
            }
            catch(SecurityException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
        
    /**
     * Converts the ScanResult width constants to MHz; the 80+80 MHz constant maps to its 160 MHz
     * total, 320 MHz is only recognised from API 33 on, and any other value falls back to 20.
     */
    private int channelWidthMhz(int scanResultChannelWidth) {
        if (scanResultChannelWidth == ScanResult.CHANNEL_WIDTH_20MHZ) {
            return 20;
        } else if (scanResultChannelWidth == ScanResult.CHANNEL_WIDTH_40MHZ) {
            return 40;
        } else if (scanResultChannelWidth == ScanResult.CHANNEL_WIDTH_80MHZ) {
            return 80;
        } else if (scanResultChannelWidth == ScanResult.CHANNEL_WIDTH_160MHZ) {
            return 160;
        } else if (scanResultChannelWidth == ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ) {
            return 160;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (scanResultChannelWidth == ScanResult.CHANNEL_WIDTH_320MHZ) {
                return 320;
            }
        }

        return 20;
    }

    /**
     * Accepts the network when it carries the transport itself; for a VPN network the underlying
     * transport is not visible here, so the search moves to the other networks.
     */
    private boolean hasTransportThroughVpn(ConnectivityManager connectivityManager, NetworkCapabilities capabilities, int transport) {
        if (capabilities.hasTransport(transport)) {
            return true;
        }

        // Behind a VPN, look for a non-VPN network with the requested transport.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return hasNonVpnTransport(connectivityManager, transport);
        }

        return false;
    }

    /**
     * Walks every network the system knows and returns true for the first one that has the
     * transport and is not itself a VPN; networks whose capabilities come back null are skipped.
     */
    private boolean hasNonVpnTransport(ConnectivityManager connectivityManager, int transport) {
        Network[] allNetworks = connectivityManager.getAllNetworks();

        if (allNetworks == null) {
            return false;
        }

        for (Network availableNetwork : allNetworks) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(availableNetwork);

            if ((capabilities != null)
                && capabilities.hasTransport(transport)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Being associated is judged by the network id, since the platform reports -1 when no network
     * is joined; a SecurityException leaves info null and so reads as not connected.
     */
    private boolean isConnectedToWifi() {
        // a preset scan cache counts as connected
        if (scanCache != null) {
            return true;
        }

        WifiInfo info = null;
        try {
            info = wifiManager.getConnectionInfo(); 
        }
        catch(SecurityException e) {
            e.printStackTrace();
        }

        if (info == null) {
            return false;
        }

        return (info.getNetworkId() != -1);
    }

    private String readMacAddress(String interfaceName) {
        // readFile returns an empty string on any read failure, so this returns "" when the sysfs
        // address file cannot be read, and the newline strip removes the line ending readFile
        // adds.
        return readFile(String.format("%s/%s/address", "/sys/class/net/", interfaceName)).replace("\n","");
    }

    /**
     * Counts raw scan results without applying minRssi or any overlap filter; 0 when results are
     * unavailable.
     */
    public int getScanResultCount() {
        List scans = getScanResultList();

        if (scans != null) {
            return scans.size();
        }

        return 0;
    }
    
    /**
     * Takes entries either from the preset scanCache or from live scan results, and in Ethernet
     * mode with no preset cache the result is empty. With multiaccess set, only entries whose
     * frequency span overlaps the connected access point are kept; when the connected access point
     * is not found, overlaps returns false and nothing survives.
     */
    public ScanCache getFilteredScan(boolean multiaccess) {
        ScanCache filteredCache = new ScanCache();  // returns access points limited with minRssi
                                           // filtered by multi-accesses filter
        if (scanCache != null) {
            ArrayList originCache = scanCache.getResults();
   
            for (int i = 0; i < originCache.size(); i++) {
                AccessPoint scanResult = (AccessPoint) originCache.get(i);
               
                // getCurrentScanResult is evaluated again for every entry and builds a scan cache
                // each time; overlaps reads no state of filteredCache, so calling it on the new
                // cache is equivalent to calling it on any other.
                if (multiaccess && !filteredCache.overlaps(getCurrentScanResult(), scanResult)) {
                    continue;
                }

                // Preset entries are filtered by minRssi here even though buildScanCache returns
                // them unfiltered.
                if (scanResult.getLevel() > minRssi) {
                    filteredCache.add(scanResult);
                }
            }
        } else {
            if (wifiMode) {
                List scans = getScanResultList();

                if (scans != null) {
                    for (int i = 0; i < scans.size(); i++) {
                        ScanResult scanResult = (ScanResult) scans.get(i);

                        AccessPoint apRecord = new AccessPoint();

                        apRecord.setBssid(scanResult.BSSID);  
                        apRecord.setFrequency(scanResult.frequency);  
                        apRecord.setLevel(scanResult.level);  
                        apRecord.setSsid(scanResult.SSID); 
                        apRecord.setCapabilities(scanResult.capabilities); 

                        // Same conversion as buildScanCache, but without the responder flags,
                        // venue, operator and Wi-Fi standard fields.
                        apRecord.setChannelWidth(channelWidthMhz(scanResult.channelWidth)); 
                        apRecord.setCenterFreq0(scanResult.centerFreq0);
                        apRecord.setCenterFreq1(scanResult.centerFreq1);

                        if (multiaccess && !filteredCache.overlaps(getCurrentScanResult(), apRecord)) {
                            continue;
                        }

                        if (apRecord.getLevel() > minRssi) {
                            filteredCache.add(apRecord);
                        }
                    }
                }
            }
        }

        return filteredCache;
    }

    /**
     * Returns 0 in Ethernet mode, when not connected or when no connection info exists; 0 is above
     * the -90 limit, so isWeakConnection is false in those cases.
     */
    public int getRssi() {
        WifiInfo info = null;

        if (wifiMode) {
            if (isConnectedToWifi()) {
                info = wifiManager.getConnectionInfo(); 

                if (info != null) {
                    return info.getRssi();
                }
            }
        } else {
            return 0;
        }
            
        return 0;
    }

    /**
     * The receive rate is only read from API 30 on; earlier versions and a non-positive report
     * give 0, and Ethernet mode reports a nominal 100.
     */
    public int getRxLinkSpeed() {
        WifiInfo info = null;
        int linkSpeed = 0;

        if (wifiMode) {
            info = wifiManager.getConnectionInfo(); 

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if ((info != null) && (info.getRxLinkSpeedMbps() > 0)) {
                    linkSpeed = info.getRxLinkSpeedMbps();
                }
            } 
        } else {
            linkSpeed = 100;

            return linkSpeed;
        }

        return linkSpeed;
    }

    /**
     * The platform wraps UTF-8 SSIDs in double quotes, so removing every quote turns "\"HomeNet\""
     * into "HomeNet".
     */
    public String getSsid() {
        WifiInfo info = null;

        if (wifiMode) {
            if (isConnectedToWifi()) {
                info = wifiManager.getConnectionInfo(); 

                if (info != null) {
                    String ssid = info.getSSID();
                    if (ssid == null) {
                        return "N/A";
                    } else {
                      return ssid.replace("\"", "");
                    }
                }
            }
        } else {
            return "N/A (Ethernet mode)";
        }

        return "N/A";
    }

    /**
     * The checks run from most to least specific because "WPA2" also contains "WPA"; for example
     * "[WPA2-PSK-CCMP][ESS]" gives WPA2 and "[RSN-SAE-CCMP]" gives WPA3. getCapabilities returns
     * "N/A" when not connected or the access point is not in the scan, which yields "N/A" here,
     * and an empty string yields OPEN.
     */
    public String getSecurityType() {
        String capabilities = getCapabilities();

        if (capabilities.contains("WPA3") || capabilities.contains("RSN-SAE") || capabilities.contains("RSN-EAP")) {
            return "WPA3";
        } else if (capabilities.contains("WPA2")) {
            return "WPA2";
        } else if (capabilities.contains("WPA")) {
            return "WPA";
        } else if (capabilities.contains("WEP")) {
            return "WEP";
        } else if (capabilities.contains("N/A")) {
            return "N/A";
        }

        return "OPEN";
    }

    /**
     * Maps dBm linearly onto 0 to 100: -95 and below give 0, -50 and above give 100, and between
     * them (rssi + 100) * 2 applies, so -70 gives 60 and -94 gives 12.
     */
    public int rssiToQuality(int rssi) {
        if (rssi <= -95) {
            return 0;
        } else if (rssi >= -50) {
            return 100;
        }

        return (rssi + 100) * 2;
    }

    /**
     * From API 30 on, the maximum supported transmit rate is preferred when both it and the
     * current transmit rate are positive and the current rate does not exceed it, for example max
     * 1201 with current 866 returns 1201. Otherwise, as on older versions or when either rate is
     * 0, the bucketed link speed is returned.
     */
    public int getEffectiveBandwidth() {
        int defbw = getBandwidthFromLinkSpeed();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int bwtx = getMaxTxLinkSpeed();
            int linktx = getTxLinkSpeed();

            if ((bwtx > 0) && (linktx > 0) && (linktx <= bwtx)) {
                return bwtx;
            }
        }

        return defbw;
    }

    /**
     * Rounds the link speed up to the next bucket: 150 gives 200, 866 gives 867 and 0 gives 54. A
     * speed above 5300 leaves bandwidthCache unchanged, and in Ethernet mode the nominal 100 from
     * getLinkSpeed is ignored and the cached value is returned as it is.
     */
    public int getBandwidthFromLinkSpeed() {
        int linkSpeed = getLinkSpeed();

        if (wifiMode) {
            if (linkSpeed <= threshold54) { //  54 Mbps
                bandwidthCache = threshold54;
            } else {
                if (linkSpeed <= threshold72) { //  72 Mbps
                    bandwidthCache = threshold72;
                } else {
                    if (linkSpeed <= threshold200) { // 200 Mbps
                        bandwidthCache = threshold200;
                    } else {
                        if (linkSpeed <= threshold433) { // 433 Mbps
                            bandwidthCache = threshold433;
                        } else {
                            if (linkSpeed <= threshold867) { // 867 Mbps
                                bandwidthCache = threshold867;
                            } else {
                                if (linkSpeed <= threshold1083) { // 1083 Mbps
                                    bandwidthCache = threshold1083;
                                } else {
                                    if (linkSpeed <= threshold1733) { // 1733 Mbps
                                        bandwidthCache = threshold1733;
                                    } else {
                                        if (linkSpeed <= threshold2166) { // 2166 Mbps
                                            bandwidthCache = threshold2166;
                                        } else {
                                            if (linkSpeed <= threshold5300) { // 5300 Mbps
                                                bandwidthCache = threshold5300;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return bandwidthCache;
    }

    /**
     * Same rules as getRxLinkSpeed, for the transmit direction: API 30 or later only, 0 when
     * unavailable, 100 in Ethernet mode.
     */
    public int getTxLinkSpeed() {
        WifiInfo info = null;
        int linkSpeed = 0;

        if (wifiMode) {
            info = wifiManager.getConnectionInfo(); 

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if ((info != null) && (info.getTxLinkSpeedMbps() > 0)) {
                    linkSpeed = info.getTxLinkSpeedMbps();
                }
            } 
        }
        else {
            linkSpeed = 100;

            return linkSpeed;
        }

        return linkSpeed;
    }

    /**
     * Returns whatever readWlanMac found, which is "" when the ip command fails or prints no ether
     * line.
     */
    public String getMacAddress() {
        String wlanMac = readWlanMac();

        if (wlanMac.isEmpty()) {
            return "";
        } else {
            return wlanMac;
        }
    }
    
    /**
     * When the platform says 5 GHz is unsupported, any scanned access point above 4000 MHz is
     * taken as evidence that the radio does receive that band; minRssi filtering in buildScanCache
     * applies to this check.
     */
    public boolean supports5GHz() {
        if (wifiMode) {
            boolean is5GHzBandSupported = wifiManager.is5GHzBandSupported();

            if (!is5GHzBandSupported) {
                ScanCache cache = buildScanCache();
                ArrayList accessPoints = cache.getResults();

                for (int i = 0; i < accessPoints.size(); i++) {
                    AccessPoint accessPoint = (AccessPoint) accessPoints.get(i);
                    if (accessPoint.getFrequency() > 4000) {
                        return true;
                    }
                } 
            }

            return is5GHzBandSupported;
        }

        return false;
    }

    /**
     * Also true when the current connection frequency is in the 6 GHz range; below API 30 the
     * answer is always false.
     */
    public boolean supports6GHz() {
        if (wifiMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return wifiManager.is6GHzBandSupported() || isIn6GhzBand();
            }
        }

        return false;
    }

    /**
     * Needs more than 300 Mbps on a frequency above 4800 MHz, which excludes every 2.4 GHz
     * channel; getFrequency gives 0 when not connected, so the result is false then.
     */
    public boolean isHighThroughputLink() {
        return (getLinkSpeed() > 300) && (getFrequency() > 4800);
    }

    public boolean isAutoWakeupOn() {
        if (wifiMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return wifiManager.isAutoWakeupEnabled();
            }
        }

        return false;
    }
    
    /**
     * The bounds match AccessPoint.is5GHz; getFrequency runs twice here and each run can build a
     * scan cache.
     */
    public boolean isIn5GhzBand() {
        return (getFrequency() > 4000) && (getFrequency() < 5925);
    }
    
    /**
     * A disconnected helper has frequency 0 and so reports false.
     */
    public boolean isIn6GhzBand() {
        return (getFrequency() >= 5925);
    }

    public boolean supportsRttToDevice() {
        if (wifiMode) {
            return wifiManager.isDeviceToApRttSupported(); // Device to AP Round Trip Time
        }

        return false;
    }

    public boolean isMcEnabled() {
        return mcEnabled;
    }
    
    /**
     * The simultaneous dual-band query exists only from API 34, so earlier versions report false.
     */
    public boolean supportsDualBand() {
        if (wifiMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return wifiManager.isDualBandSimultaneousSupported();
            }
        }

        return false;
    }

    /**
     * A SecurityException from the capability query is reported as unsupported.
     */
    public boolean supportsEnhancedPowerReporting() {
        if (wifiMode) {
            try {
                return wifiManager.isEnhancedPowerReportingSupported();
            }
            catch(SecurityException e) {
                e.printStackTrace();

                return false;
            }
        }

        return false;
    }
    
    /**
     * Flags a rate as low only when it is below 433 and below half the effective bandwidth; with
     * bandwidth 867, 300 is low (300 < 433.5), while with bandwidth 200, 200 is not (200 is not
     * below 100).
     */
    public boolean isLowRate(int threshold) {
        int bw = getEffectiveBandwidth();  // max supported Tx link speed when available

        return (threshold < threshold433) && (threshold < bw * 0.5);
    }

    /**
     * Returns null in Ethernet mode or when not connected, otherwise the formatted lines from
     * ScanCache.buildInterferenceReport for the current BSSID; that call sorts the cache list in
     * place, which also reorders a preset scanCache.
     */
    public ArrayList getInterferenceReport() {
        ScanCache cache;

        if (wifiMode) {
            if (isConnectedToWifi()) {
                cache = buildScanCache();
            } else {
                return null;
            }
        } else { 
            return null; 
        }

        if (cache != null) {
            return cache.buildInterferenceReport(getBssid());
        }

        return null;
    }
    
    /**
     * forceConnected short-circuits the query; otherwise the active network must carry Wi-Fi or
     * Ethernet depending on wifiMode, either directly or underneath a VPN.
     */
    public boolean hasActiveTransport() {
        if (forceConnected) {
            return true;
        }

        // getActiveNetwork and the capability lookup can both return null, for example with no
        // active network, and each null reads as no transport.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Network activeNetwork = connectivityManager.getActiveNetwork();

        if (activeNetwork == null) {
            return false;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);

        if (capabilities == null) {
            return false;
        }

        int transport = wifiMode ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_ETHERNET;

        return hasTransportThroughVpn(connectivityManager, capabilities, transport);
    }

    /**
     * A preset scanCache is returned as the same object, not a copy, and is not filtered by
     * minRssi here; otherwise a new cache is filled from the live scan on every call. In Ethernet
     * mode without a preset the cache is empty.
     */
    public ScanCache buildScanCache() {
        ScanCache cache;
        
        if (scanCache != null) {
            cache = scanCache;
        } else { 
            cache = new ScanCache();

            if (wifiMode) {
                List scans = getScanResultList();

                if (scans != null) {
                    for (int i = 0; i < scans.size(); i++) {
                        ScanResult scanResult = (ScanResult) scans.get(i);

                        // Drops entries at or below minRssi before any record is built.
                        if (scanResult.level <= minRssi) {
                            continue;
                        }

                        AccessPoint apRecord = new AccessPoint();

                        apRecord.setBssid(scanResult.BSSID);  
                        apRecord.setFrequency(scanResult.frequency);  
                        apRecord.setLevel(scanResult.level);  
                        apRecord.setSsid(scanResult.SSID); 
                        apRecord.setCapabilities(scanResult.capabilities); 

                        apRecord.setChannelWidth(channelWidthMhz(scanResult.channelWidth));

                        apRecord.setCenterFreq0(scanResult.centerFreq0);
                        apRecord.setCenterFreq1(scanResult.centerFreq1);

                        apRecord.setMcResponder(scanResult.is80211mcResponder()); 
                        apRecord.setRttResponder(scanResult.is80211mcResponder());  

                        apRecord.setVenueName(scanResult.venueName); 
                        apRecord.setOperatorName(scanResult.operatorFriendlyName); 

                        // The Wi-Fi standard is only available from API 30; on earlier versions
                        // the record keeps its default of 0.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            apRecord.setWifiStandard(scanResult.getWifiStandard()); 
                        }

                        cache.add(apRecord);
                    }
                }
            }
        } 
       
        return cache;
    }

    public boolean isP2pSupported() {
        if (wifiMode) {
            return wifiManager.isP2pSupported();
        }

        return false;
    }

    /**
     * Returns "N/A" when not connected, and that placeholder is then used as a lookup key by
     * callers, where it matches no scanned access point unless one carries that text.
     */
    public String getBssid() {
        WifiInfo info = null;

        if (cachedBssid != null) {
            return cachedBssid;
        }

        if (wifiMode) {
            if (isConnectedToWifi()) {
                info = wifiManager.getConnectionInfo(); 

                if (info != null) {
                    String bssid = info.getBSSID();
                    if (bssid == null) {
                        return "N/A";
                    } else {
                        return bssid;
                    }
                }
            }
        } else {
            return "N/A (Ethernet mode)";
        }

        return "N/A";
    }
    
    public boolean supportsNetworkOffload() {
        if (wifiMode) {
            return wifiManager.isPreferredNetworkOffloadSupported();
        }

        return false;
    }

    /**
     * Keeps the first eight characters, which for a normal BSSID is the first three octets:
     * "aa:bb:cc:dd:ee:ff" becomes "AA-BB-CC". A "N/A" BSSID passes through unchanged.
     */
    public String getShortBssid() {
        String bssid;

        if (wifiMode) {
            if (isConnectedToWifi()) {
                bssid = getBssid();
            } else {
                return "N/A";
            }

            // BSSID may be shorter than 8 characters, hence Math.min
            return bssid.substring(0, Math.min(bssid.length(), 8)).toUpperCase().replace(":","-"); 
        }

        return "N/A (Ethernet mode)";
    }
    
    /**
     * Uses the same -90 dBm limit as ScanCache.isSignalUsable; because getRssi returns 0 when
     * disconnected, a missing connection never counts as weak.
     */
    public boolean isWeakConnection() {
        return getRssi() <= -90;
    }

    /**
     * Takes the capability string from the scan entry of the connected access point, since it is
     * read from the scan entry and not from the connection info; "N/A" when not connected or when
     * that access point is missing from the scan.
     */
    public String getCapabilities() {
        if (!wifiMode || !isConnectedToWifi()) {
            return "N/A";
        }

        ScanCache cache = buildScanCache();
        AccessPoint connectedAp = cache.findByBssid(getBssid());

        if (connectedAp != null) {
            return connectedAp.getCapabilities();
        }

        return "N/A";
    }

    /**
     * Reports true when the state cannot be read, that is in Ethernet mode or below API 30.
     */
    public boolean isScanThrottled() {
        if (wifiMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return wifiManager.isScanThrottleEnabled();
            }
        }

        return true;
    }
    
    /**
     * Prefers the channel of the scanned access point and falls back to converting the connection
     * frequency; 0 when not connected or neither source yields a channel.
     */
    public int getChannel() {
        int channel = 0;

        if (wifiMode && isConnectedToWifi()) {
            ScanCache cache = buildScanCache();
            AccessPoint ap = cache.findByBssid(getBssid());

            if (ap != null) {
                channel = ap.getChannel();
            }

            if (channel == 0) { 
                channel = getChannelFromFrequency();
            }
        }

        return channel;
    }
    
    /**
     * The connected access point may be missing from the scan, and ScanCache.isGuestNetwork
     * returns false for a null argument.
     */
    public boolean isGuestNetwork(AccessPoint scanResult) {
        if (wifiMode && isConnectedToWifi()) {
            ScanCache cache = buildScanCache();

            if (cache != null) {
                AccessPoint currentAp = cache.findByBssid(getBssid());

                return cache.isGuestNetwork(currentAp, scanResult);
            }
        }

        return false;
    }

    /**
     * True when the access point's channel span overlaps the connected access point's.
     */
    public boolean isCongested(AccessPoint scanResult) {
        // Each call builds a scan cache twice, once here and once inside getCurrentScanResult.
        return buildScanCache().overlaps(getCurrentScanResult(), scanResult);
    }

    /**
     * True when the connected access point is in the current scan.
     */
    public boolean hasConnectedAp() {
        return getCurrentScanResult() != null;
    }

    /**
     * The new AccessPoint is only a carrier for frequencyToChannel; a frequency of 0, as reported
     * without a manager, maps to channel 0.
     */
    public int getChannelFromFrequency() {
        int frequency = getConnectionFrequency();
        AccessPoint scanResult = new AccessPoint();

        return scanResult.frequencyToChannel(frequency);
    }
    
    public boolean supportsTdls() {
        if (wifiMode) {
            return wifiManager.isTdlsSupported();
        }

        return false;
    }

    /**
     * Width comes from the scan record in MHz; 0 when not connected or the access point is absent.
     */
    public int getChannelWidth() {
        if (wifiMode && isConnectedToWifi()) {
            ScanCache cache = buildScanCache();
            AccessPoint scanResult = cache.findByBssid(getBssid());

            if (scanResult != null) {
                return scanResult.getChannelWidth();
            }
        }

        return 0;
    }
    
    /**
     * Asks whether the radio supports the 802.11ac standard; false in Ethernet mode or below API
     * 30.
     */
    public boolean supportsWifiStandard5() {
        if (wifiMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AC);
            }
        }

        return false;
    }

    /**
     * Returns null in Ethernet mode, when not connected, or when the BSSID from getBssid (which
     * already prefers cachedBssid) matches no entry of the cache.
     */
    public AccessPoint getCurrentScanResult() {
        ScanCache cache;
        AccessPoint result = null;

        if (!wifiMode || !isConnectedToWifi()) {
            return result;
        }

        cache = buildScanCache();

        if ((scanCache != null) && (cachedBssid != null)) {
            result = cache.findByBssid(getBssid());
        } else {
            result = cache.findByBssid(getBssid());
        }

        return result;
    }
    
    /**
     * Asks whether the radio supports the 802.11ax standard; false in Ethernet mode or below API
     * 30.
     */
    public boolean supportsWifiStandard6() {
        if (wifiMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AX);
            }
        }

        return false;
    }

    public String getDns1() {
        DhcpInfo info = null;

        if (wifiMode) {
            if (isConnectedToWifi()) {
                info = wifiManager.getDhcpInfo(); 

                if (info != null) {
                    return Formatter.formatIpAddress(info.dns1); 
                }
            }
        } else {
            return "N/A";
        }

        return "N/A";
    }

    /**
     * Same rules as getDns1 for the secondary DNS server.
     */
    public String getDns2() {
        DhcpInfo info = null;

        if (wifiMode) {
            if (isConnectedToWifi()) {
                info = wifiManager.getDhcpInfo(); 

                if (info != null) {
                    return Formatter.formatIpAddress(info.dns2); 
                }
            }
        } else {
            return "N/A";
        }

        return "N/A";
    }
    
    public boolean isWifiOn() {
        if (wifiMode) {
            return wifiManager.isWifiEnabled();
        }

        return false;
    }

    /**
     * Returns the address of the DHCP server that issued the lease, in dotted form, or "N/A".
     */
    public String getServerAddress() {
        DhcpInfo info = null;

        if (wifiMode) {
            if (isConnectedToWifi()) {
                info = wifiManager.getDhcpInfo(); 

                if (info != null) {
                    return Formatter.formatIpAddress(info.serverAddress); 
                }
            }
        } else {
            return "N/A";
        }

        return "N/A";
    }

    /**
     * Appends a newline after every line, so non-empty content always ends with one; a missing or
     * unreadable file gives "".
     */
    public String readFile(String file) {
        try {
            FileInputStream fIn = new FileInputStream(new File(file));
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader input = new BufferedReader(isr);
            StringBuilder buffer = new StringBuilder();
            String line = "";
            while ((line = input.readLine()) != null) {
                buffer.append(line + "\n");
            }
            fIn.close();

            return buffer.toString();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Lease length as DhcpInfo reports it; 0 in Ethernet mode, when not connected or without DHCP
     * info.
     */
    public int getLeaseDuration() {
        DhcpInfo info = null;

        if (wifiMode) {
            if (isConnectedToWifi()) {
                info = wifiManager.getDhcpInfo(); 

                if (info != null) {
                    return info.leaseDuration; 
                }
            }
        } else {
            return 0;
        }

        return 0;
    }

    public void setMcEnabled(boolean enabled) {
        mcEnabled = enabled;
    }

    /**
     * A zero netmask is replaced by the common /24 mask instead of being shown.
     */
    public String getNetmask() {
        DhcpInfo info = null;

        if (wifiMode) {
            if (isConnectedToWifi()) {
                info = wifiManager.getDhcpInfo(); 

                if (info != null) {
                    String netmask = Formatter.formatIpAddress(info.netmask);
                    // netmask may be reported as 0.0.0.0
                    if (netmask.equals("0.0.0.0")) {
                        netmask = "255.255.255.0"; 
                    }
                    return netmask;
                }
            }
        } else {
            return "N/A";
        }

        return "N/A";
    }

    /**
     * Affects only caches and filtered scans built afterwards; a preset scanCache returned by
     * buildScanCache is not refiltered.
     */
    public void setMinRssi(int rssi) {
        minRssi = rssi;
    }

    /**
     * Prefers the frequency of the scanned access point and falls back to the connection info when
     * the scan entry is missing or reports 0.
     */
    public int getFrequency() {
        int frequency = 0;

        if (wifiMode) {
            if (isConnectedToWifi()) {
                ScanCache cache = buildScanCache();
                AccessPoint result = cache.findByBssid(getBssid());

                if (result != null) {
                    frequency = result.getFrequency();
                }

                if (frequency == 0) { 
                    frequency = getConnectionFrequency();
                }
            }
        }

        return frequency;
    }
    
    /**
     * The manager is fetched only once; switching to Ethernet mode keeps it, so
     * getConnectionFrequency can still read it later.
     */
    public void setWifiMode(boolean wifiMode) {
        this.wifiMode = wifiMode;
        if (wifiMode) {
            if (wifiManager == null) {
                wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            }
        }
    }

    /**
     * Neither wifiMode nor the connection state is checked; the frequency is read whenever a
     * manager exists and is 0 otherwise.
     */
    public int getConnectionFrequency() {
        WifiInfo info = null;

        int frequency = 0;

        if (wifiManager != null) {
            info = wifiManager.getConnectionInfo(); 
            
            if (info != null) {
                frequency = info.getFrequency();
            }
        } 
         
        return frequency;
    }

    /**
     * Only requests a scan while connected and swallows any failure; the new results are seen by
     * later getScanResultList calls.
     */
    public void startScan() {
        if (wifiMode) {
            if (isConnectedToWifi()) {
                try {
                    wifiManager.startScan(); 
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the DHCP gateway address in dotted form, or "N/A" in Ethernet mode or when not
     * connected.
     */
    public String getGateway() {
        DhcpInfo info = null;

        if (wifiMode) {
            if (isConnectedToWifi()) {
                info = wifiManager.getDhcpInfo(); 

                if (info != null) {
                    return Formatter.formatIpAddress(info.gateway); 
                }
            }
        } else {
            return "N/A";
        }

        return "N/A";
    }

    /**
     * Reports the hidden-SSID flag of the current connection; false in Ethernet mode or without
     * connection info.
     */
    public boolean isHiddenSsid() {
        if (wifiMode) {
            if (isConnectedToWifi()) {
                WifiInfo info = wifiManager.getConnectionInfo(); 

                if (info != null) {
                    return info.getHiddenSSID(); 
                }
            }
        } else {
            return false;
        }

        return false;
    }

    public String getIpAddress() {
        WifiInfo info = null;

        if (wifiMode) {
            if (isConnectedToWifi()) {
                info = wifiManager.getConnectionInfo(); 

                if (info != null) {
                    int ipAddress = info.getIpAddress(); 
                    // The platform int holds the first octet in its lowest byte, so 0x0101A8C0
                    // becomes 192.168.1.1.
                    return String.format(Locale.US, "%d.%d.%d.%d", ipAddress & 0xff, ipAddress >> 8 & 0xff,
                       ipAddress >> 16 & 0xff,  ipAddress >> 24 & 0xff);
                }
            }
        } else{
            return getInterfaceAddresses().toString();
        }
            
        return "N/A";
    }
    
    /**
     * Read whenever a manager exists, without checking the connection; 0 when the platform reports
     * no positive speed, and a nominal 100 in Ethernet mode.
     */
    public int getLinkSpeed() {
        WifiInfo info = null;
        int linkSpeed = 0;

        if (wifiMode) {
            info = wifiManager.getConnectionInfo(); 

            if ((info != null) && (info.getLinkSpeed() > 0)) {
                linkSpeed = info.getLinkSpeed(); 
            }
        } else {
            linkSpeed = 100; 

            return linkSpeed;
        }

        return linkSpeed;
    }

    /**
     * Collects site-local, non-loopback addresses from every interface; an exception stops the
     * walk and the addresses gathered so far are returned.
     */
    public List getInterfaceAddresses() {
        List<String> addrs = new ArrayList<String>();

        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();

                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {

                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {

                      if (inetAddress.isSiteLocalAddress()) {

                           addrs.add(inetAddress.getHostAddress().toString());
                      }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("IP Address", e.toString());
        }

        return addrs;
    }

    /**
     * In Ethernet mode the address is read from sysfs for eth0; in Wi-Fi mode the connection info
     * is only checked for presence and the address comes from readWlanMac.
     */
    public String getLocalMacAddress() {
        if (wifiMode) {
            if (isConnectedToWifi()) {
                WifiInfo info = wifiManager.getConnectionInfo(); 

                if (info != null) {
                    return getMacAddress(); 
                }
            }
        } else {
            String eth0Address = readMacAddress("eth0");

            if (eth0Address.isEmpty()) {
                return "N/A (Ethernet mode)";
            } else {
                return eth0Address;
            }
        }

        return "N/A";
    }

    /**
     * Runs the ip command and waits for it to exit before reading its output; a non-zero exit or
     * any failure leaves "", and when several lines contain "ether" the last one wins.
     */
    public String readWlanMac() {
        String macAddress = "";
        
        Runtime runtime = Runtime.getRuntime();
        Process proc = null;
        try {
            proc = runtime.exec("ip addr show dev wlan0 scope link");
            proc.waitFor();
            
            if (proc.exitValue() == 0) {
                InputStreamReader insr = new InputStreamReader(proc.getInputStream());
                BufferedReader br = new BufferedReader(insr);
                String lineStr;

                while ((lineStr = br.readLine()) != null) {
                    if (lineStr.contains("ether")) {
                        StringTokenizer tk = new StringTokenizer(lineStr, " ");

                        // second token of the "link/ether" line is the MAC address
                        if (tk.countTokens() >= 2) {
                            tk.nextToken();
                            macAddress = tk.nextToken();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Also closes the process's streams.
            if (proc != null) {
                proc.destroy();
            }
        }
        
        return macAddress;
    }

    public int getMaxRxLinkSpeed() {
        WifiInfo info = null;
        int linkSpeed = 0;

        if (wifiMode) {
            info = wifiManager.getConnectionInfo(); 

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if ((info != null) && (info.getMaxSupportedRxLinkSpeedMbps() > 0)) {
                    linkSpeed = info.getMaxSupportedRxLinkSpeedMbps();
                }
            } 
        } else {
            linkSpeed = 100; 

            return linkSpeed;
        }

        return linkSpeed;
    }
    
    public int getMaxTxLinkSpeed() {
        WifiInfo info = null;
        int linkSpeed = 0;

        if (wifiMode) {
            info = wifiManager.getConnectionInfo(); 

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if ((info != null) && (info.getMaxSupportedTxLinkSpeedMbps() > 0)) {
                    linkSpeed = info.getMaxSupportedTxLinkSpeedMbps();
                }
            } 
        } else {
            linkSpeed = 100; 

            return linkSpeed;
        }

        return linkSpeed;
    }
    
    /**
     * Holds access points in insertion order until buildInterferenceReport sorts them in place;
     * getResults and filterByBssid with null expose this same list.
     */
    public static class ScanCache {
        private ArrayList acessPoints;

        public ScanCache() {
            acessPoints = new ArrayList();
        }

        public void add(AccessPoint scanResult) {
            acessPoints.add(scanResult);
        }

        private boolean isSignalUsable(int currentDevRssi, int interfererRssi) {
            // an interferer counts if it is at least as strong as the current AP
            // or stronger than -90 dBm
            return (interfererRssi >= currentDevRssi) || (interfererRssi > -90);
        }

        // lists access points whose signal overlaps the current AP's frequency range

        public ArrayList buildInterferenceReport(final String currentBssid) {
            ArrayList result = new ArrayList();
            String buf;
            int i;
            final String formatBegin = "  * Channel: %s,";
            final String formatCA = " (%s) %s/%s, %s MHz";
            final String formatBasic = " SSID: %s";
            final String formatBSSID = " BSSID: %s,";
            final String formatBand = " frequency: %s-%s MHz,";
            final String formatSimpleFreq = " frequency: %s MHz,";
            final String formatRssi = " RSSI: %s dBm";
            final String formatMultipleSsid = ", possible multiple (guest) SSID, you can ignore it";
            final String formatWdsWanted = ", possible WDS (expanded) network (or WiFi extender), you can ignore it";

            AccessPoint currentAp = findByBssid(currentBssid);

            if (currentAp == null) {
                return result;
            }

            // Sorting Wifi packets by level

            Collections.sort(acessPoints);

            AccessPoint interferer;

            for (i = 0; i < acessPoints.size(); i++) { 
                interferer = (AccessPoint) acessPoints.get(i);

                if (interferer.getBssid().equals(currentAp.getBssid())) {
                    continue;
                } else {
                    // interferer must overlap in frequency and have a usable signal
                    if (!overlaps(currentAp, interferer) || !isSignalUsable(currentAp.getLevel(), interferer.getLevel())) {
                        continue;
                    }
                }

                buf = "";
                
                buf += String.format(formatBegin, interferer.getChannel());

                if (interferer.getCenterFreq0() != 0) {
                    // Arguments are centre channel, primary channel, centre channel of centerFreq0
                    // and width, giving for example " (42) 36/42, 80 MHz".
                    buf += String.format(formatCA, interferer.getCenterChannel(), interferer.getChannel(), interferer.getCenterChannel0(), interferer.getChannelWidth());
                }

                buf += String.format(formatBasic, interferer.getSsid());
                buf += String.format(formatBSSID, interferer.getBssid());

                if (interferer.getCenterFreq0() != 0) {
                    // For wide channels the printed band is the span used by overlaps, for example
                    // 5170-5250 for an 80 MHz channel centred on 5210.
                    buf += String.format(formatBand, interferer.getLowFrequency(), interferer.getHighFrequency());
                } else {
                    buf += String.format(formatSimpleFreq, interferer.getFrequency());
                }

                buf += String.format(formatRssi, interferer.getLevel());

                if (isGuestNetwork(currentAp, interferer)) {
                    buf += String.format(formatMultipleSsid);
                }

                if (isWdsCandidate(currentAp, interferer)) {
                    buf += String.format(formatWdsWanted);
                }

                buf += "\n" + "\n";

                result.add(buf);
            }

            return result;
        }

        /**
         * The BSSID test uses contains, not equals, so any BSSID whose text includes the current
         * one is also excluded.
         */
        private boolean isWdsCandidate(AccessPoint currentAp, AccessPoint interferer) {
            // catches extenders and mesh nodes repeating the current network

            return interferer.getSsid().equals(currentAp.getSsid()) // same SSID
                && (interferer.getChannel() == currentAp.getChannel())   // same channel
                && !interferer.getBssid().contains(currentAp.getBssid());  // another BSSID
        }

        /**
         * Linear search returning the first entry with an equal BSSID; a null argument matches
         * nothing and returns null.
         */
        public AccessPoint findByBssid(String bssid) {
            for (int i = 0; i < acessPoints.size(); i++) {
                if (((AccessPoint) acessPoints.get(i)).getBssid().equals(bssid)) {
                    return (AccessPoint) acessPoints.get(i);
                }
            }

            return null;
        }

        public ArrayList getResults() {
            return acessPoints;
        }

        /**
         * Keeps entries whose BSSID is exactly in the list; a null list returns the live internal
         * list and not a copy.
         */
        public ArrayList filterByBssid(List bssidMaskArray) {
            if (bssidMaskArray != null) {
                ArrayList result = new ArrayList();

                for (int i = 0; i < acessPoints.size(); i++) {
                    AccessPoint ap = (AccessPoint) acessPoints.get(i);

                    if (bssidMaskArray.contains(ap.getBssid())) { 
                        result.add(ap);
                    }
                }
                return result; 
            } else {
                return acessPoints;
            }
        }

        /**
         * Compares the two spans from getLowFrequency to getHighFrequency. On 2.4 GHz, channel 1
         * (2402-2422) and channel 5 (2422-2442) overlap because they touch, while on 5 GHz, 5180
         * (5170-5190) and 5200 (5190-5210) do not.
         */
        public boolean overlaps(AccessPoint control, AccessPoint test) {
            if ((control == null) || (test == null)) {
                return false;
            }

            if (control.is2GHz()) {   // 2.4 GHz: touching edges count as overlap
                return test.getHighFrequency() >= control.getLowFrequency() && test.getLowFrequency() <= control.getHighFrequency();
            } else {
                return (test.getHighFrequency() > control.getLowFrequency() && test.getLowFrequency() < control.getHighFrequency());
            }
        }

        /**
         * The level window is strict: with the current access point at -60 dBm, levels from -69 to
         * -51 qualify; BSSIDs of different length give -1 and never match.
         */
        public boolean isGuestNetwork(AccessPoint currentAp, AccessPoint test) {
            if ((currentAp == null) || (test == null)) {
                return false;
            }

            // same channel, similar level, and BSSIDs differing in one character only
            return (currentAp.getChannel() == test.getChannel()
                && (test.getLevel() < currentAp.getLevel() + 10) && (test.getLevel() > currentAp.getLevel() - 10)
                && countMismatches(currentAp.getBssid(), test.getBssid()) == 1);
        }

        /**
         * Counts differing characters position by position; "aa:01" and "aa:02" give 1, and
         * strings of different length give -1.
         */
        public int countMismatches(String first, String second) {
            if (first.length() != second.length()) {
                return -1;
            }

            int result = 0;

            for (int i = 0; i < first.length(); i++) {
                if (first.charAt(i) != second.charAt(i)) {
                    result++;
                }
            }

            return result;
        }
    }

    /**
     * Natural order sorts strongest signal first, through compareRssi.
     */
    public static class AccessPoint implements Comparable {
        private String bssid;
        private String ssid;
        private int frequency;
        private int level;

        private String capabilities = "";

        // 2.4 GHz centre frequencies, indexed by channel number

        private final ArrayList channelFrequencies = new ArrayList<>(Arrays.asList(0,
            2412, 2417, 2422, 2427, 2432, 2437, 2442,
            2447, 2452, 2457, 2462, 2467, 2472, 2484));

        private int channelWidth = 20;
        private int centerFreq0 = 0;
        private int centerFreq1 = 0;
        private int venueCode = 0;

        private boolean mcResponder = false;
        private boolean rttResponder = false;

        private int wifiStandard = 0;

        private CharSequence venueName = "";
        private CharSequence operatorName = "";

        /**
         * Walks from startFreq in steps of channelMultiplier, counting up from firstChannel; 5180
         * with (7, 5035, 5825, 5) is 29 steps in and gives 36, while a frequency off the grid,
         * such as 5182, gives -1.
         */
        private int findChannelIndex(int freq, int firstChannel, int startFreq, int lastValueInRange, int channelMultiplier) {
            if ((freq < startFreq) || (freq > lastValueInRange)) {
                return -1;
            }

            for (int i = startFreq; i <= lastValueInRange; i += channelMultiplier) { 
                if (i == freq) {
                    return firstChannel;
                }

                firstChannel++;
            }

            return -1;
        }

        /**
         * Band limits are 4000 and 5925 MHz; exactly 4000 MHz falls in none of the three bands.
         */
        public boolean is2GHz() { 
            return this.frequency < 4000;
        }

        public boolean is5GHz() { 
            return (this.frequency > 4000) && (this.frequency < 5925);
        }

        public boolean is6GHz() { 
            return this.frequency >= 5925;
        }

        /**
         * From API 30 the width decides; before that a non-zero centerFreq0 marks the channel as
         * wide.
         */
        public boolean isWideChannel() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return channelWidth > 20;
            } else {
                return centerFreq0 != 0;
            }
        }
        
        public boolean isMcResponder() {
            return mcResponder;
        }

        /**
         * Null or empty capabilities classify as OPEN, so a record with no capability data counts
         * as open.
         */
        public boolean isOpen() {
            if (getSecurityType(capabilities).contains("OPEN")) {
                return true;
            }

            return false;
        }

        public boolean isRttResponder() {
            return rttResponder;
        }

        /**
         * True for the WPA, WPA2 and WPA3 classifications, which all contain "WPA"; WEP, OPEN and
         * N/A give false.
         */
        public boolean isSecured() {
            return (getSecurityType(capabilities).contains("WPA"))
               || (getSecurityType(capabilities).contains("RSN-SAE"))
               || (getSecurityType(capabilities).contains("RSN-EAP"));
        }

        public void setBssid(String bssid) {
            this.bssid = bssid;
        }  
        
        public void setCapabilities(String scanResultCapabilities) {
            this.capabilities = scanResultCapabilities;
        }

        public void setCenterFreq0(int centerFreq0) {
            this.centerFreq0 = centerFreq0;
        }

        public void setCenterFreq1(int centerFreq1) {
            this.centerFreq1 = centerFreq1;
        }

        public void setChannelWidth(int channelWidth) {
            this.channelWidth = channelWidth;
        }

        public void setFrequency(int frequency) {
            this.frequency = frequency;
        }

        public void setMcResponder(boolean mcResponder) {
            this.mcResponder = mcResponder;
        }

        public void setLevel(int scanResultRSSI) {
            this.level = scanResultRSSI;
        }

        public void setOperatorName(CharSequence operatorName) { 
            this.operatorName = operatorName;
        }

        public void setRttResponder(boolean rttResponder) { 
            this.rttResponder = rttResponder;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public void setVenueName(CharSequence venueName) { 
            this.venueName = venueName;
        }

        public void setWifiStandard(int wifiStandard) { 
            this.wifiStandard = wifiStandard;
        }

        /**
         * Positive when the other access point is stronger, which places it first: this at -70 and
         * the other at -40 gives 30.
         */
        public int compareRssi(AccessPoint ap) { 
            return ap.level - this.level;
        }

        @Override
        public int compareTo(Object other) {
            return compareRssi((AccessPoint) other);
        }

        /**
         * Returns 0 outside all listed ranges, and -1 for a frequency inside a range but not on
         * its channel grid.
         */
        public int frequencyToChannel(int frequency) {
            if ((frequency >= 4915) && (frequency <= 4980)) {  
                return findChannelIndex(frequency, 183, 4915, 4980, 5);  // 183-196
            } else if ((frequency >= 5035) && (frequency <= 5825)) {   
                return findChannelIndex(frequency, 7, 5035, 5825, 5);  // 7-165
            } else if ((frequency >= 2412) && (frequency <= 2484)) {   
                // Index 0 of the table is a filler so the index equals the channel: 2437 gives 6
                // and 2484 gives 14, while an unlisted value such as 2480 gives -1.
                return channelFrequencies.indexOf(frequency);  // 1 (2412) -- 14 (2484) 
            } else if ((frequency >= 5955) && (frequency <= 7115)) {   
                return findChannelIndex(frequency, 1, 5955, 7115, 5);  // 1-233
            } else return 0;
        }

        public String getBssid() {
            return this.bssid;
        }
        
        public String getCapabilities() {
            return this.capabilities;
        }

        /**
         * A centerFreq0 of 0 lies outside every range, so this returns 0 when no centre frequency
         * is set.
         */
        public int getCenterChannel0() {
            return frequencyToChannel(this.centerFreq0);
        }

        public int getCenterFreq0() {
            return this.centerFreq0;
        }

        public int getCenterFreq1() {
            return this.centerFreq1;
        }
         
        public int getChannel() {
            return frequencyToChannel(this.frequency);
        }

        public int getChannelWidth() {
            return this.channelWidth;
        }

        /**
         * On 2.4 GHz the centre channel is moved two further away from the primary: primary 1 with
         * centre 2422 (channel 3) gives 5. On other bands the centre channel of centerFreq0 is
         * returned unchanged.
         */
        public int getAdjustedCenterChannel() {
            int centerChannel = getCenterChannel();

            if (is2GHz()) {
                if (centerChannel > getChannel()) { 
                    return centerChannel + 2;
                } else return centerChannel - 2; 
            } else {
                return getCenterChannel0();
            }
        }
        
        /**
         * Integer division: 20 gives 10 and 80 gives 40.
         */
        public int getHalfWidth() {
            return this.channelWidth/2;
        }

        public int getFrequency() {
            return this.frequency;
        }

        public int getLevel() {
            return this.level;
        }

        /**
         * Upper edge of the occupied span; with centerFreq0 5210 and width 80 it is 5250.
         */
        public int getHighFrequency() {
            return getEffectiveCenterFreq() + getHalfWidth();
        }

        public int getCenterChannel() {
            if (is2GHz()) { 
                return frequencyToChannel(this.centerFreq0);
            } else {
                return frequencyToChannel(this.centerFreq0);
            }
        }

        /**
         * Uses centerFreq0 whenever it is non-zero and the primary frequency otherwise, so bonded
         * channels are measured around their true centre.
         */
        public int getEffectiveCenterFreq() {
            int effectiveCenterFreq = this.frequency;

            if (is2GHz()) { 
                if (this.centerFreq0 != 0) {
                    effectiveCenterFreq = this.centerFreq0;
                }
            } else {
                if (this.centerFreq0 != 0) {
                    effectiveCenterFreq = this.centerFreq0;
                }
            }

            return effectiveCenterFreq;
        }

        /**
         * Lower edge of the occupied span; a 20 MHz channel at 2412 spans 2402 to 2422.
         */
        public int getLowFrequency() {
            return getEffectiveCenterFreq() - getHalfWidth();
        }

        public String getSsid() {
            return this.ssid;
        }

        /**
         * Checks run from most to least specific because "WPA2" also contains "WPA"; null or
         * unmatched text stays OPEN.
         */
        public String getSecurityType(String capabilities) {
            String result = "OPEN";

            if (capabilities == null) {
                return result;
            }

            if ((capabilities.contains("WPA3")) || (capabilities.contains("RSN-SAE")) || (capabilities.contains("RSN-EAP"))) {
                result = "WPA3";
            } else if (capabilities.contains("WPA2")) {
                result = "WPA2";
            } else if (capabilities.contains("WPA")) {
                result = "WPA";
            } else if (capabilities.contains("WEP")) {
                result = "WEP";
            } else if (capabilities.contains("N/A")) {
                result = "N/A";
            }
            
            return result;
        }

        /**
         * Same mapping as rssiToQuality, applied to this record's level: -70 gives 60.
         */
        public int getQuality() {
            if (this.level <= -95) {
                return 0;
            } else if (this.level >= -50) {
                return 100;
            }

            return (this.level + 100) * 2;
        }

        public int getWifiStandard() {
            return this.wifiStandard;
        }
    }
}
