/*
 * Orders access points by signal level, strongest first: with levels -40 and -70, b minus a gives
 * -70-(-40)=-30, so -40 sorts first.
 */
package app.devices;

import java.util.Comparator;

import app.wifi.WifiInfoHelper;

public final class SignalComparator implements Comparator  {

    public int compareBySignal(WifiInfoHelper.AccessPoint a, WifiInfoHelper.AccessPoint b) {
        return b.getLevel() - a.getLevel();
    }

    @Override
    public int compare(Object a, Object b) {
        return compareBySignal((WifiInfoHelper.AccessPoint) a, (WifiInfoHelper.AccessPoint) b);
    }
}
