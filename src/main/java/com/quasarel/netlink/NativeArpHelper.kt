/*
 * Looks up MAC addresses through a native library loaded when the class initializes, and offers
 * helpers that format MAC bytes as colon-separated hex, test whether a dotted IPv4 string is in a
 * private range, and validate MAC strings.
 */
package com.quasarel.netlink

class NativeArpHelper {
    companion object {
        init {
            System.loadLibrary("arp-table")
        }

        fun formatMac(mac: ByteArray?): String {
            if (mac == null)
                return ""
            val builder = StringBuilder(18)
            for (b in mac) {
                if (builder.isNotEmpty())
                    builder.append(':')
                // Negative bytes print as their unsigned value, so {0x0a, -1} becomes "0a:ff".
                builder.append("%02x".format(b))
            }

            return builder.toString()
        }

        fun isPrivateAddress(ipAddress : String?) : Boolean {
            if (ipAddress.isNullOrEmpty())
                return false

            val parts = ipAddress.split(Regex("\\."))
            if (parts.size != 4)
                return false

            // The private ranges are 10.0.0.0/8, 172.16.0.0/12 and 192.168.0.0/16
            if (parts[0] == "10" || (parts[0] == "172" && parts[1].toIntOrNull() in 16..31)
                || (parts[0] == "192" && parts[1] == "168"))
                return true

            return false
        }

        fun isValidMac(mac: String?): Boolean {
            if (mac.isNullOrEmpty())
                return false

            val parts = mac.split(Regex(":"))
            if (parts.size != 6)
                return false
            if (mac == "00:00:00:00:00:00")
                return false

            // The split above already demands colons, so dash-separated forms never reach this
            // match.
            return Regex("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})\$").matches(mac)
        }
    }

    /**
     * Implemented by the native library; formatMac turns a null result into an empty string.
     */
    external fun getArpMac(arpPrefix : String, ipAddress: Int) : ByteArray?
}
