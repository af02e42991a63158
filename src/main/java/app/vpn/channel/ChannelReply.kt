/*
 * Turns a Flutter channel reply into the result of a suspended call: success resumes with Unit,
 * and every other reply resumes with a BridgeTunnelError.
 */
package app.vpn.channel

import io.flutter.plugin.common.BasicMessageChannel
import kotlinx.coroutines.CancellableContinuation

/** Resumes [continuation] with the outcome of a message sent on [channelName]. */
class ChannelReply(private val continuation: CancellableContinuation<Unit>, private val channelName: String) :
    BasicMessageChannel.Reply<Any?> {
    override fun reply(message: Any?) {
        // A reply that is not a list means nothing answered on the channel, and it is reported as
        // channel-error.
        if (message !is List<*>) {
            continuation.resumeWith(
                Result.failure(
                    BridgeTunnelError(
                        "channel-error",
                        "Unable to establish connection on channel: '$channelName'.",
                        "",
                    ),
                ),
            )
            return
        }
        // A list with more than one element holds an error's code, message and details, while a
        // shorter list means success.
        if (message.size > 1) {
            continuation.resumeWith(
                Result.failure(
                    BridgeTunnelError(
                        message[0] as String,
                        message[1] as String,
                        message[2] as String?,
                    ),
                ),
            )
        } else {
            continuation.resumeWith(Result.success(Unit))
        }
    }
}
