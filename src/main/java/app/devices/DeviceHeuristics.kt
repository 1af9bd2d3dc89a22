/*
 * Classifies network devices by matching a manufacturer string or DNS host name against fixed
 * token lists, and probes a device directly over TCP and HTTP. Checks that take a host name
 * lowercase both sides, so they ignore case; manufacturer checks use a plain, case-sensitive
 * contains. Only hasPrinterPort and the realm probes touch the network, and they block the calling
 * thread for up to their timeout.
 */
package app.devices

import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

fun hasDkApiHost(dns: String): Boolean = listOf("dkApi").any { dns.lowercase().contains(it.lowercase()) }

/**
 * Case-sensitive substring test, so a manufacturer containing any token counts, e.g. "HTC
 * Corporation", but "samsung electronics" in lower case does not.
 */
fun isPhoneManufacturer(manufacturer: String): Boolean = listOf("Sony Mobile", "OnePlus", "Xiaomi", "LG Electronics (Mobile)",
            "TCT mobile", "Jolla", "Motorola", "Yota", "LG Electronics (Mobile Communications)", "Apple",
            "HTC", "Lenovo Mobile", "BlackBerry", "HUAWEI", "Samsung Electronics", "HMD Global").any { manufacturer.contains(it) }
fun isAppleManufacturer(manufacturer: String): Boolean = manufacturer.contains("Apple")
/**
 * Case-insensitive substring match. Short tokens such as "A52" match anywhere in the name.
 */
fun isPhoneName(dns: String): Boolean = listOf("S20", "S21", "S22", "S23", "S24", "S25", "A52", "A53", "A54", "A55",
            "Pixel", "Xiaomi", "iphone", "Samsung").any { dns.lowercase().contains(it.lowercase()) }

fun isRaspberryManufacturer(manufacturer: String): Boolean = listOf("Raspberry").any { manufacturer.contains(it) }

fun isIntelManufacturer(manufacturer: String): Boolean = listOf("Intel").any { manufacturer.contains(it) }

fun isRouterManufacturer(manufacturer: String): Boolean = listOf("TP-LINK", "Routerboard").any { manufacturer.contains(it) }
/**
 * The tokens match anywhere in the name, not only as a prefix, so a host "my-rt-ac68u" counts.
 */
fun isAsusRouterName(dns: String): Boolean = listOf("RT-", "ROG", "TUF-", "GT-").any { dns.lowercase().contains(it.lowercase()) }

fun isNasManufacturer(manufacturer: String): Boolean = listOf("Synology", "QNAP", "Zyxel").any { manufacturer.contains(it) }
fun isNasHost(dns: String): Boolean = listOf("NAS").any { dns.lowercase().contains(it.lowercase()) }
fun isAmazonManufacturer(manufacturer: String): Boolean = listOf("Amazon").any { manufacturer.contains(it) }
fun isCSeriesHost(dns: String): Boolean = listOf("c100", "c120", "c210", "c310", "c325", "c420", "c425", "c510", "c520")
            .any { dns.lowercase().contains(it.lowercase()) }
fun isLgWebOsHost(dns: String): Boolean = listOf("LGWebOS").any { dns.lowercase().contains(it.lowercase()) }
fun isRobotVacuumHost(dns: String): Boolean = listOf("dreame", "vacuum", "robot")
            .any { dns.lowercase().contains(it.lowercase()) }

/**
 * Reports whether a TCP connection to port 9100 completes within timeout milliseconds; refusal,
 * timeout or an unresolvable address all give false.
 */
fun hasPrinterPort(address: String, timeout: Int): Boolean {
        try {
            val socket = Socket()
            socket.soTimeout = timeout
            socket.connect(InetSocketAddress(address, 9100), timeout)
            socket.close()
            return true
        } catch (e: IOException) {
        }
        return false
    }

fun probeAuthRealm(ipAddress: String, timeout: Int): String = fetchAuthRealm(ipAddress, timeout)

fun fetchAuthRealm(ipAddress: String, timeout: Int): String {
        try {
            val url = URL(String.format("http://%s", ipAddress))
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.connect()
            try {
                val authenticateHeader = conn.getHeaderField("WWW-Authenticate")
                if (authenticateHeader != null) {
                    conn.disconnect()
                    return authenticateHeader.split("=".toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                        .takeIf { it.size == 2 }?.get(1)?.replace("\"", "") ?: ""
                }
            } catch (e: StringIndexOutOfBoundsException) {
                e.printStackTrace()
            } catch (e: Throwable) {
                // Any other throwable releases the connection and then propagates to the caller.
                conn.disconnect()
                throw e
            }
            conn.disconnect()
        } catch (e: IOException) {
        }

        return ""
    }
