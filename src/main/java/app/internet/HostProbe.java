/*
 * Resolves a host name and, inside the constructor, runs a reachability check and then an HTTPS
 * connection attempt against it, keeping each outcome as a ProbeResult. The shared static
 * ProbeRunner reads this instance's private address, timeouts and resolved InetAddress. Those
 * fields must therefore be assigned before the two probe calls at the end of the constructor. Each
 * probe times only its own work and records -1 when the target was not reached. Construction
 * blocks for both network checks and throws UnknownHostException when the name cannot be resolved.
 */
package app.internet;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class HostProbe {

    private final String address;
    private final int httpTimeout;
    private final InetAddress inetAddress;
    private final int pingTimeout;
    private final ProbeResult httpResult;
    private final ProbeResult pingResult;
    private final String hostAddress;

    /**
     * Stateless runner shared by every instance, so probes running on many pool threads at once
     * use the same object without conflict.
     */
    public static final HostProbe.ProbeRunner companion = new HostProbe.ProbeRunner(null);

    public HostProbe(String address) throws UnknownHostException {
        this.address = address;
        this.httpTimeout = 3000;
        // Name resolution happens before any probe, so a failed lookup throws before either result
        // exists.
        this.inetAddress = InetAddress.getByName(this.address);
        this.pingTimeout = 1000;
        this.hostAddress = this.inetAddress.getHostAddress();
        ProbeRunner runner = companion;
        // Ping runs first and HTTP second, so the two measured durations never overlap.
        this.pingResult = runner.pingProbe(this);
        this.httpResult = runner.httpProbe(this);
    }

    public final ProbeResult getHttpResult() {
         return this.httpResult;
    }

    public final ProbeResult getPingResult() {
         return this.pingResult;
    }

    public final String getHostAddress() {
         return this.hostAddress;
    }

    public static final class ProbeRunner {
        public final ProbeResult httpProbe(HostProbe ipInfo) {
            // The clock covers only doHttpConnect, including the connect timeout when the host
            // does not answer.
            long startTime = System.currentTimeMillis();
            ProbeResult result = this.doHttpConnect(ipInfo);
            // duration is -1 when the host could not be reached
            result.setDurationMs(result.isReachable() ? System.currentTimeMillis() - startTime : -1L);

            return result;
        }

        public final ProbeResult pingProbe(HostProbe ipInfo) {
            long startTime = System.currentTimeMillis();

            ProbeResult result = this.doPing(ipInfo);
            result.setDurationMs(result.isReachable() ? System.currentTimeMillis() - startTime : -1L);

            return result;
        }

        /**
         * The reachable flag comes straight from isReachable. On IOException or
         * NullPointerException it stays false, and the message becomes the error text;
         * String.valueOf turns a missing message into "null", so the error is never empty after an
         * exception.
         */
        private final ProbeResult doPing(HostProbe ipInfo) {
            boolean ok = false;
            String error;

            try {
                ok = ipInfo.inetAddress.isReachable(ipInfo.pingTimeout);
                error = "";
            } catch(IOException iox) {
                iox.printStackTrace();
                error = String.valueOf(iox.getMessage());
            } catch(NullPointerException npx) {
                npx.printStackTrace();
                error = String.valueOf(npx.getMessage());
            }

            // Mask 1 replaces the 0L duration with -1; pingProbe then overwrites it with the
            // measured time or -1 again.
            return new ProbeResult(0L, ok, error, 1, null);
        }

        private final ProbeResult doHttpConnect(HostProbe ipInfo) {
            boolean ok = false;
            String error;

            try {
                // Only the https scheme on its default port is tried, with the address exactly as
                // the caller gave it.
                String url = String.format("https://%s", ipInfo.address);
                URL u = new URL(url);
                URLConnection uc = u.openConnection();

                uc.setConnectTimeout(ipInfo.httpTimeout);
                uc.setReadTimeout(ipInfo.httpTimeout);
                // No request is read back, so reachable here means only that the connection could
                // be opened within the timeout.
                uc.connect();
                ((HttpURLConnection) uc).disconnect();
                ok = true;
                error = "";
            } catch(IOException iox) {
                iox.printStackTrace();
                error = String.valueOf(iox.getMessage());
            }

            // Reached with ok still false and a non-empty error whenever URL creation, opening or
            // connecting threw.
            return new ProbeResult(0L, ok, error, 1, null);
        }

        private ProbeRunner() {
        }

        /**
         * Public entry used to build the static companion with a null marker; it only delegates.
         */
        public ProbeRunner(DefaultConstructorMarker marker) {
            this();
        }
    }
}
