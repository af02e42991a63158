// Stand-in for the VPN core (libbox): the core's listener for the platform's default interface.
package io.nekohasekai.libbox

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}
