// Stand-in for Flutter's BinaryMessenger: byte messages on named channels.
package io.flutter.plugin.common

import java.nio.ByteBuffer

/**
 * Lacks Flutter's send without a reply and the task-queue overloads.
 */
interface BinaryMessenger {
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }
}
