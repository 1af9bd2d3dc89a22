/*
 * A background loop measures the connection once per refresh interval and hands each Tick to
 * onProgressUpdate, which draws it on the UI thread. measure() requests a scan, builds a scan
 * cache, times DNS resolution plus reachability of a test host, reads the wlan0 error counters and
 * fills a WifiConnectionInfo record. The UI side appends that record to the history, but it reads
 * most label values from the helper again. Signal lines persist per BSSID in lines across ticks
 * and supply the colours that the channel graph reuses, so showSignalGraph must run before
 * showChannelGraph. The channel graph and the best-channel counts are rebuilt from each tick's
 * scan.
 */
package com.quasarel.wifiinfo.gui;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.quasarel.wifiinfo.MainActivity;
import com.quasarel.wifiinfo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.devices.VendorDatabaseHelper;
import app.diagnostics.HitCounter;
import app.diagnostics.UiUtils;
import app.diagnostics.WifiConnectionInfo;
import app.wifi.WifiInfoHelper;

/**
 * The live dashboard. Every refresh interval until stop() it requests a scan and, on the UI
 * thread, fills the details labels, both meters, the signal and channel graphs and the
 * best-channel list, and appends a record to the history. While paused it does nothing.
 */
public class NetworkMonitorTask extends AsyncTask<String, NetworkMonitorTask.Tick, Void> {
    // 5 GHz sub-bands: U-NII-1 and U-NII-2A, then U-NII-2C; every other channel is group 3.
    public static final String[] CHANNELS_5GHZ_GROUP_1 = channelNames(36, 64, 4);
    /**
     * 100 to 144 in steps of 4 gives 12 channels, while group 1 (36 to 64) gives 8.
     */
    public static final String[] CHANNELS_5GHZ_GROUP_2 = channelNames(100, 144, 4);
    /**
     * (165 - 149) / 4 + 1 = 5 channels: 149, 153, 157, 161 and 165.
     */
    private static final String[] CHANNELS_5GHZ_GROUP_3 = channelNames(149, 165, 4);
    // 6 GHz sub-bands U-NII-5 to U-NII-8, shown by the 20/40/80/160 radios.
    public static final String[] CHANNELS_6GHZ_GROUP_1 = channelNames(1, 93, 4);
    /**
     * Group sizes are 24 for 1 to 93, 5 here, 17 for 117 to 181 and 13 for 185 to 233.
     */
    public static final String[] CHANNELS_6GHZ_GROUP_2 = channelNames(97, 113, 4);
    public static final String[] CHANNELS_6GHZ_GROUP_3 = channelNames(117, 181, 4);
    public static final String[] CHANNELS_6GHZ_GROUP_4 = channelNames(185, 233, 4);
    /**
     * Channels 1 to 13 only, so channel 14 gets no best-channel row.
     */
    private static final String[] CHANNELS_24GHZ = channelNames(1, 13, 1);
    /**
     * These 25 numbers are exactly the three 5 GHz groups, 8 + 12 + 5, as integers.
     */
    public static final Integer[] CHANNELS_5GHZ_PRIMARY = {36, 40, 44, 48, 52, 56, 60, 64, 100, 104, 108, 112, 116,
            120, 124, 128, 132, 136, 140, 144, 149, 153, 157, 161, 165};
    /**
     * Spacing of the 6 GHz best-channel list: 1, 5, ..., 233, which is 59 channels.
     */
    public static final int CHANNEL_STEP_6GHZ = 4;

    /**
     * An unreachable host adds up to this much, after the DNS time, to every tick.
     */
    private static final int LATENCY_TIMEOUT_MS = 1000;
    // Full scale of the latency dial: the analysis' limit of a good latency, 100 ms, sits at its middle.
    private static final int LATENCY_SCALE_MS = 200;
    // The "Normal" series colours; it is the only scheme the graph-colours setting is known to offer.
    private static final int[] COLORS = {0xff33b5e5, 0xff99cc00, 0xffffbb33, 0xffff4444, 0xffaa66cc,
            0xff0099cc, 0xff669900, 0xffff8800, 0xffcc0000, 0xff9933cc};

    /** One refresh, gathered in the background and shown on the UI thread. */
    static final class Tick {
        /**
         * The record appended to the history on the UI thread.
         */
        WifiConnectionInfo info;
        WifiInfoHelper.ScanCache cache;
        WifiInfoHelper.AccessPoint connectedAp;
        /**
         * In whole milliseconds; -1 means it was not measured.
         */
        int latency;
        /**
         * Already formatted text, such as "0.25 %" or "N/A".
         */
        String errorRate;
        /**
         * Seconds since doInBackground started; this is the x value of the signal graph and the
         * clock for line expiry.
         */
        double seconds;
    }

    /** The signal-graph line of one access point and the last scan entry seen for it. */
    private static final class Line {
        /**
         * Keeps its points across ticks; appendData trims it to maxPoints.
         */
        GraphViewSeries series;
        /**
         * Passed to the series when it is built; the thickness is set on it before each draw, and
         * the channel graph copies its colour.
         */
        GraphViewSeries.GraphViewSeriesStyle style = new GraphViewSeries.GraphViewSeriesStyle();
        /**
         * The last scan entry for this BSSID, kept so the network can still be filtered and drawn
         * after it drops out of the scan.
         */
        WifiInfoHelper.AccessPoint ap;
        /**
         * The Tick.seconds of the last scan that contained it; a value equal to the current tick's
         * seconds means the network is active.
         */
        double lastSeen;
    }

    private final WifiInfoHelper wifiInfo;
    private final TextView receive, transmit, signal, linkSpeed, downloadText, downloadSpeed, connected, aps;
    private final TextView channel, uploadText, band, frequency, errorRate, capabilities, encryption, quality;
    private final SpeedMeter downloadMeter, uploadMeter;
    private final TextProgressBar downloadBar;
    private final Context context;
    private final LineGraphView networkGraph, channelGraph;
    private final CheckBox chkShowHidden, chkShowVisible, chkFastestOnly, chkHideWpa, chkHideWpa2, chkActiveOnly, chkConnectedOnly;
    private final CheckBox classicChannelsCheck, ignoreExtendedCheck;
    private final SeekBar transparencyBar, sensitivityBar;
    private final RadioButton radioChannel1, radioChannel6, radioBand5, radioBand6;
    private final RadioButton radioWidth40, radioWidth80, radioWidth160;
    private final RatingBar ratingBar;
    private final ListView networkList;
    private final String theme;
    private final MainActivity activity;
    private final VendorDatabaseHelper vendorLookup;

    // Touched on the UI thread only: stop() and every append run there.
    private final List<WifiConnectionInfo> history = new ArrayList<WifiConnectionInfo>();
    private final LinkedHashMap<String, Line> lines = new LinkedHashMap<String, Line>();
    /**
     * Milliseconds slept between ticks, and the divisor of the time frame in onProgressUpdate, so
     * it must be positive.
     */
    private volatile int refreshInterval = 1000;
    /**
     * Resolved and probed on each tick to measure latency.
     */
    private volatile String dnsHost = "www.google.com";
    /**
     * Sets both how many points a line keeps and how long an unseen network's line survives.
     */
    private volatile int timeFrameSeconds = 60;
    private volatile int lineWidth;
    private volatile List<String> networkFilter;
    /**
     * The seconds clock keeps running while paused, so the first tick after a pause has an x value
     * that jumps by the paused time.
     */
    private volatile boolean paused = false;
    /**
     * Built on the first tick and rebuilt only when the classic option changes.
     */
    private ChannelListAdapter channelAdapter;
    /**
     * The classic value that channelAdapter was built with.
     */
    private boolean adapterClassic;
    /**
     * Index of the next palette colour; lines take colours in order of first appearance and wrap
     * around after ten.
     */
    private int nextColor = 0;

    /**
     * Keeps the views and settings, looks up the 6 GHz group radios, creates the vendor lookup and
     * sets the latency dial's scale; the link-speed dial is scaled later, on each tick.
     */
    public NetworkMonitorTask(WifiInfoHelper wifiInfo, TextView receive, TextView transmit, TextView signal, TextView linkSpeed,
                              TextView downloadText, TextView downloadSpeed, TextView connected, SpeedMeter downloadMeter,
                              SpeedMeter uploadMeter, TextProgressBar downloadBar, TextView aps, Context context, TextView channel,
                              TextView uploadText, TextView band, TextView frequency, TextView errorRate, TextView capabilities,
                              TextView encryption, LineGraphView networkGraph, CheckBox chkShowHidden, LineGraphView channelGraph, CheckBox chkFastestOnly,
                              SeekBar transparencyBar, RadioButton radioChannel1, RatingBar ratingBar, CheckBox chkHideWpa2,
                              CheckBox chkHideWpa, int graphThickness, TextView quality, CheckBox chkShowVisible, CheckBox chkActiveOnly,
                              ListView networkList, String theme, SeekBar sensitivityBar, CheckBox classicChannelsCheck,
                              CheckBox ignoreExtendedCheck, MainActivity activity, RadioButton radioChannel6, CheckBox chkConnectedOnly,
                              RadioButton radioBand24, RadioButton radioBand5, RadioButton radioBand6) {
        this.wifiInfo = wifiInfo;
        this.receive = receive;
        this.transmit = transmit;
        this.signal = signal;
        this.linkSpeed = linkSpeed;
        this.downloadText = downloadText;
        this.downloadSpeed = downloadSpeed;
        this.connected = connected;
        this.downloadMeter = downloadMeter;
        this.uploadMeter = uploadMeter;
        this.downloadBar = downloadBar;
        this.aps = aps;
        this.context = context;
        this.channel = channel;
        this.uploadText = uploadText;
        this.band = band;
        this.frequency = frequency;
        this.errorRate = errorRate;
        this.capabilities = capabilities;
        this.encryption = encryption;
        this.networkGraph = networkGraph;
        this.chkShowHidden = chkShowHidden;
        this.channelGraph = channelGraph;
        this.chkFastestOnly = chkFastestOnly;
        this.transparencyBar = transparencyBar;
        this.radioChannel1 = radioChannel1;
        this.ratingBar = ratingBar;
        this.chkHideWpa2 = chkHideWpa2;
        this.chkHideWpa = chkHideWpa;
        // graphThickness is the starting value, which setLineWidth can replace later.
        this.lineWidth = graphThickness;
        this.quality = quality;
        this.chkShowVisible = chkShowVisible;
        this.chkActiveOnly = chkActiveOnly;
        this.networkList = networkList;
        this.theme = theme;
        this.sensitivityBar = sensitivityBar;
        this.classicChannelsCheck = classicChannelsCheck;
        this.ignoreExtendedCheck = ignoreExtendedCheck;
        this.activity = activity;
        this.radioChannel6 = radioChannel6;
        this.chkConnectedOnly = chkConnectedOnly;
        this.radioBand5 = radioBand5;
        this.radioBand6 = radioBand6;
        // The 6 GHz group radios are not passed in.
        this.radioWidth40 = (RadioButton) activity.findViewById(R.id.radioButtonWidth40);
        this.radioWidth80 = (RadioButton) activity.findViewById(R.id.radioButtonWidth80);
        this.radioWidth160 = (RadioButton) activity.findViewById(R.id.radioButtonWidth160);
        this.vendorLookup = new VendorDatabaseHelper(context);
        networkGraph.setDrawBackground(true);
        channelGraph.setDrawBackground(true);
        // The upload dial is used as the latency dial, with LATENCY_SCALE_MS as its full scale.
        uploadMeter.setMeasureUnitType("Latency");
        uploadMeter.setMeasureUnitPostfix("ms");
        uploadMeter.setMaxSpeed(LATENCY_SCALE_MS);
    }

    /**
     * Produces first, first + step, and so on up to last; for example, (149, 165, 4) gives five
     * names. When last - first is not a multiple of step, the list stops at the last step below
     * last.
     */
    private static String[] channelNames(int first, int last, int step) {
        String[] names = new String[(last - first) / step + 1];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(first + step * i);
        }
        return names;
    }

    /**
     * Runs the system ping, e.g. "ping -c 3 192.168.1.1", and returns what it printed; with
     * mergeErrors its error output is included.
     */
    public static String ping(String host, int count, boolean mergeErrors) throws IOException, InterruptedException {
        // The arguments go to the process as separate words with no shell, and the system resolves
        // the ping command.
        Process process = new ProcessBuilder("ping", "-c", String.valueOf(count), host).redirectErrorStream(mergeErrors).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder output = new StringBuilder();
        String line;
        // Reads until the process closes its output, so the call blocks for the whole ping.
        while ((line = reader.readLine()) != null) {
            output.append(line).append('\n');
        }
        // The exit status is ignored, so a failed ping returns whatever it printed.
        process.waitFor();
        return output.toString();
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setDnsHost(String dnsHost) {
        this.dnsHost = dnsHost;
    }

    public void setColorMode(String colorMode) {
        // Only "Normal" is known, so every value draws with the one palette.
    }

    /** The time frame of the signal graph, in seconds. */
    public void setTimeFrame(int timeFrameSeconds) {
        // Read on each tick for the point count and line expiry, so a change takes effect on the
        // next tick.
        this.timeFrameSeconds = timeFrameSeconds;
    }

    public void setLineWidth(int lineWidth) {
        // Applied to the signal lines as they are drawn and to every channel shape.
        this.lineWidth = lineWidth;
    }

    /** BSSIDs shown in the signal graph; null shows all. */
    public void setNetworkFilter(List<String> networkFilter) {
        this.networkFilter = networkFilter;
    }

    /**
     * Copies the entries into the task's own list, so later changes to the argument do not reach
     * it.
     */
    public void setHistory(List<WifiConnectionInfo> history) {
        this.history.clear();
        this.history.addAll(history);
    }

    /** The live list: the loop appends to it, on the UI thread, until stop(). */
    public List<WifiConnectionInfo> getHistory() {
        return history;
    }

    /**
     * This also resets the average signal, which is computed from the history.
     */
    public void clearHistory() {
        history.clear();
    }

    public void setPaused(boolean paused) {
        // Takes effect at the next loop pass, after the current sleep ends.
        this.paused = paused;
    }

    /** Called on the UI thread; no tick shown after it (onProgressUpdate checks isCancelled). */
    public void stop() {
        // After this the loop ends at its next check, and the history can still be read.
        cancel(true);
    }

    @Override
    protected Void doInBackground(String... params) {
        // Prepared once, off the UI thread, before the first vendor lookup in measure.
        vendorLookup.prepareDatabase();
        // nanoTime is monotonic, so changes to the wall clock do not disturb the tick seconds.
        long start = System.nanoTime();
        while (!isCancelled()) {
            if (!paused) {
                Tick tick = measure();
                // Stamped after measuring, so the x value includes the scan and latency time and
                // not the moment the tick began.
                tick.seconds = (System.nanoTime() - start) / 1e9;
                publishProgress(tick);
            }
            try {
                // The sleep follows each tick, so the period is the interval plus the measuring
                // time; a new refreshInterval applies from the next sleep.
                Thread.sleep(refreshInterval);
            } catch (InterruptedException e) {
                return null;  // stop() interrupts the wait
            }
        }
        return null;
    }

    private Tick measure() {
        Tick tick = new Tick();
        // buildScanCache follows at once, without waiting for this scan to finish.
        wifiInfo.startScan();
        tick.cache = wifiInfo.buildScanCache();
        // Null when the connected BSSID is not in the cache; every later use checks for this.
        tick.connectedAp = tick.cache.findByBssid(wifiInfo.getBssid());
        // Checked again on every tick, so it follows the connection from one access point to
        // another.
        wifiInfo.setMcEnabled(tick.connectedAp != null && tick.connectedAp.isMcResponder());
        // Latency is the time to resolve the DNS test host and reach it, -1 when either fails.
        tick.latency = -1;
        // Set as soon as the name resolves, even if the host then does not answer, so DNS health
        // and reachability are reported separately.
        boolean dnsWorking = false;
        // The timing starts before the lookup, so a slow resolver raises the latency.
        long start = System.nanoTime();
        try {
            InetAddress address = InetAddress.getByName(dnsHost);
            dnsWorking = true;
            // Waits up to LATENCY_TIMEOUT_MS; no answer in time leaves -1, with dnsWorking still
            // true.
            if (address.isReachable(LATENCY_TIMEOUT_MS)) {
                // Truncated to whole milliseconds, so 23 400 000 ns gives 23.
                tick.latency = (int) ((System.nanoTime() - start) / 1000000);
            }
        } catch (IOException e) {
            // an unknown or unreachable host leaves -1
        }
        tick.errorRate = readErrorRate();

        WifiConnectionInfo info = new WifiConnectionInfo();
        // Read once, so the stored RSSI and the quality derived from it agree.
        int rssi = wifiInfo.getRssi();
        info.setSsid(wifiInfo.getSsid());
        info.setBssid(wifiInfo.getBssid());
        info.setIp(wifiInfo.getIpAddress());
        info.setMac(wifiInfo.getMacAddress());
        info.setGatewayIp(wifiInfo.getGateway());
        info.setDns1(wifiInfo.getDns1());
        info.setDns2(wifiInfo.getDns2());
        info.setDhcp(wifiInfo.getServerAddress());
        info.setNetmask(wifiInfo.getNetmask());
        info.setLeaseTime(wifiInfo.getLeaseDuration());
        info.setRssi(rssi);
        info.setLinkSpeed(wifiInfo.getLinkSpeed());
        info.setRxCurrentLinkSpeed(wifiInfo.getRxLinkSpeed());
        info.setTxCurrentLinkSpeed(wifiInfo.getTxLinkSpeed());
        info.setRxMaxSupportedLinkSpeed(wifiInfo.getMaxRxLinkSpeed());
        info.setTxMaxSupportedLinkSpeed(wifiInfo.getMaxTxLinkSpeed());
        info.setFreq(wifiInfo.getFrequency());
        info.setChannel(wifiInfo.getChannel());
        info.setChannelWidth(wifiInfo.getChannelWidth());
        info.setCapabilities(wifiInfo.getCapabilities());
        info.setSignalQuality(signalQuality(rssi));
        info.setNumberOfDetectedNetworks(wifiInfo.getScanResultCount());
        info.setConnected(wifiInfo.hasActiveTransport());
        // Counts as secure whenever the helper's security text contains "WPA".
        info.setConnectionSecure(wifiInfo.getSecurityType().contains("WPA"));
        info.setIs5GHzBandSupported(wifiInfo.supports5GHz());
        info.setIs6GHzBandSupported(wifiInfo.supports6GHz());
        info.setDeviceToApRttSupported(wifiInfo.supportsRttToDevice());
        info.setDualBandSimultaneousSupported(wifiInfo.supportsDualBand());
        info.setEnhancedPowerReportingSupported(wifiInfo.supportsEnhancedPowerReporting());
        info.setP2pSupported(wifiInfo.isP2pSupported());
        info.setPreferredNetworkOffloadSupported(wifiInfo.supportsNetworkOffload());
        info.setTdlsSupported(wifiInfo.supportsTdls());
        info.setWiFi11AcSupported(wifiInfo.supportsWifiStandard5());
        info.setWiFi11AxSupported(wifiInfo.supportsWifiStandard6());
        info.setAutoWakeupEnabled(wifiInfo.isAutoWakeupOn());
        // The vendor comes from the short BSSID, looked up in the database prepared when the loop
        // started.
        info.setRouterVendor(vendorLookup.lookupVendor(wifiInfo.getShortBssid()));
        // Shows N/A when the connected access point is missing from the scan.
        info.setWifiProtocol(tick.connectedAp == null ? "N/A" : String.valueOf(tick.connectedAp.getWifiStandard()));
        info.setLatency(tick.latency);
        info.setDnsWorking(dnsWorking);
        // The epoch milliseconds are passed to the formatter as text.
        info.setTimeStamp(UiUtils.formatTimestamp(String.valueOf(System.currentTimeMillis())));
        tick.info = info;
        return tick;
    }

    /** Without a connection the helper reports 0 dBm, which counts as no signal rather than full. */
    private int signalQuality(int rssi) {
        return rssi == 0 ? 0 : wifiInfo.rssiToQuality(rssi);
    }

    /** Receive and transmit errors per packet of wlan0 since it came up, from /proc/net/dev. */
    private String readErrorRate() {
        // Header rows do not start with wlan0, so they are skipped.
        for (String row : wifiInfo.readFile("/proc/net/dev").split("\n")) {
            // "wlan0: rxBytes rxPackets rxErrs ... (8 receive columns) txBytes txPackets txErrs ..."
            String[] fields = row.trim().split("[:\\s]+");
            // Because the row is trimmed and the colon is a separator, fields[0] is the interface
            // name; index 11 needs at least 12 fields.
            if (fields[0].equals("wlan0") && fields.length > 11) {
                // Indices 2 and 10 are the rx and tx packets, and 3 and 11 their errors; for
                // example, 1000 + 600 packets with 4 + 0 errors give 0.25 %.
                long packets = Long.parseLong(fields[2]) + Long.parseLong(fields[10]);
                long errors = Long.parseLong(fields[3]) + Long.parseLong(fields[11]);
                // Locale.US keeps a dot as the decimal point, and zero packets report 0.00 %
                // instead of dividing by zero.
                return String.format(Locale.US, "%.2f %%", packets == 0 ? 0.0 : 100.0 * errors / packets);
            }
        }
        // Returned when there is no wlan0 row or the row has too few columns.
        return "N/A";
    }

    @Override
    protected void onProgressUpdate(Tick... ticks) {
        if (isCancelled()) {
            return;  // posted before stop()
        }
        Tick tick = ticks[0];
        // Appended before averageSignal reads the history, so the average includes this tick.
        history.add(tick.info);
        // The labels below read the helper again instead of using tick.info.
        int rssi = wifiInfo.getRssi();
        int linkQuality = signalQuality(rssi);
        int link = wifiInfo.getLinkSpeed();
        int rx = wifiInfo.getRxLinkSpeed();
        int freq = wifiInfo.getFrequency();
        int bandwidth = wifiInfo.getBandwidthFromLinkSpeed();
        // The points per line for the time frame, plus one so that both ends fit; 60 s at 1000 ms
        // gives 61, 60 s at 500 ms gives 121, and never fewer than 2.
        int maxPoints = Math.max(2, timeFrameSeconds * 1000 / refreshInterval + 1);

        channel.setText(String.valueOf(wifiInfo.getChannel()));
        // A frequency of 0 is taken as no connection and shows N/A.
        band.setText(freq == 0 ? "N/A" : wifiInfo.isIn6GhzBand() ? "6 GHz" : wifiInfo.isIn5GhzBand() ? "5 GHz" : "2.4 GHz");
        frequency.setText(String.format(Locale.US, "%d MHz", freq));
        linkSpeed.setText(String.format(Locale.US, "%d Mbps", link));
        receive.setText(String.format(Locale.US, "%d Mbps", rx));
        transmit.setText(String.format(Locale.US, "%d Mbps", wifiInfo.getTxLinkSpeed()));
        downloadText.setText(String.format(Locale.US, "%d Mbps", wifiInfo.getMaxRxLinkSpeed()));
        uploadText.setText(String.format(Locale.US, "%d Mbps", wifiInfo.getMaxTxLinkSpeed()));
        downloadSpeed.setText(String.format(Locale.US, "%d Mbps", wifiInfo.getEffectiveBandwidth()));
        signal.setText(averageSignal(maxPoints));
        connected.setText(wifiInfo.getSsid());
        // Counts every scan result, not only the ones the filters show.
        aps.setText(String.valueOf(tick.cache.getResults().size()));
        capabilities.setText(wifiInfo.getCapabilities());
        encryption.setText(wifiInfo.getSecurityType());
        quality.setText(String.format(Locale.US, "%d %%", linkQuality));
        errorRate.setText(tick.errorRate);
        // Quality 0 to 100 maps onto 0 to 5 stars, so 70 % gives 3.5.
        ratingBar.setRating(linkQuality / 20.0f);

        // The maximum is the larger of the max receive speed and the bandwidth bucket.
        downloadBar.setMax(Math.max(wifiInfo.getMaxRxLinkSpeed(), bandwidth));
        downloadBar.setProgress(rx);
        downloadBar.setText(String.format(Locale.US, "%d Mbps", rx));

        // The link-speed dial is scaled to the bandwidth bucket; the needle is on the 0..maxDegree scale.
        if (downloadMeter.getRouterMaxSpeed() != bandwidth) {
            downloadMeter.setMaxSpeed(bandwidth);
        }
        // The link speed as a share of the bucket, times the dial's degrees, capped at full; with
        // a bucket of 300, a link of 150 and maxDegree 180 the needle is at 90.
        downloadMeter.setCurrentSpeed(Math.min(downloadMeter.getMaxDegree(), (float) downloadMeter.getMaxDegree() / bandwidth * link));
        downloadMeter.setTitle(String.format(Locale.US, "%d Mbps", link));
        uploadMeter.setLatencyInt(tick.latency);
        // A negative latency is drawn as 0; 50 ms on the 200 ms scale with maxDegree 180 gives 45.
        uploadMeter.setCurrentSpeed(Math.min(uploadMeter.getMaxDegree(), (float) uploadMeter.getMaxDegree() / LATENCY_SCALE_MS * Math.max(0, tick.latency)));
        uploadMeter.setTitle(tick.latency < 0 ? "N/A" : String.format(Locale.US, "%d ms", tick.latency));
        if (downloadMeter.isShown()) {
            downloadMeter.invalidate();
        }
        if (uploadMeter.isShown()) {
            uploadMeter.invalidate();
        }

        // Runs before the channel graph, which takes each network's colour from the Line this call
        // creates for every scan result.
        showSignalGraph(tick, maxPoints);
        // 2.4 GHz is the fallback when neither the 5 GHz nor the 6 GHz radio is checked.
        WifiBand selectedBand = radioBand5.isChecked() ? WifiBand.F5GHZ : radioBand6.isChecked() ? WifiBand.F6GHZ : WifiBand.F24GHZ;
        showChannelGraph(tick, selectedBand);
        showBestChannels(tick, selectedBand);
    }

    /** Mean RSSI of the connected network over the records of the time frame. */
    private String averageSignal(int records) {
        // Readings of 0 dBm mean no connection and are left out of the mean.
        int sum = 0;
        int count = 0;
        // Only the last 'records' entries count; with 100 entries and 61 records, indices 39 to
        // 99.
        for (int i = Math.max(0, history.size() - records); i < history.size(); i++) {
            if (history.get(i).getRssi() != 0) {
                sum += history.get(i).getRssi();
                count++;
            }
        }
        // Integer division truncates toward zero, so a mean of -67.5 shows as -67 dBm.
        return count == 0 ? "N/A" : String.format(Locale.US, "%d dBm", sum / count);
    }

    private void showSignalGraph(Tick tick, int maxPoints) {
        // Every scan result gets a point whether or not the filters show it, so turning a filter
        // off shows the network's full recent history.
        for (Object result : tick.cache.getResults()) {
            WifiInfoHelper.AccessPoint ap = (WifiInfoHelper.AccessPoint) result;
            Line line = lines.get(ap.getBssid());
            if (line == null) {
                line = new Line();
                // Colours are handed out in first-seen order and wrap around after ten, so lines
                // can share a colour.
                line.style.color = COLORS[nextColor++ % COLORS.length];
                // The display name is taken once, when the line is created.
                line.series = new GraphViewSeries(ArrayAdapterNetworks.getCustomName(context, ap.getBssid(), ap.getSsid()), line.style, new GraphViewDataInterface[0]);
                lines.put(ap.getBssid(), line);
            }
            line.ap = ap;
            line.lastSeen = tick.seconds;
            // Scrolls to the end and keeps at most maxPoints values, dropping the oldest.
            line.series.appendData(new GraphView.GraphViewData(tick.seconds, ap.getLevel()), true, maxPoints);
        }
        // Lines of networks not seen for a whole time frame are dropped.
        WifiInfoHelper.ScanCache recent = new WifiInfoHelper.ScanCache();
        // Old lines are pruned and the rest are gathered, so the filters act on recent networks,
        // including those missing from this scan.
        for (Iterator<Line> it = lines.values().iterator(); it.hasNext(); ) {
            Line line = it.next();
            // With a 60 s frame, a network last seen at 10 s is dropped at the first tick after 70
            // s.
            if (tick.seconds - line.lastSeen > timeFrameSeconds) {
                it.remove();
            } else {
                // The survivors are added in the lines map's insertion order, which is first-seen
                // order.
                recent.add(line.ap);
            }
        }
        // The graph is rebuilt from the kept series on every tick, so lines that are not shown
        // still collect points.
        networkGraph.removeAllSeries();
        for (Object result : recent.filterByBssid(networkFilter)) {
            WifiInfoHelper.AccessPoint ap = (WifiInfoHelper.AccessPoint) result;
            Line line = lines.get(ap.getBssid());
            // Active means this scan contained the network, because its lastSeen was just set to
            // this tick's seconds.
            if (isShown(ap, line.lastSeen == tick.seconds, tick.connectedAp)) {
                // The thickness is set here so a new setLineWidth applies to every shown line at
                // once.
                line.style.thickness = lineWidth;
                networkGraph.addSeries(line.series);
            }
        }
        // The transparency slider's progress is used directly as the fill alpha.
        networkGraph.setSeriesBackgroundAlpha(transparencyBar.getProgress());
        networkGraph.redrawAll();
    }

    /**
     * The check boxes: visible and hidden networks, active only (in the latest scan), fastest only
     * (wide channels), connected only, and hiding WPA or WPA2 networks.
     */
    private boolean isShown(WifiInfoHelper.AccessPoint ap, boolean active, WifiInfoHelper.AccessPoint connectedAp) {
        // A null or empty SSID counts as hidden; hidden and visible networks each have their own
        // box, so unchecking both shows nothing.
        boolean hidden = ap.getSsid() == null || ap.getSsid().isEmpty();
        String security = ap.getSecurityType(ap.getCapabilities());
        return (hidden ? chkShowHidden.isChecked() : chkShowVisible.isChecked())
                && (!chkActiveOnly.isChecked() || active)
                && (!chkFastestOnly.isChecked() || ap.isWideChannel())
                && (!chkConnectedOnly.isChecked() || (connectedAp != null && ap.getBssid().equals(connectedAp.getBssid())))
                && (!chkHideWpa.isChecked() || !security.equals("WPA"))
                && (!chkHideWpa2.isChecked() || !security.equals("WPA2"));
    }

    /** Channel n of the band lies at baseFrequency + 5n MHz (2.4 GHz channel 14 excepted). */
    private static int baseFrequency(WifiBand wifiBand) {
        // For example, 2.4 GHz channel 6 is 2407 + 30 = 2437 MHz, 5 GHz channel 36 is 5180 and 6
        // GHz channel 1 is 5955.
        return wifiBand == WifiBand.F24GHZ ? 2407 : wifiBand == WifiBand.F5GHZ ? 5000 : 5950;
    }

    private static boolean isInBand(WifiInfoHelper.AccessPoint ap, WifiBand wifiBand) {
        // The access point's own band test decides membership, not its channel number.
        return wifiBand == WifiBand.F24GHZ ? ap.is2GHz() : wifiBand == WifiBand.F5GHZ ? ap.is5GHz() : ap.is6GHz();
    }

    /** Each access point of the chosen band and group as a shape over its channel span; x in channel numbers. */
    private void showChannelGraph(Tick tick, WifiBand wifiBand) {
        // On 2.4 GHz all channels from 1 to 13 are shown at once; on 5 and 6 GHz the radios pick
        // one group.
        String[] group = CHANNELS_24GHZ;
        if (wifiBand == WifiBand.F5GHZ) {
            group = radioChannel1.isChecked() ? CHANNELS_5GHZ_GROUP_1 : radioChannel6.isChecked() ? CHANNELS_5GHZ_GROUP_2 : CHANNELS_5GHZ_GROUP_3;
        } else if (wifiBand == WifiBand.F6GHZ) {
            // The width radios pick the 6 GHz group; when none is checked, group 1 (channels 1 to
            // 93) is used.
            group = radioWidth40.isChecked() ? CHANNELS_6GHZ_GROUP_2 : radioWidth80.isChecked() ? CHANNELS_6GHZ_GROUP_3
                    : radioWidth160.isChecked() ? CHANNELS_6GHZ_GROUP_4 : CHANNELS_6GHZ_GROUP_1;
        }
        // Frequencies become channel numbers by (f - base) / 5, so 5170 MHz on 5 GHz is 34.
        double base = baseFrequency(wifiBand);
        channelGraph.removeAllSeries();
        // An invisible floor line over the whole group keeps the x axis on the group's channels.
        GraphViewSeries.GraphViewSeriesStyle floorStyle = new GraphViewSeries.GraphViewSeriesStyle();
        // Colour 0 has zero alpha, so the line is invisible.
        floorStyle.color = 0;
        // For group 1, which runs from 36 to 64, the x axis spans 34 to 66.
        channelGraph.addSeries(new GraphViewSeries("", floorStyle, new GraphViewDataInterface[]{new GraphView.GraphViewData(Integer.parseInt(group[0]) - 2, -100),
                new GraphView.GraphViewData(Integer.parseInt(group[group.length - 1]) + 2, -100)}));
        for (Object result : tick.cache.getResults()) {
            WifiInfoHelper.AccessPoint ap = (WifiInfoHelper.AccessPoint) result;
            // On 2.4 GHz every in-band network is drawn; on other bands only networks whose
            // channel is in the group.
            if (!isInBand(ap, wifiBand) || (wifiBand != WifiBand.F24GHZ && !Arrays.asList(group).contains(String.valueOf(ap.getChannel())))) {
                continue;
            }
            // With edges of 5170 and 5190 MHz on 5 GHz, low is 34 and high is 38.
            double low = (ap.getLowFrequency() - base) / 5;
            double high = (ap.getHighFrequency() - base) / 5;
            GraphViewSeries.GraphViewSeriesStyle style = new GraphViewSeries.GraphViewSeriesStyle();
            // The Line exists because showSignalGraph has already run for the same scan results.
            style.color = lines.get(ap.getBssid()).style.color;
            style.thickness = lineWidth;
            // A trapezoid that rises from -100 dBm at the low edge to the level one channel in,
            // stays flat, and falls back at the high edge.
            channelGraph.addSeries(new GraphViewSeries(ArrayAdapterNetworks.getCustomName(context, ap.getBssid(), ap.getSsid()), style, new GraphViewDataInterface[]{
                    new GraphView.GraphViewData(low, -100), new GraphView.GraphViewData(low + 1, ap.getLevel()), new GraphView.GraphViewData(high - 1, ap.getLevel()), new GraphView.GraphViewData(high, -100)}));
        }
        channelGraph.setSeriesBackgroundAlpha(transparencyBar.getProgress());
        channelGraph.redrawAll();
    }

    /**
     * Per channel of the band, the access points overlapping it above the sensitivity level
     * -(30 + progress) dBm; with "ignore extended network" the connected network's repeaters
     * (same SSID and channel, another BSSID) are not counted.
     */
    private void showBestChannels(Tick tick, WifiBand wifiBand) {
        List<Integer> channels = new ArrayList<Integer>();
        if (wifiBand == WifiBand.F5GHZ) {
            // Arrays.asList gives a fixed-size list, which this method only reads.
            channels = Arrays.asList(CHANNELS_5GHZ_PRIMARY);
        } else if (wifiBand == WifiBand.F6GHZ) {
            for (int c = 1; c <= 233; c += CHANNEL_STEP_6GHZ) {
                channels.add(c);
            }
        } else {
            for (String c : CHANNELS_24GHZ) {
                channels.add(Integer.valueOf(c));
            }
        }
        // Progress 60 gives -90 dBm, and only levels strictly above it count.
        int threshold = -(30 + sensitivityBar.getProgress());
        WifiInfoHelper.AccessPoint connectedAp = tick.connectedAp;
        ArrayList<HitCounter> counters = new ArrayList<HitCounter>();
        for (int c : channels) {
            // A probe at the channel's centre frequency, used only for the overlap test.
            WifiInfoHelper.AccessPoint slot = new WifiInfoHelper.AccessPoint();
            // For example, 2.4 GHz channel 11 is 2407 + 55 = 2462 MHz.
            slot.setFrequency(baseFrequency(wifiBand) + 5 * c);
            HitCounter counter = new HitCounter();
            for (Object result : tick.cache.getResults()) {
                WifiInfoHelper.AccessPoint ap = (WifiInfoHelper.AccessPoint) result;
                // Objects.equals lets two null SSIDs match.
                boolean extended = connectedAp != null && Objects.equals(ap.getSsid(), connectedAp.getSsid())
                        && ap.getChannel() == connectedAp.getChannel() && !ap.getBssid().equals(connectedAp.getBssid());
                // The connected access point itself is counted when it is in band and above the
                // threshold, because extended needs a different BSSID.
                if (isInBand(ap, wifiBand) && ap.getLevel() > threshold && !(extended && ignoreExtendedCheck.isChecked())
                        && tick.cache.overlaps(slot, ap)) {
                    counter.increment();
                }
            }
            // One counter per channel, in channel order.
            counters.add(counter);
        }
        boolean classic = classicChannelsCheck.isChecked();
        // Written to the activity on every tick.
        activity.classicChannels = classic;
        // The adapter takes the classic option only when built, so a change builds a new one.
        if (channelAdapter == null || classic != adapterClassic) {
            // The row layout ids the adapter itself inflates.
            channelAdapter = new ChannelListAdapter(context, theme.equals("dark") ? R.layout.channel_rating_row_dark : R.layout.channel_rating_row, counters, theme,
                    classic, radioBand5, radioBand6);
            // Remembered so the next tick can tell whether the option changed.
            adapterClassic = classic;
            networkList.setAdapter(channelAdapter);
        } else {
            // When the option is unchanged, the existing adapter gets the new counts in place.
            channelAdapter.setItems(counters);
            channelAdapter.notifyDataSetChanged();
        }
    }
}
