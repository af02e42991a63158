/*
 * Shared helpers for the Telegram login. runInBackground and postToMainThread hop between threads
 * using a lazily created single-thread executor and a main-looper Handler. The object also holds a
 * lazily created SecureRandom, the OAuth origin, and lenient JSON parsers that return null instead
 * of throwing.
 */
package app.telegram.login

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

object TelegramLoginUtil {
    /**
     * A single thread, so background login tasks run one at a time in submission order.
     */
    @JvmField
    val backgroundExecutor: Lazy<ExecutorService> = lazy { Executors.newSingleThreadExecutor() }

    @JvmField
    val mainHandler: Lazy<Handler> = lazy { Handler(Looper.getMainLooper()) }

    /** The origin of the OAuth endpoints; the system property telegram.oauth.origin replaces it. */
    @JvmStatic
    val oauthOrigin: String
        get() = System.getProperty("telegram.oauth.origin") ?: "https://oauth.telegram.org"

    /**
     * Created lazily and reused for every verifier and state.
     */
    @JvmField
    val secureRandom: Lazy<SecureRandom> = lazy { SecureRandom() }

    @JvmStatic
    fun describeThrowable(throwable: Throwable): String {
        // An IOException with message "timeout" gives "IOException: timeout"; a null message
        // leaves the text after the colon empty.
        return throwable.javaClass.simpleName + ": " + (throwable.message ?: "")
    }

    /** Parses [body] as a JSON object, or returns null when it is not one. */
    private fun parseObject(body: String): JSONObject? {
        return runCatching { JSONObject(body) }.getOrNull()
    }

    @JvmStatic
    fun parseError(body: String): String? {
        val root: JSONObject = parseObject(body) ?: return null
        // optString returns empty for a missing key, so a missing or empty error field both yield
        // null; longer values are cut to 200 characters.
        val error: String = root.optString("error")
        if (error.isEmpty()) {
            return null
        }
        return error.take(200)
    }

    @JvmStatic
    fun parseIdToken(body: String): String? {
        // Prefers a non-empty id_token and falls back to the result field: {"result":"abc"} gives
        // "abc".
        val root: JSONObject = parseObject(body) ?: return null
        val idToken: String = root.optString("id_token")
        if (idToken.isNotEmpty()) {
            return idToken
        }
        val result: String = root.optString("result")
        return if (result.isEmpty()) null else result
    }

    @JvmStatic
    fun parseTgUrl(body: String): String? {
        val root: JSONObject = parseObject(body) ?: return null
        val url: String = root.optString("url")
        if (url.isNotEmpty()) {
            return url
        }
        val nested: JSONObject = root.optJSONObject("result") ?: return null
        val nestedUrl: String = nested.optString("url")
        return if (nestedUrl.isNotEmpty()) nestedUrl else null
    }

    @JvmStatic
    fun postToMainThread(task: Function0<Unit>): Unit {
        // Handler.post queues the task on the main looper, so it never runs inline, even when
        // called from the main thread.
        mainHandler.value.post { task.invoke() }
    }

    /**
     * Runs [task] on the background executor. [onError] gets a LoginError on the main thread only
     * when the executor rejects the task.
     */
    @JvmStatic
    fun runInBackground(onError: Function1<LoginError, Unit>, task: Function0<Any?>) {
        val background: Runnable = Runnable {
            task.invoke()
        }
        try {
            backgroundExecutor.value.execute(background)
        } catch (e: RejectedExecutionException) {
            // The error is posted rather than called directly, so onError runs on the main thread
            // whichever thread called runInBackground.
            postToMainThread { onError.invoke(LoginError("failed", describeThrowable(e))) }
        }

    }
}
