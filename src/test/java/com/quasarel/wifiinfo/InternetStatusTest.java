/*
 * Tests the internet status tab and its scan classes against a local HTTPS responder, so no
 * outside host is reached. LocalHttps makes a key pair with the JDK's keytool and builds one TLS
 * context that both serves and trusts that certificate. It then installs a process-wide
 * ProxySelector and HttpsURLConnection socket factory, so requests for its names tunnel to its
 * loopback CONNECT proxy. close puts both defaults back. Each test opens a MainScreen and a
 * LocalHttps in one try-with-resources, so the global settings are undone even when an assertion
 * fails, and the body field sets what every answered request returns.
 */
package com.quasarel.wifiinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quasarel.wifiinfo.MainScreen.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TabHost;

import com.quasarel.wifiinfo.gui.TextProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.internet.ScanExecutor;
import app.internet.Service;
import app.internet.ServiceArrayAdapter;
import app.internet.ServiceListener;
import app.internet.StatusUpdate;

/**
 * The internet status tab. No outside host is reached: HTTPS to the names a test serves goes
 * through a local CONNECT proxy that answers itself with a certificate the test trusts. The JDK's
 * TLS serves both ends, so Robolectric's Conscrypt provider is left out.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InternetStatusTest {

    @Test
    public void tabScanEndsEveryRowAndFillsThePublicAddressOnAnAnswerOnly() throws Exception {
        // Resources close in reverse order, so LocalHttps restores the proxy and socket factory
        // before the activity is torn down.
        try (MainScreen screen = new MainScreen(); LocalHttps https = new LocalHttps("checkip.amazonaws.com")) {
            // The tab reads this body as the public address; the label checks below show it
            // without the trailing newline.
            https.body = "127.0.0.1\n";
            ((TabHost) screen.activity.findViewById(R.id.tabHost)).setCurrentTab(5);
            // The glossary button is disabled while a scan runs and enabled again when it ends, so
            // waiting on isEnabled waits for the whole scan that switching to the tab started.
            Button button = screen.activity.findViewById(R.id.button_wifi_glossary);
            assertFalse(button.isEnabled());
            MainScreen.waitUntil(button::isEnabled, 40000);
            ListView list = screen.activity.findViewById(R.id.internet_list);
            // The tab lists eight services, and every one must have ended before the button came
            // back.
            assertEquals(8, list.getAdapter().getCount());
            // No outside name resolves here, so every probe fails with the resolver's message.
            for (int i = 0; i < 8; i++) {
                // A null convertView makes the adapter build a fresh row from the current Service
                // state.
                View row = list.getAdapter().getView(i, null, list);
                assertEquals("failed", text(row, R.id.internetStatusView));
                // Each failure text starts with "Failed: " followed by the row's own title, so
                // every row reports its own host.
                assertTrue(text(row, R.id.internetExtra).startsWith("Failed: " + text(row, R.id.internetTitle)));
            }
            // The bar reads finished/total, so 8/8 means no probe was left running.
            assertEquals("8/8", ((TextProgressBar) screen.activity.findViewById(R.id.internet_progress)).getText());
            assertEquals("Public IP: 127.0.0.1", text(screen.activity.getWindow().getDecorView(), R.id.public_ip_label));
            assertEquals("Host name: localhost", text(screen.activity.getWindow().getDecorView(), R.id.public_host_label));

            // An empty body is no answer, so the rescan must keep the earlier address rather than
            // clear it.
            https.body = "";
            // The same button starts a rescan and is disabled again until that scan ends.
            button.performClick();
            assertFalse(button.isEnabled());
            MainScreen.waitUntil(button::isEnabled, 40000);
            assertEquals("Public IP: 127.0.0.1", text(screen.activity.getWindow().getDecorView(), R.id.public_ip_label));
        }
    }

    @Test
    public void probeOfThisMachineIsFastAndItsRowPingsAndAnUnknownNameFailsWithItsMessage() throws Exception {
        // Only localhost goes through the local proxy; nowhere.invalid is not a served name, so it
        // connects directly and fails at name resolution.
        try (MainScreen screen = new MainScreen(); LocalHttps https = new LocalHttps("localhost")) {
            ArrayList<Service> services = new ArrayList<>(Arrays.asList(new Service("localhost", "L"), new Service("nowhere.invalid", "N")));
            // The results are read as soon as scanServices returns, so the test relies on the
            // Service objects already being updated by then; the listener callbacks are ignored.
            new ScanExecutor(new ServiceListener() {
                @Override
                public void onServiceStatus(StatusUpdate update) {
                }

                @Override
                public void onServiceComplete(StatusUpdate update) {
                }
            }).scanServices(services);
            // The adapter is built over the same list the scan filled.
            ServiceArrayAdapter adapter = new ServiceArrayAdapter(screen.activity, R.layout.service_row, services, "light");
            View local = adapter.getView(0, null, new FrameLayout(screen.activity));
            // The LocalHttps constructor already made one exchange, so this probe times only its
            // own connection and is rated fast.
            assertEquals("fast", text(local, R.id.internetStatusView));
            assertEquals("IP: 127.0.0.1", text(local, R.id.internetExtra2));
            // The HTTPS time is shown as whole milliseconds.
            assertTrue(text(local, R.id.internetTitleSecond).matches("HTTPS: \\d+ ms"));
            View unknown = adapter.getView(1, null, new FrameLayout(screen.activity));
            assertEquals("failed", text(unknown, R.id.internetStatusView));
            assertTrue(text(unknown, R.id.internetExtra).startsWith("Failed: nowhere.invalid"));

            // The row's button pings the host; a ProgressDialog shows first, so the wait runs
            // until a different dialog is the latest one.
            local.findViewById(R.id.buttonScanServices).performClick();
            MainScreen.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000);
            AlertDialog ping = ShadowAlertDialog.getLatestAlertDialog();
            // All three pings to this machine must be answered.
            assertTrue(shadowOf(ping).getMessage().toString().contains("3 packets transmitted, 3 received"));
        }
    }

    /**
     * Sends HTTPS for the given names to a local CONNECT proxy, which answers each request itself
     * over TLS with a fresh self-signed certificate for those names, trusted while this is open.
     */
    static class LocalHttps implements AutoCloseable {
        /**
         * volatile because connection threads read it while the test thread changes it between
         * scans.
         */
        volatile String body = "";
        /**
         * Port 0 takes any free port, and binding to loopback keeps the proxy local; like the two
         * saved defaults below, it is set up before the constructor body runs.
         */
        private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        private final ProxySelector previousSelector = ProxySelector.getDefault();
        private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

        LocalHttps(String... names) throws Exception {
            // The keystore goes into a new temporary directory, so a leftover file cannot clash.
            Path keyStoreFile = Files.createTempDirectory("https").resolve("key.p12");
            char[] password = "secret".toCharArray();
            // Uses keytool from the running JDK; CN is the first name and SAN lists every name, so
            // names {"a", "b"} give "SAN=dns:a,dns:b". inheritIO shows keytool's output in the
            // test log.
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "local", "-keyalg", "EC", "-dname", "CN=" + names[0], "-validity", "2",
                    "-ext", "SAN=dns:" + String.join(",dns:", names), "-storetype", "PKCS12",
                    "-keystore", keyStoreFile.toString(), "-storepass", "secret").inheritIO().start();
            // A nonzero exit fails here, before the missing keystore would be loaded.
            assertEquals(0, keytool.waitFor());
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = Files.newInputStream(keyStoreFile)) {
                keys.load(in, password);
            }
            // The trust store holds only the new certificate, so the client side accepts this
            // certificate and no other.
            KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
            trusted.load(null, null);
            trusted.setCertificateEntry("local", keys.getCertificate("local"));
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(trusted);
            // One SunJSSE context serves the proxy's TLS sockets and is also the client default,
            // which is why Conscrypt is turned off for the class.
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

            // Each accepted socket gets its own daemon thread, so a probe that never sends a
            // request does not hold up the next one; accept throws once close shuts the server,
            // which ends the loop.
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        Thread connection = new Thread(() -> answer(socket, tls.getSocketFactory()));
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            // An HTTP-type proxy makes HttpsURLConnection send CONNECT to this address and then
            // run TLS inside the tunnel.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress());
            List<String> served = Arrays.asList(names);
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Only served hosts use the proxy; any other host, including a null one,
                    // connects directly.
                    return Arrays.asList(served.contains(uri.getHost()) ? proxy : Proxy.NO_PROXY);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            // Every HttpsURLConnection made after this, including the app's, uses this context
            // until close.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            // A first exchange loads the TLS classes, so a timed probe measures its connection alone.
            new URL("https://" + names[0] + "/").openStream().close();
        }

        /**
         * Reads the CONNECT head, confirms the tunnel, then takes the server side of TLS on the
         * same socket. The 5-second timeout ends the thread when a probe only connects, because
         * the timeout is an IOException.
         */
        private void answer(Socket socket, SSLSocketFactory factory) {
            try (Socket tunnel = socket) {
                tunnel.setSoTimeout(5000);
                readHead(tunnel.getInputStream());
                tunnel.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // This overload makes a server-mode socket; null means no bytes were read ahead,
                // which holds because readHead takes the CONNECT head one byte at a time.
                Socket tls = factory.createSocket(tunnel, null, true);
                // A probe only connects, so a request may never come.
                readHead(tls.getInputStream());
                // The body is read once, so the length and the content come from the same value
                // even if a test changes it meanwhile.
                byte[] content = body.getBytes(StandardCharsets.US_ASCII);
                // Content-Length is the byte count, so an empty body sends Content-Length: 0.
                tls.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n\r\n" + body)
                        .getBytes(StandardCharsets.US_ASCII));
                // autoClose was true, so closing the TLS socket closes the tunnel too.
                tls.close();
            } catch (IOException ended) {
                // the client went away or sent nothing more
            }
        }

        /**
         * Reads single bytes up to the blank line so nothing past the head is taken from the
         * stream; end of stream before that throws.
         */
        private static void readHead(InputStream in) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("closed");
                }
                head.write(b);
            }
        }

        /**
         * Puts back the selector and factory saved at construction, then closes the server, which
         * makes the acceptor thread return.
         */
        @Override
        public void close() throws IOException {
            ProxySelector.setDefault(previousSelector);
            HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
            server.close();
        }
    }
}
