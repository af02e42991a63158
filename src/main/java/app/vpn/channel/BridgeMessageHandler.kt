package app.vpn.channel

import io.flutter.plugin.common.BasicMessageChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Message handler for the bridge channel. [kind] selects which call on [host] a message runs;
 * each call is launched on the main dispatcher and answers through the given reply.
 */
class BridgeMessageHandler(private val host: TunnelHost, private val kind: Int) : BasicMessageChannel.MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        // Any kind other than 0 to 4 runs the start-time call.
        when (kind) {
            // The main dispatcher is used because granting permission starts an activity.
            0 -> CoroutineScope(Dispatchers.Main).launch { requestVpnPermission(host, reply) }
            1 -> CoroutineScope(Dispatchers.Main).launch { PrepareVpnCall(host, reply).run() }
            2 -> {
                // Only kind 2 reads the message. Its first element must be a decoded
                // BridgeTunnelConfig, or this cast throws.
                val config = (message as List<*>)[0] as BridgeTunnelConfig
                CoroutineScope(Dispatchers.Main).launch { StartTunnelCall(host, config, reply).run() }
            }
            3 -> CoroutineScope(Dispatchers.Main).launch { StopTunnelCall(host, reply).run() }
            4 -> CoroutineScope(Dispatchers.Main).launch { GetInfoCall(host, reply).run() }
            else -> CoroutineScope(Dispatchers.Main).launch { GetStartTimeCall(host, reply).run() }
        }
    }
}
