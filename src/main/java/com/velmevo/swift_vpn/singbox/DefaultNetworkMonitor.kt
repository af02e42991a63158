/*
 * Tracks the device's internet-capable network through ConnectivityManager callbacks. It reports
 * that network's interface name, index and metered state to a libbox InterfaceUpdateListener.
 * Callbacks only record the network and queue a report on a single background thread, because a
 * report may poll with sleeps. setListener instead reports on the caller's thread, and reportLock
 * serializes all reports. start and stop are synchronized and repeat-safe through registered, and
 * stop clears the tracked network.
 */
package com.velmevo.swift_vpn.singbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface
import java.util.concurrent.Executors

class DefaultNetworkMonitor(context: Context) {

    private val connectivity: ConnectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val reporter = Executors.newSingleThreadExecutor()

    @Volatile
    private var listener: InterfaceUpdateListener? = null

    @Volatile
    private var network: Network? = null

    /**
     * Guarded by the instance monitor through the synchronized start and stop.
     */
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Any available network becomes the tracked one; callbacks for other networks are
            // ignored until it is lost.
            this@DefaultNetworkMonitor.network = network
            reportAsync()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            if (network == this@DefaultNetworkMonitor.network) reportAsync()
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            if (network == this@DefaultNetworkMonitor.network) reportAsync()
        }

        override fun onLost(network: Network) {
            // Only losing the tracked network clears it; the next report then sends the no-network
            // values.
            if (network == this@DefaultNetworkMonitor.network) {
                this@DefaultNetworkMonitor.network = null
                reportAsync()
            }
        }
    }

    private val request = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        .build()

    private val reportLock = Any()

    fun setListener(listener: InterfaceUpdateListener?) {
        this.listener = listener
        if (listener != null) {
            report()
        }
    }

    @Synchronized
    fun start() {
        if (registered) return
        // Seeded before registering so a report made before the first callback still has a
        // network.
        network = connectivity.activeNetwork
        try {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                    connectivity.registerBestMatchingNetworkCallback(request, callback, mainHandler)
                }

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                    // requestNetwork can throw SecurityException when the app lacks the needed
                    // permission; the default-network callback is used instead.
                    try {
                        connectivity.requestNetwork(request, callback, mainHandler)
                    } catch (_: SecurityException) {
                        connectivity.registerDefaultNetworkCallback(callback, mainHandler)
                    }
                }

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    connectivity.registerDefaultNetworkCallback(callback, mainHandler)
                }

                else -> {
                    // Below API 26 no handler is given, so callbacks arrive on the system's own
                    // callback thread.
                    connectivity.registerDefaultNetworkCallback(callback)
                }
            }
            // Set only after registration succeeds, so a failed start can be retried.
            registered = true
        } catch (e: Exception) {
            Log.e(TAG, "register network callback failed", e)
        }
    }

    @Synchronized
    fun stop() {
        if (!registered) return
        // Unregister failures are ignored; the state is reset regardless.
        runCatching { connectivity.unregisterNetworkCallback(callback) }
        registered = false
        network = null
    }

    private fun reportAsync() {
        // runCatching drops a task the executor refuses, so a callback never throws.
        runCatching { reporter.execute { report() } }
    }

    private fun report() {
        synchronized(reportLock) {
            reportLocked()
        }
    }

    private fun reportLocked() {
        // With no listener set, nothing is reported.
        val l = listener ?: return
        val net = network
        if (net == null) {
            // No network is reported as an empty name with index -1.
            l.updateDefaultInterface("", -1, false, false)
            return
        }
        // The interface of a new network may not be up yet, so poll it a few times.
        repeat(10) {
            val linkProperties = connectivity.getLinkProperties(net)
            val interfaceName = linkProperties?.interfaceName
            if (interfaceName != null) {
                // A lookup that throws and a missing interface both count as not ready and lead to
                // a retry.
                val idx = runCatching { NetworkInterface.getByName(interfaceName)?.index }.getOrNull()
                if (idx != null) {
                    val caps = connectivity.getNetworkCapabilities(net)
                    // Metered when capabilities are known and lack NOT_METERED; unknown
                    // capabilities count as not expensive.
                    val isExpensive = caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                    l.updateDefaultInterface(interfaceName, idx, isExpensive, false)
                    Log.d(TAG, "default interface: $interfaceName ($idx)")
                    return
                }
            }
            // Ten tries 100 ms apart bound the wait to roughly one second while holding
            // reportLock, which delays any other report.
            Thread.sleep(100)
        }
        // Gives up without calling the listener, which keeps its previous interface.
        Log.w(TAG, "default network has no usable interface yet")
    }

    companion object {
        private const val TAG = "9F_VPN/NetMonitor"
    }
}
