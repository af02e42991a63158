package app.vpn.channel

import io.flutter.plugin.common.BasicMessageChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Message handler for the bridge channel. [kind] selects which call on [host] a message runs;
 * each call is launched on the main dispatcher and answers through the given reply.
 */
class BridgeMessageHandler(private val host: TunnelHost, private val kind: Int) : BasicMessageChannel.MessageHandler {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply) {
        // Any kind other than 0 to 4 runs the start-time call.
        when (kind) {
            // The main dispatcher is used because granting permission starts an activity.
            0 -> CoroutineScope(Dispatchers.Main).launch { requestVpnPermission(host, reply) }
            1 -> CoroutineScope(Dispatchers.Main).launch { prepareVpnCall(host, reply) }
            2 -> {
                // Only kind 2 reads the message. Its first element must be a decoded
                // BridgeTunnelConfig, or this cast throws.
                val config = (message as List<*>)[0] as BridgeTunnelConfig
                CoroutineScope(Dispatchers.Main).launch { startTunnelCall(host, config, reply) }
            }
            3 -> CoroutineScope(Dispatchers.Main).launch { stopTunnelCall(host, reply) }
            4 -> CoroutineScope(Dispatchers.Main).launch { getInfoCall(host, reply) }
            else -> CoroutineScope(Dispatchers.Main).launch { getStartTimeCall(host, reply) }
        }
    }
}
