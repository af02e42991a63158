/*
 * Passes the bridge tunnel config to the host's startTunnel and replies with its result in a
 * one-element list, or with wrapError's list on failure.
 */
package app.vpn.channel

import io.flutter.plugin.common.BasicMessageChannel

class StartTunnelCall(
    private val activity: TunnelHost,
    private val request: BridgeTunnelConfig,
    private val reply: BasicMessageChannel.Reply<Any?>,
) {
    suspend fun run() {
        val wrapped: List<Any?> = try {
            listOf(activity.startTunnel(request))
        } catch (e: Throwable) {
            wrapError(e)
        }
        reply.reply(wrapped)
    }
}
