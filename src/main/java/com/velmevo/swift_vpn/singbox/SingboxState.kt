/*
 * Process-wide holder of the tunnel status, its connect time and the last error. After each update
 * it notifies listeners with a snapshot. The fields are volatile and set only through update,
 * while the listener set is guarded by its own lock.
 */
package com.velmevo.swift_vpn.singbox

import app.vpn.channel.BridgeTunnelStatus
import app.vpn.channel.BridgeTunnelStatusInfo

object SingboxState {

    private val listeners = mutableSetOf<(BridgeTunnelStatusInfo) -> Unit>()

    @Volatile
    var status: BridgeTunnelStatus = BridgeTunnelStatus.DISCONNECTED
        private set

    @Volatile
    var startTimeSeconds: Double? = null
        private set

    @Volatile
    var lastError: String? = null
        private set

    fun addListener(listener: (BridgeTunnelStatusInfo) -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: (BridgeTunnelStatusInfo) -> Unit) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    fun update(status: BridgeTunnelStatus, lastError: String? = null) {
        this.status = status
        when (status) {
            BridgeTunnelStatus.CONNECTED -> {
                // Epoch seconds as a Double; for example, 1500 ms gives 1.5.
                startTimeSeconds = System.currentTimeMillis() / 1000.0
                this.lastError = null
            }

            BridgeTunnelStatus.DISCONNECTED -> {
                startTimeSeconds = null
                // A disconnect always overwrites the error, clearing it when none is passed.
                this.lastError = lastError
            }

            else -> {
                // Other states keep the previous error unless a new one is given.
                if (lastError != null) this.lastError = lastError
            }
        }
        val snapshot = getInfo()
        // Listeners run on a copy outside the lock, so they may add or remove listeners, and one
        // that throws does not stop the rest.
        val copy = synchronized(listeners) { listeners.toList() }
        copy.forEach {
            runCatching { it.invoke(snapshot) }
        }
    }

    fun getInfo(): BridgeTunnelStatusInfo = BridgeTunnelStatusInfo(
        status = status,
        startTimeSeconds = startTimeSeconds,
        lastError = lastError
    )
}
