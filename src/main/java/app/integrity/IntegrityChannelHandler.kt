package app.integrity

import android.content.Context
import app.credentials.tasks.CredentialTaskRunnable
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import x2.r_2

/**
 * Flutter method-channel handler that dispatches integrity collection off
 * the platform thread.
 */
class IntegrityChannelHandler(val context: Context) : MethodChannel.MethodCallHandler {
    var channel: MethodChannel? = null

    // Worker pools for collection; their threads are daemons.
    companion object {
        /**
         * Created on first use. Its daemon threads do not keep the process alive.
         */
        val executor by lazy { Executors.newCachedThreadPool { r -> Thread(r, "integrity-fallback").apply { isDaemon = true } } }

        val fallbackExecutor by lazy { Executors.newSingleThreadExecutor { r -> Thread(r, "integrity-collect").apply { isDaemon = true } } }
    }

    /** Routes the `collect` method call and dispatches collection off the platform thread. */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "collect") {
            result.notImplemented()
            return
        }
        try {
            // The runnable runs off the platform thread and is responsible for replying on result.
            executor.execute(CredentialTaskRunnable(this, 23, result))
        } catch (_: RejectedExecutionException) {
            // If the pool rejects the task, reply at once with r_2.a so the Dart call still
            // completes.
            result.success(r_2.a)
        }
    }

}
