package app.devices;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * Checks one address of the device scan for a web server and reads its MAC from the ARP table.
 */
public class WebCheck {
    private final String address;

    public WebCheck(String address) {
        this.address = address;
    }

    /**
     * True when an HTTP request to port 80 gets a response within 500 ms for the connect and
     * 500 ms for the read. Redirects are not followed, so an answer that points elsewhere counts.
     */
    public boolean isAvailable() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + address + ":80/").openConnection(Proxy.NO_PROXY);
            conn.setConnectTimeout(500);
            conn.setReadTimeout(500);
            conn.setInstanceFollowRedirects(false);
            try {
                return conn.getResponseCode() != -1;
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The MAC that /proc/net/arp lists for the address, or "" when it lists none or cannot be
     * read. Incomplete entries, shown with an all-zero MAC, count as none.
     */
    public String getMacAddress() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Columns: IP address, HW type, Flags, HW address, Mask, Device
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 4 && fields[0].equals(address) && !fields[3].equals("00:00:00:00:00:00")) {
                    return fields[3];
                }
            }
        } catch (IOException e) {
            return "";
        }
        return "";
    }
}
