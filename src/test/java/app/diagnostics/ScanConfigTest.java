/*
 * Checks ScanConfig.computeRange and isValidIp as pure functions on literal addresses, covering
 * normal subnets, masks that leave no hosts, and input that yields null or false.
 */
package app.diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScanConfigTest {

    @Test
    public void rangeIsTheSubnetOfTheStartIpWithoutNetworkAndBroadcastUnlessWide() {
        assertArrayEquals(new String[]{"127.1.2.1", "127.1.2.2", "127.1.2.3", "127.1.2.4", "127.1.2.5", "127.1.2.6"},
                ScanConfig.computeRange("127.1.2.5", "255.255.255.248", false));
        String[] wide = ScanConfig.computeRange("127.1.2.5", "255.255.255.248", true);
        assertEquals(8, wide.length);
        assertEquals("127.1.2.0", wide[0]);
        assertEquals("127.1.2.7", wide[7]);
        String[] acrossOctets = ScanConfig.computeRange("127.1.3.9", "255.255.254.0", false);
        assertEquals(510, acrossOctets.length);
        assertEquals("127.1.2.1", acrossOctets[0]);
        assertEquals("127.1.3.254", acrossOctets[509]);
    }

    @Test
    public void rangeIsEmptyWithoutHostsAndNullForInputItCannotCompute() {
        // A /32 holds one address and a /31 holds two, so removing network and broadcast leaves
        // zero rather than a negative length; with wide set, the /32 still yields the start
        // address itself.
        assertEquals(0, ScanConfig.computeRange("127.1.2.5", "255.255.255.255", false).length);
        assertEquals(0, ScanConfig.computeRange("127.1.2.5", "255.255.255.254", false).length);
        assertArrayEquals(new String[]{"127.1.2.5"}, ScanConfig.computeRange("127.1.2.5", "255.255.255.255", true));
        assertNull(ScanConfig.computeRange("127.1.2.300", "255.255.255.0", false));
        // A mask whose one-bits are not contiguous gives null, just as a mask of only three octets
        // does, and just as an out-of-range octet in the address does.
        assertNull(ScanConfig.computeRange("127.1.2.5", "255.0.255.0", false));
        assertNull(ScanConfig.computeRange("127.1.2.5", "255.255.255", false));
    }

    @Test
    public void validIpIsFourDecimalNumbersUpTo255() {
        assertTrue(ScanConfig.isValidIp("127.0.0.255"));
        assertFalse(ScanConfig.isValidIp("127.0.0.256"));
        assertFalse(ScanConfig.isValidIp("127.0.0"));
        assertFalse(ScanConfig.isValidIp("127.0.0.1.1"));
        assertFalse(ScanConfig.isValidIp("127..0.1"));
        assertFalse(ScanConfig.isValidIp("localhost"));
        assertFalse(ScanConfig.isValidIp(null));
    }
}
