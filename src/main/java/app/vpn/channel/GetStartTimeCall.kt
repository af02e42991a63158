/*
 * Replies to a channel message with SingboxState.startTimeSeconds in a one-element list; any
 * Throwable raised while reading it is sent as wrapError's list instead.
 */
package app.vpn.channel

import com.velmevo.swift_vpn.singbox.SingboxState
import io.flutter.plugin.common.BasicMessageChannel

class GetStartTimeCall(private val activity: TunnelHost, private val reply: BasicMessageChannel.Reply<Any?>) {
    suspend fun run() {
        val wrapped: List<Any?> = try {
            listOf(
                SingboxState.startTimeSeconds
            )
        } catch (e: Throwable) {
            wrapError(e)
        }
        reply.reply(wrapped)
    }
}
