// Stand-in for the VPN core (libbox): it parses the sing-box JSON config, opens the tun that its
// tun inbound describes through the platform and follows the default interface while it runs. It
// moves no traffic.
package io.nekohasekai.libbox

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object Libbox {
    /** Parses [configContent]; a config that is not a JSON object fails here. */
    fun newService(configContent: String, platformInterface: PlatformInterface): BoxService =
        BoxService(JSONObject(configContent), platformInterface)
}

class BoxService internal constructor(
    private val config: JSONObject,
    private val platform: PlatformInterface,
) : InterfaceUpdateListener {
    @Volatile
    var defaultInterface: String? = null
        private set

    private var running = false

    fun start() {
        check(!running) { "service already started" }
        val inbounds = config.optJSONArray("inbounds") ?: JSONArray()
        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.getJSONObject(i)
            if (inbound.optString("type") != "tun") continue
            val addresses = inbound.optJSONArray("address") ?: JSONArray().put("172.19.0.1/30")
            val options = TunOptions(
                inbound.optInt("mtu", 9000),
                List(addresses.length()) { addresses.getString(it) },
                inbound.optBoolean("auto_route", false),
            )
            val fd = platform.openTun(options)
            if (fd < 0) throw IllegalStateException("open tun: invalid file descriptor $fd")
        }
        platform.startDefaultInterfaceMonitor(this)
        running = true
    }

    fun close() {
        if (!running) return
        running = false
        platform.closeDefaultInterfaceMonitor(this)
    }

    override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean) {
        defaultInterface = interfaceName.ifEmpty { null }
        Log.i("libbox", "default interface: $interfaceName ($interfaceIndex) expensive=$isExpensive constrained=$isConstrained")
    }
}
