/*
 * Sends tunnel status changes from the platform to Dart over a Flutter message channel and reports
 * how the delivery went to a callback. Each call builds a fresh channel on the shared messenger.
 * It then suspends with its continuation handed to ChannelReply and passes the success or the
 * caught failure on.
 */
package tunnel

import app.vpn.channel.BridgeTunnelMessageCodec
import app.vpn.channel.BridgeTunnelStatus
import app.vpn.channel.ChannelReply
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** Calls from the platform into Dart. */
class TunnelHostApi(private val binaryMessenger: BinaryMessenger) {
    /** Tells Dart the tunnel's new [status]; [callback] gets the outcome of the delivery. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun onCoreStateChanged(status: BridgeTunnelStatus, errorMessage: String?, callback: (Result<Unit>) -> Unit) {
        val channelName = "dev.flutter.pigeon.swift_vpn.TunnelHostApi.onCoreStateChanged"
        val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, BridgeTunnelMessageCodec())
        // Unconfined with UNDISPATCHED starts the send on the calling thread at once, so the
        // message goes out before launch returns.
        GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            // runCatching turns an exception thrown during the send or the suspension into a
            // failed Result, and the callback receives it.
            val outcome = runCatching {
                suspendCancellableCoroutine { continuation: CancellableContinuation<Unit> ->
                    channel.send(listOf(status, errorMessage), ChannelReply(continuation, channelName))
                }
            }
            callback(outcome)
        }
    }
}
