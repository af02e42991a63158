// Stand-in for Flutter's BasicMessageChannel: typed messages on one channel through a MessageCodec.
package io.flutter.plugin.common

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec<T>,
) {
    fun send(message: T?, callback: Reply<T>?) {
        messenger.send(name, codec.encodeMessage(message), callback?.let { reply ->
            BinaryMessenger.BinaryReply { bytes -> reply.reply(codec.decodeMessage(bytes)) }
        })
    }

    fun setMessageHandler(handler: MessageHandler<T>?) {
        messenger.setMessageHandler(name, handler?.let {
            // A handler that throws lets the exception out here, while Flutter's channel logs it
            // and replies null.
            BinaryMessenger.BinaryMessageHandler { bytes, binaryReply ->
                it.onMessage(codec.decodeMessage(bytes), Reply { value -> binaryReply.reply(codec.encodeMessage(value)) })
            }
        })
    }

    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    fun interface Reply<T> {
        fun reply(reply: T?)
    }
}
