/*
 * Replies to a channel message with SingboxState.getInfo() in a one-element list, or with
 * wrapError's list if that call throws.
 */
package app.vpn.channel

import com.velmevo.swift_vpn.singbox.SingboxState
import io.flutter.plugin.common.BasicMessageChannel

class GetInfoCall(private val activity: TunnelHost, private val reply: BasicMessageChannel.Reply<Any?>) {
    suspend fun run() {
        val wrapped: List<Any?> = try {
            listOf(
                SingboxState.getInfo()
            )
        } catch (e: Throwable) {
            wrapError(e)
        }
        reply.reply(wrapped)
    }
}
