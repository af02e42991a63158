/*
 * Routes four channel methods to keystore work: each call is wrapped as a closure, run on one
 * single-thread daemon executor shared by every plugin instance, and its outcome is posted back to
 * the main looper, where ResultReplier sends success or error. Because that executor has one
 * thread, generation, signing and deletion run one after another and never overlap. Each method
 * supplies a default error code, which is used when the work throws something without its own
 * code.
 */
package app.devicekey

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.keystore.KeyAttestor
import app.prefs.PrefStore
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Method-channel handler for device-key attestation and signing. Blocking
 * keystore work runs on a worker executor off the platform thread.
 */
class DeviceKeyPlugin(context: Context) : MethodChannel.MethodCallHandler {
    var channel: MethodChannel? = null

    /**
     * Built once per plugin instance; the logger forwards warnings to logcat under TAG.
     */
    internal val keyManager: DeviceKeyStore =
        DeviceKeyStore(
            KeyAttestor(context),
            PrefStore(context),
            Build.VERSION.SDK_INT,
            { msg -> Log.w(TAG, msg) },
        )

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isSupported" ->
                dispatch(call, result, "unsupported") { keyManager.isSupported }

            "generateAndAttest" ->
                dispatch(call, result, "attest_failed") { DeviceKeyTask.Generate(this, call).invoke() }

            "sign" -> dispatch(call, result, "sign_failed") { DeviceKeyTask.Sign(this, call).invoke() }

            "deleteKey" ->
                dispatch(call, result, "key_missing") { DeviceKeyTask.Delete(this, call).invoke() }

            else -> result.notImplemented()
        }
    }

    /**
     * Runs [work] on the worker executor and posts its outcome back as the
     * reply. If the executor rejects the task, the call fails with
     * [defaultErrorCode].
     */
    private fun dispatch(
        call: MethodCall,
        result: MethodChannel.Result,
        defaultErrorCode: String,
        work: () -> Any?,
    ) {
        val task = Runnable {
            // runCatching captures the thrown value, so a failing task still produces a reply
            // instead of killing the worker thread.
            val outcome = runCatching { work() }
            // The reply goes through the main looper because Flutter method-channel results must
            // be delivered on the platform thread.
            Handler(Looper.getMainLooper())
                .post(ResultReplier(this, call, result, outcome, defaultErrorCode))
        }
        try {
            executor.value.execute(task)
        } catch (_: RejectedExecutionException) {
            result.error(defaultErrorCode, "device key worker unavailable", null)
        }
    }

    companion object {
        internal const val TAG = "9F_VPN/DeviceKey"

        private val executor = lazy {
            // Created on the first dispatch; daemon threads do not keep the process alive.
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "9f-device-key").apply { isDaemon = true }
            }
        }

        private val backgroundExecutor = lazy {
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "9f-device-key-bg").apply { isDaemon = true }
            }
        }

        /**
         * Yields null when the call's arguments are not a map or lack the named entry.
         */
        internal fun argument(call: MethodCall, name: String): Any? =
            (call.arguments as? Map<*, *>)?.get(name)
    }
}
