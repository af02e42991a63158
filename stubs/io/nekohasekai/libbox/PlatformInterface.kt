// Stand-in for the VPN core (libbox): what the core asks of the platform that hosts it.
package io.nekohasekai.libbox

interface PlatformInterface {
    /** Opens the tun with [options] and returns its file descriptor. */
    fun openTun(options: TunOptions): Int

    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)

    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
}

/** The tun settings of the config: MTU, CIDR addresses and whether all traffic is routed in. */
class TunOptions(val mtu: Int, val addresses: List<String>, val autoRoute: Boolean)
