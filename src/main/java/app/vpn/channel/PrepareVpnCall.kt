/*
 * Reports whether VPN permission is already held, replying with true or false in a one-element
 * list.
 */
package app.vpn.channel

import android.net.VpnService
import com.velmevo.swift_vpn.MainActivity
import io.flutter.plugin.common.BasicMessageChannel

class PrepareVpnCall(private val activity: TunnelHost, private val reply: BasicMessageChannel.Reply<Any?>) {
    suspend fun run() {
        val wrapped: List<Any?> = try {
            // No consent intent means VPN permission is already granted
            val intent = VpnService.prepare(activity as MainActivity)
            val granted = intent == null
            listOf(granted)
        } catch (e: Throwable) {
            wrapError(e)
        }
        reply.reply(wrapped)
    }
}
