/*
 * Stops the sing-box VPN service and replies with true, or with false when stopping fails.
 */
package app.vpn.channel

import android.util.Log
import com.velmevo.swift_vpn.MainActivity
import com.velmevo.swift_vpn.singbox.SingboxVpnService
import io.flutter.plugin.common.BasicMessageChannel

class StopTunnelCall(private val activity: TunnelHost, private val reply: BasicMessageChannel.Reply<Any?>) {
    suspend fun run() {
        val wrapped: List<Any?> = try {
            listOf(
                try {
                    Log.d("9F_VPN/MainActivity", "stopTunnel")
                    SingboxVpnService.stop((activity as MainActivity).applicationContext)
                    true
                } catch (e: Exception) {
                    Log.e("9F_VPN/MainActivity", "stopTunnel error", e)
                    false
                }
            )
        } catch (e: Throwable) {
            wrapError(e)
        }
        reply.reply(wrapped)
    }
}
