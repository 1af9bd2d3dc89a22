/*
 * Tests WebCheck and probeAuthRealm against real sockets on loopback port 80. One test runs an
 * HTTP server and checks availability before and after the server stops. The other binds a socket
 * that never answers and expects an empty realm. Each bind uses a random 127.x.y.z address so that
 * two port-80 binds rarely collide.
 */
package app.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ThreadLocalRandom;

public class WebCheckTest {

    /**
     * WebCheck asks port 80, so the listener takes port 80 of a loopback address of its own
     * (binding below 1024 needs root, as the tests run here and in CI).
     */
    @Test
    public void availableWhileAWebServerAnswersOnPort80AndNotOnceItIsClosed() throws Exception {
        String address = randomLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(address, 80), 0);
        server.createContext("/", exchange -> {
            // Any HTTP reply is enough for isAvailable to be true, even this 404 that has no body
            // (length -1).
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            assertTrue(new WebCheck(address).isAvailable());
        } finally {
            server.stop(0);
        }
        WebCheck closed = new WebCheck(address);
        assertFalse(closed.isAvailable());
        assertEquals("", closed.getMacAddress());
    }

    @Test(timeout = 10000)
    public void authRealmProbeOfAWebServerThatNeverAnswersEndsEmpty() throws Exception {
        // The socket is bound but nothing ever accepts from it, so a connection can complete yet
        // no byte arrives; the test's 10-second timeout fails it if the probe waits forever.
        try (ServerSocket silent = new ServerSocket()) {
            silent.bind(new InetSocketAddress(randomLoopbackAddress(), 80));
            assertEquals("", DeviceHeuristicsKt.probeAuthRealm(silent.getInetAddress().getHostAddress(), 500));
        }
    }

    private static String randomLoopbackAddress() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The first and last octets stay in 1..254 because nextInt's upper bound is exclusive; the
        // middle octet is anywhere in 0..255.
        return "127." + random.nextInt(1, 255) + "." + random.nextInt(0, 256) + "." + random.nextInt(1, 255);
    }
}
