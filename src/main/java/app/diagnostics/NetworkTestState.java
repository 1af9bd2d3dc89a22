/*
 * Mutable holder for the progress and results of one network test: a state code, a message, an
 * address array, an access point, Wi-Fi connection info, and three lists for failures, warnings
 * and pending items. The getters hand out the live lists and array, so a caller that adds to them
 * changes this state directly; the setters replace them whole.
 */
package app.diagnostics;

import java.util.ArrayList;

import app.wifi.WifiInfoHelper;

public class NetworkTestState {
    /**
     * These codes are plain non-final static ints, and setState accepts any int, not only these
     * five.
     */
    public static int STATE_PENDING = 0;
    public static int STATE_RUNNING = 1;
    public static int STATE_DONE = 2;
    public static int STATE_FAILED = 3;
    public static int STATE_SKIPPED = 4;

    private String[] addresses;
    private String message;
    private WifiInfoHelper.AccessPoint accessPoint;

    /**
     * Raw lists with no element type; what goes in them is decided by callers.
     */
    private ArrayList failures;
    private ArrayList warnings;
    private int state;

    private ArrayList pendingItems;
    private WifiConnectionInfo wifiInfo;

    public NetworkTestState() {
        this.pendingItems = new ArrayList();
        this.warnings = new ArrayList();
        this.message = "";
        this.failures = new ArrayList();
        // A new state starts as running, not pending. Addresses, access point and Wi-Fi info stay
        // null until they are set.
        this.state = STATE_RUNNING;
    }

    public String[] getAddresses() {
        return this.addresses;
    }

    public String getMessage() {
        return this.message;
    }

    public WifiInfoHelper.AccessPoint getAccessPoint() {
        return this.accessPoint;
    }

    public ArrayList getFailures() {
        return this.failures;
    }

    public ArrayList getWarnings() {
        return this.warnings;
    }

    public int getState() {
        return this.state;
    }

    public ArrayList getPendingItems() {
        return this.pendingItems;
    }

    public WifiConnectionInfo getWifiInfo() {
        return this.wifiInfo;
    }

    public void setAddresses(String[] addresses) {
        this.addresses = addresses;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAccessPoint(WifiInfoHelper.AccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    /**
     * Passing null makes getFailures return null, which the constructor otherwise rules out; the
     * same holds for the warnings and pending-items setters.
     */
    public void setFailures(ArrayList failures) {
        this.failures = failures;
    }

    public void setWarnings(ArrayList warnings) {
        this.warnings = warnings;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setPendingItems(ArrayList pendingItems) {
        this.pendingItems = pendingItems;
    }

    public void setWifiInfo(WifiConnectionInfo wifiConnectionInfo) {
        this.wifiInfo = wifiConnectionInfo;
    }
}
