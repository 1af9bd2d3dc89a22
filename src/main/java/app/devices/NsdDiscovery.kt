/*
 * Finds devices advertising the _http._tcp, _dkapi._tcp and _home-assistant._tcp service types
 * through Android's NsdManager and resolves each found service to its host address. Resolved
 * entries land in a shared list, sorted by DeviceEntry's ordering, from NsdManager's callback
 * thread. findZeroConfName and findZeroConfMac read that list and return an empty string until a
 * matching host has been resolved. startDiscovery registers one discovery listener per service
 * type, and stopDiscovery stops and forgets every listener registered so far.
 */
package app.devices

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import app.diagnostics.DeviceEntry
import com.quasarel.wifiinfo.MainActivity
import java.util.ArrayList
import java.util.Collections

class NsdDiscovery(private val activity: MainActivity) {

    private val zeroConfDetectedHosts = Collections.synchronizedList(ArrayList<DeviceEntry>())

    private val activeListeners = ArrayList<NsdManager.DiscoveryListener>()
    private val serviceTypes = ArrayList<String>()
    private var nsdManager: NsdManager? = null

    /**
     * Binary search is valid only because every insert re-sorts the list; a hit returns the stored
     * service name and a miss gives an empty string.
     */
    fun findZeroConfName(hostToFind: DeviceEntry): String = synchronized(zeroConfDetectedHosts) {
        zeroConfDetectedHosts.binarySearch(hostToFind)
            .takeIf { it >= 0 }
            ?.let { zeroConfDetectedHosts[it].name }
            ?: ""
    }

    /**
     * Scans linearly by address and returns the first match's mac, or an empty string when nothing
     * matches.
     */
    fun findZeroConfMac(hostToFind: DeviceEntry): String = synchronized(zeroConfDetectedHosts) {
        zeroConfDetectedHosts.firstOrNull { it.address == hostToFind.address }
            ?.mac
            ?: ""
    }

    init {
        serviceTypes.add("_http._tcp")
        serviceTypes.add("_dkapi._tcp")
        serviceTypes.add("_home-assistant._tcp")
    }

    private fun createDiscoveryListener() = object : NsdManager.DiscoveryListener {

        override fun onDiscoveryStarted(regType: String) {
        }

        override fun onServiceFound(service: NsdServiceInfo) {
            nsdManager?.resolveService(service, createResolveListener())
        }

        override fun onServiceLost(service: NsdServiceInfo) {
        }

        override fun onDiscoveryStopped(serviceType: String) {
        }

        // A failure for any one service type stops discovery for every registered type.
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            stopDiscovery()
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            stopDiscovery()
        }

    }

    /**
     * A resolved service is kept under its host address, with the service name as its name. A
     * listener serves one resolve only, so each found service gets its own.
     */
    private fun createResolveListener() = object : NsdManager.ResolveListener {

        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            val host = DeviceEntry()
            // A resolved service with no host address is dropped.
            host.address = serviceInfo.host?.hostAddress ?: return
            host.name = serviceInfo.serviceName
            // NsdManager calls back on its own thread, so writes take the list's lock. Sorting
            // after each add keeps findZeroConfName's binary search valid and skips duplicates.
            synchronized(zeroConfDetectedHosts) {
                if (zeroConfDetectedHosts.binarySearch(host) < 0) {
                    zeroConfDetectedHosts.add(host)
                    zeroConfDetectedHosts.sort()
                }
            }
        }
    }

    /**
     * The NsdManager is fetched once and cached; if that fails, nothing starts and the next call
     * tries again. Each call adds a fresh listener per service type, recorded before
     * discoverServices runs, so stopDiscovery also reaches a listener whose registration threw and
     * catches the resulting error.
     */
    fun startDiscovery() {
        if (nsdManager == null) {
            try {
                nsdManager = activity.getSystemService(Context.NSD_SERVICE) as NsdManager
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
        }

        serviceTypes.forEach { serviceType ->

            val discoveryListener = createDiscoveryListener()

            synchronized(activeListeners) {
                activeListeners.add(discoveryListener)
            }

            try {
                nsdManager?.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Does nothing if the manager was never obtained; otherwise asks each listener to stop, then
     * clears the list so a later startDiscovery starts from empty.
     */
    @Synchronized
    fun stopDiscovery() {
        nsdManager?.let { manager ->
            synchronized(activeListeners) {
                activeListeners.forEach { listener ->
                    try {
                        manager.stopServiceDiscovery(listener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                activeListeners.clear()
            }
        }
    }
}
