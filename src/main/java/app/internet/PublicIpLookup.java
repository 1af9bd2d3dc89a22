/*
 * Finds the device's public address by reading the first line returned by the
 * checkip.amazonaws.com service, then resolves that address back to a host name. Every failure is
 * printed and swallowed, so callers always get strings, with "" standing for an unknown value.
 * lookupPublicInfo does blocking network I/O, so on Android it has to run off the main thread, as
 * the scanner's background step does.
 */
package app.internet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.Objects;

public abstract class PublicIpLookup {

    // reverse lookup of the hostname of an ip address
    private static final String reverseLookup(String ipAddress) {
        // Stays "" when resolution throws, since the catch only prints.
        String hostname = "";

        try {
            InetAddress inetAddress = InetAddress.getByName(ipAddress);
            hostname = inetAddress.getCanonicalHostName();
        } catch(Exception iox) {
            iox.printStackTrace();
        }

        return hostname;
    }

    // fetch public ip address
    private static final String fetchPublicIp() {
        String publicIpAddress = "";

        try {
            String address = "https://checkip.amazonaws.com";
            // With no format arguments the address passes through unchanged.
            String webAddress = String.format(address);
            BufferedReader in = null;

            try {
                URL whatIsMyIp = new URL(webAddress);
                InputStream inputStream = whatIsMyIp.openStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                in = new BufferedReader(inputStreamReader);
                // Only the first line of the response is kept; an empty body gives none.
                publicIpAddress = Objects.toString(in.readLine(), "");
            } finally {
                // Closing the reader also closes the wrapped stream. A close failure is only
                // printed, so an address already read is still returned.
                if (in != null) {
                    try {
                        in.close();
                    } catch(IOException iox) {
                        iox.printStackTrace();
                    }
                }
            }
        } catch(Exception iox) {
            // Catches everything from URL creation and reading, leaving publicIpAddress as "".
            iox.printStackTrace();
        }

        return publicIpAddress;
    }

    public static final PublicInternetInfo lookupPublicInfo() {
        String publicIpAddress = fetchPublicIp();
        // The reverse lookup is skipped when no address came back, so both values are "" in that
        // case.
        return new PublicInternetInfo(publicIpAddress, publicIpAddress.isEmpty() ? "" : reverseLookup(publicIpAddress));
    }
}
