package app.devicekey

import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Turns one worker outcome into exactly one success or error reply on the channel.
 */
internal class ResultReplier(
    plugin: DeviceKeyPlugin,
    private val call: MethodCall,
    private val result: MethodChannel.Result,
    private val value: Result<Any?>,
    private val defaultErrorCode: String,
) : Runnable {
    override fun run() {
        val method: String = call.method
        runCatching {
            val failure = value.exceptionOrNull()
            if (failure == null) {
                result.success(value.getOrNull())
            } else {
                val code =
                    (failure as? DeviceKeyException)?.code ?: defaultErrorCode
                // A DeviceKeyException carries the message chosen at the
                // call site; any other throwable is reported in its formatted
                // form under the default error code.
                val reason =
                    if (failure is DeviceKeyException) {
                        failure.message ?: code
                    } else {
                        failure.format()
                    }
                Log.w(DeviceKeyPlugin.TAG, "$method failed: $code $reason")
                result.error(code, reason, null)
            }
        }.onFailure { t ->
            // A reply that cannot be delivered is logged and dropped.
            Log.w(DeviceKeyPlugin.TAG, "$method reply dropped: ${t.format()}")
        }
    }
}
