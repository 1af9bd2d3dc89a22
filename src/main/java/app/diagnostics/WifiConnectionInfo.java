/*
 * Mutable record of one Wi-Fi connection snapshot: identity such as SSID, BSSID and MAC, IP
 * settings such as address, gateway, netmask, DNS, DHCP and lease time, radio readings such as
 * frequency, channel, width, RSSI and link speeds, and capability flags. Some caller fills it
 * through setters. The band checks work out the band from the stored frequency, compared against
 * 4000 and 5925 as MHz, instead of keeping a band field. toString prints the fields by reflection,
 * so every field, including those without getters, shows up in its output.
 */
package app.diagnostics;

public class WifiConnectionInfo {


    public String getBssid() {
        return this.BSSID;
    }

    public String getCapabilities() {
        return this.capabilities;
    }

    public int getChannel() {
        return this.channel;
    }

    public int getChannelWidth() {
        return this.channelWidth;
    }

    public String getDhcp() {
        return this.DHCP;
    }

    public String getDns1() {
        return this.DNS1;
    }

    public String getDns2() {
        return this.DNS2;
    }

    public int getFreq() {
        return this.freq;
    }

    public String getGatewayIp() {
        return this.gatewayIP;
    }

    public String getIp() {
        return this.IP;
    }

    public int getLeaseTime() {
        return this.leaseTime;
    }

    public String getMac() {
        return this.MAC;
    }

    public String getNetmask() {
        return this.netmask;
    }

    public String getRouterVendor() {
        return this.routerVendor;
    }

    public int getRxCurrentLinkSpeed() {
        return this.rxCurrentLinkSpeed;
    }

    public int getRxMaxSupportedLinkSpeed() {
        return this.rxMaxSupportedLinkSpeed;
    }

    public int getRssi() {
        return this.RSSI;
    }

    public String getSsid() {
        return this.SSID;
    }

    public String getTimeStamp() {
        return this.timeStamp;
    }

    public int getTxCurrentLinkSpeed() {
        return this.txCurrentLinkSpeed;
    }

    public int getTxMaxSupportedLinkSpeed() {
        return this.txMaxSupportedLinkSpeed;
    }

    public String getWifiProtocol() {
        return this.wifiProtocol;
    }

    /**
     * An unset frequency of 0 also counts as the lower band here; 2437 is below 4000 and gives
     * true.
     */
    public boolean is2GHzFrequency() {
        return getFreq() < 4000;
    }

    /**
     * Reports only the stored flag, unlike isSixGHzCapable, which also looks at frequency; a 5180
     * frequency does not make this true.
     */
    public boolean is5GHzBandSupported() {
        return this.is5GHzBandSupported;
    }

    /**
     * Both bounds are exclusive: 5180 gives true, exactly 4000 falls in none of the three band
     * checks, and 5925 belongs to is6GHzFrequency.
     */
    public boolean is5GHzFrequency() {
        return getFreq() > 4000 && getFreq() < 5925;
    }

    /**
     * 5955 gives true, as does any larger value, since there is no upper limit.
     */
    public boolean is6GHzFrequency() {
        return getFreq() >= 5925;
    }

    public boolean isAutoWakeupEnabled() {
        return this.isAutoWakeupEnabled;
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    public boolean isDeviceToApRttSupported() {
        return this.isDeviceToApRttSupported;
    }

    public boolean isDualBandSimultaneousSupported() {
        return this.isDualBandSimultaneousSupported;
    }

    public boolean isEnhancedPowerReportingSupported() {
        return this.isEnhancedPowerReportingSupported;
    }

    public boolean isP2pSupported() {
        return this.isP2pSupported;
    }

    public boolean isPreferredNetworkOffloadSupported() {
        return this.isPreferredNetworkOffloadSupported;
    }

    public boolean isSixGHzCapable() {
        // True if the stored 6 GHz support flag is set or the current frequency alone is 5925 or
        // above; for example, flag false with frequency 5955 gives true.
        return this.is6GHzBandSupported || is6GHzFrequency();
    }

    public boolean isTdlsSupported() {
        return this.isTdlsSupported;
    }

    public boolean isWiFi11AcSupported() {
        return this.isWiFi11AcSupported;
    }

    public boolean isWiFi11AxSupported() {
        return this.isWiFi11AxSupported;
    }

    /**
     * Capability flags are plain copies; nothing here derives one from another, except the 6 GHz
     * check above.
     */
    public void setAutoWakeupEnabled(boolean isAutoWakeupEnabled) {
        this.isAutoWakeupEnabled = isAutoWakeupEnabled;
    }

    public void setBssid(String bssid) {
        this.BSSID = bssid;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setChannelWidth(int channelWidth) {
        this.channelWidth = channelWidth;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    /**
     * This value has no getter and appears only in toString output, as do dnsWorking, latency,
     * linkSpeed, numberOfDetectedNetworks and signalQuality.
     */
    public void setConnectionSecure(boolean isConnectionSecure) {
        this.isConnectionSecure = isConnectionSecure;
    }

    public void setDhcp(String dhcp) {
        this.DHCP = dhcp;
    }

    public void setDns1(String dns1) {
        this.DNS1 = dns1;
    }

    public void setDns2(String dns2) {
        this.DNS2 = dns2;
    }

    public void setDeviceToApRttSupported(boolean isDeviceToApRttSupported) {
        this.isDeviceToApRttSupported = isDeviceToApRttSupported;
    }

    public void setDnsWorking(boolean isDnsWorking) {
        this.isDnsWorking = isDnsWorking;
    }

    public void setDualBandSimultaneousSupported(boolean isDualBandSimultaneousSupported) {
        this.isDualBandSimultaneousSupported = isDualBandSimultaneousSupported;
    }

    public void setEnhancedPowerReportingSupported(boolean isEnhancedPowerReportingSupported) {
        this.isEnhancedPowerReportingSupported = isEnhancedPowerReportingSupported;
    }

    /**
     * freq drives the three band checks and isSixGHzCapable; channel is stored separately and is
     * never checked against it.
     */
    public void setFreq(int freq) {
        this.freq = freq;
    }

    public void setGatewayIp(String gatewayIP) {
        this.gatewayIP = gatewayIP;
    }

    public void setIp(String ip) {
        this.IP = ip;
    }

    public void setIs5GHzBandSupported(boolean is5GHzBandSupported) {
        this.is5GHzBandSupported = is5GHzBandSupported;
    }

    /**
     * No getter; only isSixGHzCapable reads this flag.
     */
    public void setIs6GHzBandSupported(boolean is6GHzBandSupported) {
        this.is6GHzBandSupported = is6GHzBandSupported;
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }

    public void setLeaseTime(int leaseTime) {
        this.leaseTime = leaseTime;
    }

    public void setLinkSpeed(int linkSpeed) {
        // A single value kept apart from the four tx and rx speeds; setting it does not fill them.
        this.linkSpeed = linkSpeed;
    }

    public void setMac(String mac) {
        this.MAC = mac;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public void setNumberOfDetectedNetworks(int numberOfDetectedNetworks) {
        this.numberOfDetectedNetworks = numberOfDetectedNetworks;
    }

    public void setP2pSupported(boolean isP2pSupported) {
        this.isP2pSupported = isP2pSupported;
    }

    public void setPreferredNetworkOffloadSupported(boolean isPreferredNetworkOffloadSupported) {
        this.isPreferredNetworkOffloadSupported = isPreferredNetworkOffloadSupported;
    }

    public void setRssi(int rssi) {
        this.RSSI = rssi;
    }

    public void setRouterVendor(String routerVendor) {
        this.routerVendor = routerVendor;
    }

    public void setRxCurrentLinkSpeed(int rxCurrentLinkSpeed) {
        this.rxCurrentLinkSpeed = rxCurrentLinkSpeed;
    }

    public void setRxMaxSupportedLinkSpeed(int rxMaxSupportedLinkSpeed) {
        this.rxMaxSupportedLinkSpeed = rxMaxSupportedLinkSpeed;
    }

    public void setSignalQuality(float signalQuality) {
        this.signalQuality = signalQuality;
    }

    public void setSsid(String ssid) {
        this.SSID = ssid;
    }

    public void setTdlsSupported(boolean isTdlsSupported) {
        this.isTdlsSupported = isTdlsSupported;
    }

    /**
     * Stored as given; it is the one field that toString leaves out.
     */
    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTxCurrentLinkSpeed(int txCurrentLinkSpeed) {
        this.txCurrentLinkSpeed = txCurrentLinkSpeed;
    }

    public void setTxMaxSupportedLinkSpeed(int txMaxSupportedLinkSpeed) {
        this.txMaxSupportedLinkSpeed = txMaxSupportedLinkSpeed;
    }

    public void setWiFi11AcSupported(boolean isWiFi11AcSupported) {
        this.isWiFi11AcSupported = isWiFi11AcSupported;
    }

    public void setWiFi11AxSupported(boolean isWiFi11AxSupported) {
        this.isWiFi11AxSupported = isWiFi11AxSupported;
    }

    public void setWifiProtocol(String wifiProtocol) {
        this.wifiProtocol = wifiProtocol;
    }

    @Override
    public String toString() {
        // Reflective dump of all fields except the time stamp
        org.apache.commons.lang3.builder.ToStringBuilder.setDefaultStyle(org.apache.commons.lang3.builder.ToStringStyle.DEFAULT_STYLE);
        // The excluded name must match the field name exactly: renaming timeStamp would bring it
        // back into the output, and renaming any field changes its label there.
        return org.apache.commons.lang3.builder.ReflectionToStringBuilder.toStringExclude(this, "timeStamp");
    }

    /**
     * String fields start null, so their getters return null until set, and toString shows them as
     * <null>.
     */
    private String BSSID;
    private String DHCP;
    private String DNS1;
    private String DNS2;
    private String IP;
    private String MAC;
    private int RSSI;
    private String SSID;
    private String capabilities;
    private String gatewayIP;
    private String netmask;
    private String routerVendor;
    private String timeStamp;
    private String wifiProtocol;
    /**
     * Numbers start at 0 and flags at false, so a value never set looks the same as a real 0 or
     * false.
     */
    private int channel = 0;
    private int channelWidth = 0;
    private int freq = 0;
    private int numberOfDetectedNetworks = 0;
    private int linkSpeed = 0;
    private int txMaxSupportedLinkSpeed = 0;
    private int rxMaxSupportedLinkSpeed = 0;
    private int txCurrentLinkSpeed = 0;
    private int rxCurrentLinkSpeed = 0;
    private int leaseTime = 0;
    private long latency = 0;
    private float signalQuality = 0.0f;
    private boolean isConnected = false;
    private boolean isDnsWorking = false;
    private boolean isConnectionSecure = false;
    private boolean is5GHzBandSupported = false;
    private boolean is6GHzBandSupported = false;
    private boolean isDeviceToApRttSupported = false;
    private boolean isDualBandSimultaneousSupported = false;
    private boolean isEnhancedPowerReportingSupported = false;
    private boolean isP2pSupported = false;
    private boolean isPreferredNetworkOffloadSupported = false;
    private boolean isTdlsSupported = false;
    private boolean is80211mcResponder = false;
    private boolean isPasspointNetwork = false;
    private boolean isAutoWakeupEnabled = false;
    private boolean isWiFi11AxSupported = false;
    private boolean isWiFi11AcSupported = false;
}
