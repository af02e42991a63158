// Stand-in for the Flutter engine: it runs no Dart, and its messenger loops messages back to the
// handler set on the same channel, where a caller playing Dart (the start command, a test) sits.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger: BinaryMessenger = LoopbackMessenger()
    }

    /** Delivers a message sent on a channel to the handler set on that channel, or replies null. */
    private class LoopbackMessenger : BinaryMessenger {
        private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
            val handler = synchronized(handlers) { handlers[channel] }
            if (handler == null) {
                callback?.reply(null)
            } else {
                handler.onMessage(message, BinaryMessenger.BinaryReply { callback?.reply(it) })
            }
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            synchronized(handlers) {
                if (handler == null) handlers.remove(channel) else handlers[channel] = handler
            }
        }
    }
}
