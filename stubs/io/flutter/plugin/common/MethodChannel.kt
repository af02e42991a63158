// Stand-in for Flutter's MethodChannel. A call travels as [method, arguments] and its answer as
// [value] (success) or [code, message, details] (error); notImplemented answers null.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    private val codec = StandardMessageCodec()

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { bytes, reply ->
                val envelope = codec.decodeMessage(bytes) as List<*>
                it.onMethodCall(MethodCall(envelope[0] as String, envelope[1]), object : Result {
                    override fun success(result: Any?) = reply.reply(codec.encodeMessage(listOf(result)))

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(codec.encodeMessage(listOf(errorCode, errorMessage, errorDetails)))

                    override fun notImplemented() = reply.reply(null)
                })
            }
        })
    }

    /** The Dart side's call: [callback] gets the answer, or notImplemented when no handler answers. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.send(name, codec.encodeMessage(listOf(method, arguments))) { bytes ->
            val envelope = codec.decodeMessage(bytes) as List<*>?
            when {
                callback == null -> {}
                envelope == null -> callback.notImplemented()
                envelope.size == 1 -> callback.success(envelope[0])
                else -> callback.error(envelope[0] as String, envelope[1] as String?, envelope[2])
            }
        }
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
