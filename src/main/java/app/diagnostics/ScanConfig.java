package app.diagnostics;

/**
 * The address range of a device scan: start IP and netmask, whether they were entered by the user,
 * and the computed list of addresses to probe.
 */
public class ScanConfig {
    private boolean customRange;
    private String startIp;
    private String netmask;
    private String[] ipList;

    public boolean isCustomRange() {
        return this.customRange;
    }

    public String getStartIp() {
        return this.startIp;
    }

    public String getNetmask() {
        return this.netmask;
    }

    public String[] getIpList() {
        return this.ipList;
    }

    public void setCustomRange(boolean customRange) {
        this.customRange = customRange;
    }

    public void setStartIp(String startIp) {
        this.startIp = startIp;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public void setIpList(String[] ipList) {
        this.ipList = ipList;
    }

    /**
     * Text check only: four dot-separated decimal numbers from 0 to 255. No name is resolved.
     */
    public static boolean isValidIp(String ip) {
        if (ip == null) {
            return false;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * The addresses of the subnet that startIp lies in, in ascending order. Network and broadcast
     * address are left out unless wide is set. Returns null when the IP or netmask is invalid, the
     * netmask is not contiguous, or the range is too large for an array, and an empty array when
     * the subnet has no hosts.
     */
    public static String[] computeRange(String startIp, String netmask, boolean wide) {
        if (!isValidIp(startIp) || !isValidIp(netmask)) {
            return null;
        }
        long hostBits = ~toLong(netmask) & 0xFFFFFFFFL;
        // A contiguous netmask leaves host bits of the form 0...01...1.
        if ((hostBits & (hostBits + 1)) != 0) {
            return null;
        }
        long first = toLong(startIp) & ~hostBits & 0xFFFFFFFFL;
        long last = first | hostBits;
        if (!wide) {
            first++;
            last--;
        }
        if (last < first) {
            return new String[0];
        }
        if (last - first + 1 > Integer.MAX_VALUE - 8) {
            return null;
        }
        String[] range = new String[(int) (last - first + 1)];
        for (int i = 0; i < range.length; i++) {
            long ip = first + i;
            range[i] = (ip >> 24) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
        }
        return range;
    }

    private static long toLong(String ip) {
        long value = 0;
        for (String part : ip.split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }
}
