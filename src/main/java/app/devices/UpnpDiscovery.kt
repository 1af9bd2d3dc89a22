/*
 * Discovers UPnP root devices on the local network via SSDP and records each device's model name
 * under its host address. startScan returns at once; a background task multicasts one M-SEARCH,
 * collects replies until the receive timeout, fetches each reply's LOCATION description over HTTP
 * and takes the modelName from it. Entries go into a synchronized list kept sorted, which
 * findUpnpName searches, so a name appears only after the task has processed its reply.
 */
package app.devices

import android.os.AsyncTask
import app.diagnostics.DeviceEntry
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

class UpnpDiscovery {

    private val upnpDetectedHosts = Collections.synchronizedList(ArrayList<DeviceEntry>())

    fun startScan() {
        // Uses the shared thread-pool executor, so the scan does not queue behind other AsyncTasks
        // on the serial executor.
        SsdpSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "")
    }

    // The list is kept sorted, so lookups use binary search
    fun findUpnpName(hostToFind: DeviceEntry): String = synchronized(upnpDetectedHosts) {
        upnpDetectedHosts.binarySearch(hostToFind)
            .takeIf { it >= 0 }
            ?.let { upnpDetectedHosts[it].name }
            ?: ""
    }

    inner class SsdpSearchTask : AsyncTask<String?, Void?, Int?>() {

        override fun doInBackground(vararg params: String?): Int? {
            return searchDevices(*params)
        }


        /**
         * Returns the text between the first start and the following end, e.g.
         * "<modelName>X1</modelName>" gives "X1". A missing start gives an empty string; a missing
         * end or a null s also yields empty, through an exception that is caught and printed.
         */
        private fun extractBetween(s: String?, start: String?, end: String?): String {
            var content = ""
            try{
                var index = s?.indexOf(start!!)
                if (index != -1) {
                    index = index!!.plus(start!!.length)
                    content = s!!.substring(index, s.indexOf(end!!, index))
                }
            }catch (e: Exception){e.printStackTrace()}

            return content
        }

        private fun extractModelName(s: String?): String = extractBetween(s, "<modelName>", "</modelName>")

        /**
         * Needs the header in exactly this case and spacing; otherwise the empty result makes
         * URL() fail in fetchHostInfo and the reply is skipped.
         */
        private fun extractLocation(s: String?): String = extractBetween(s, "LOCATION: ", "\r\n")

        /**
         * Only the first line holding both modelName tags counts, since extraction runs per line;
         * without one, or on an I/O error, the entry keeps DeviceEntry's defaults and the caller's
         * non-empty check drops it.
         */
        private fun fetchHostInfo(location: String): DeviceEntry {
            val host = DeviceEntry()

            try {
                val url = URL(location)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.doInput = true
                conn.readTimeout = 1000
                conn.connectTimeout = 1000
                conn.connect()
                for (line in BufferedReader(InputStreamReader(conn.inputStream)).readLines()) {
                    val name = extractModelName(line)
                    if (name.isNotEmpty()) {
                        host.name = name
                        host.address = url.host
                        break
                    }
                }

                conn.disconnect()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return host
        }

        protected fun searchDevices(vararg params: String?): Int {
            var socket: DatagramSocket? = null
            try {
                val group = InetAddress.getByName("239.255.255.250")
                val port = 1900
                val service = "upnp:rootdevice"
                val query = ("M-SEARCH * HTTP/1.1\r\n"
                        + "HOST: 239.255.255.250:1900\r\n"
                        + "MAN: \"ssdp:discover\"\r\n"
                        + "MX: 1\r\n"
                        + "ST:" + service + "\r\n"
                        + "\r\n")
                val dgram = query.toByteArray()
                // Binds local UDP port 1900, the source port of the search, so unicast replies
                // arrive on this socket.
                socket = DatagramSocket(InetSocketAddress(port))
                socket.reuseAddress = true
                socket.broadcast = true
                // MX: 1 asks devices to answer within about a second; the loop ends once a full
                // second passes with no packet, and each reply restarts that wait.
                socket.soTimeout = 1000
                val searchPacket = DatagramPacket(dgram, dgram.size, group, port)
                socket.send(searchPacket)

                // Runs until the receive timeout ends the loop with an exception
                while (true) {
                    // Replies longer than 1024 bytes are cut to the buffer size.
                    var data = ByteArray(1024)
                    val pack = DatagramPacket(data, data.size)
                    socket.receive(pack)
                    data = pack.data
                    val received = String(data, 0, pack.length)

                    // Only replies whose first 12 characters read HTTP/1.1 200, in any case, are
                    // used; anything else received is ignored.
                    if (received.length > 12 && received.substring(0, 12).uppercase(Locale.US) == "HTTP/1.1 200") {
                        val host = fetchHostInfo(extractLocation(received))
                        if (host.name.isNotEmpty() && host.address.isNotEmpty()) {
                            synchronized(upnpDetectedHosts) {
                                if (upnpDetectedHosts.binarySearch(host) < 0) {
                                    upnpDetectedHosts.add(host)
                                    upnpDetectedHosts.sort()
                                }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                socket?.close()
            }
            // The result is always 0; discovered devices are reported only through the list.
            return 0
        }
    }

}
