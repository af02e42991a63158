package app.integrity

import android.content.Context
import app.credentials.tasks.CredentialTaskRunnable
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import android.os.Handler
import android.os.Looper
import app.results.EmptyResult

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

        /** Replies go back to Flutter on the main thread. */
        val mainHandler: Lazy<Handler> = lazy { Handler(Looper.getMainLooper()) }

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
            // If the pool rejects the task, reply at once with the empty result so the Dart call
            // still completes.
            result.success(EmptyResult.VALUE)
        }
    }

}
