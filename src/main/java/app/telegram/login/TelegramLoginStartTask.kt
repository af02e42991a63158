/*
 * Starts a Telegram OAuth login with PKCE in two hops. A kind-0 task runs on a background thread.
 * It creates a verifier and a state, saves them with the client id and redirect uri to private
 * SharedPreferences, derives the S256 challenge and asks the cross-app endpoint for a link, then
 * posts a kind-1 task carrying that result to the main thread. The kind-1 task first checks that
 * this login is still current in TelegramLoginState and that its activity is alive. It then opens
 * the link or falls back to a Custom Tab web login, and moves the state to LAUNCHED.
 */
package app.telegram.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import common.CrossAppResult
import app.login.LoginErrorHandler
import app.login.LoginState
import app.login.TelegramLoginState
import app.session.PendingLogin
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale

/**
 * One step of the Telegram login.
 * Kind 0 runs off the main thread: it prepares the PKCE data, stores it and asks the cross-app endpoint for a link.
 * Kind 1 runs on the main thread: it opens the Telegram app or falls back to the web login.
 * In kind 0, [scopeText] and [challengeText] hold the client id and the redirect uri.
 */
internal class TelegramLoginStartTask : Function0<Unit> {
    /**
     * 0 routes invoke to crossApp and 1 routes it to web; each constructor fixes the kind, so the
     * untyped fields below are only read by the matching branch.
     */
    val kind: Int
    val host: WeakReference<Activity>
    val scopeText: String
    val challengeText: String
    /**
     * Holds a Context for kind 0 and a PendingLogin for kind 1; crossApp and web cast it to that
     * type, so a mismatched kind would throw ClassCastException.
     */
    val contextRef: Any
    /**
     * Holds the requested scope list for kind 0 and the CrossAppResult for kind 1.
     */
    val result: Any
    val callback: LoginErrorHandler

    constructor(
        clientId: String,
        redirectUri: String,
        context: Context,
        scopes: List<String>,
        host: WeakReference<Activity>,
        callback: LoginErrorHandler,
    ) {
        this.kind = 0
        this.scopeText = clientId
        this.challengeText = redirectUri
        this.contextRef = context
        this.result = scopes
        this.host = host
        this.callback = callback
    }

    /**
     * Here scopeText and challengeText carry the joined scope string and the S256 challenge from
     * kind 0. openWebLogin reuses them, so the web fallback sends the same state and challenge as
     * the cross-app request.
     */
    constructor(
        host: WeakReference<Activity>,
        pending: PendingLogin,
        scope: String,
        challenge: String,
        crossAppResult: CrossAppResult,
        callback: LoginErrorHandler,
    ) {
        this.kind = 1
        this.host = host
        this.contextRef = pending
        this.scopeText = scope
        this.challengeText = challenge
        this.result = crossAppResult
        this.callback = callback
    }

    override fun invoke(): Unit {
        if (this.kind == 0) {
            this.crossApp()
        } else {
            this.web()
        }
    }

    private fun crossApp(): Unit {
        val context: Context = (this.contextRef as Context)
        val requestedScopes: List<String> = (this.result as List<String>)
        // 32 random bytes encode, URL-safe and unpadded, to a 43-character verifier; the 16 state
        // bytes below give 22 characters.
        val verifierBytes: ByteArray = ByteArray(32)
        val secureRandom: SecureRandom = TelegramLoginUtil.secureRandom.value
        secureRandom.nextBytes(verifierBytes)
        val verifier: String = Base64.encodeToString(verifierBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val stateBytes: ByteArray = ByteArray(16)
        secureRandom.nextBytes(stateBytes)
        val state: String = Base64.encodeToString(stateBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val pending: PendingLogin = PendingLogin(this.scopeText, this.challengeText, verifier, state, System.currentTimeMillis())
        val edit: SharedPreferences.Editor = context.getSharedPreferences("9f_vpn_telegram_login", Context.MODE_PRIVATE).edit()
        edit.putString("client_id", pending.clientId)
        edit.putString("redirect_uri", pending.redirectUri)
        edit.putString("code_verifier", pending.codeVerifier)
        edit.putString("state", pending.state)
        edit.putLong("created_at", pending.createdAt)
        // commit writes synchronously, which is acceptable off the main thread, so the verifier
        // and state are stored before the request is made and before the app or browser opens.
        edit.commit()
        // The challenge is the SHA-256 of the verifier's encoded text, not of the raw random
        // bytes; the 32-byte digest also encodes to 43 characters.
        val hashedVerifier: ByteArray = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8))
        val challenge: String = Base64.encodeToString(hashedVerifier, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // The set keeps insertion order and drops duplicates, with openid always first: ["
        // profile", "", "openid", "phone "] becomes "openid profile phone".
        val rawScopes: LinkedHashSet<String> = linkedSetOf("openid")
        val iterator: Iterator<*> = requestedScopes.iterator()
        while (iterator.hasNext()) {
            val item: String = (iterator.next() as String)
            val scope: String = item.trim()
            if (scope.length > 0) {
                rawScopes.add(scope)
            }
        }
        val requestedScope: String = rawScopes.joinToString(" ")
        val uriBuilder: Uri.Builder = Uri.parse(TelegramLoginUtil.oauthOrigin + "/crossapp").buildUpon()
        // android_sdk=1 appears only on this cross-app request, not on the web login URL.
        val requestUri: String = uriBuilder.appendQueryParameter("client_id", pending.clientId).appendQueryParameter("response_type", "code").appendQueryParameter("scope", requestedScope).appendQueryParameter("redirect_uri", pending.redirectUri).appendQueryParameter("state", pending.state).appendQueryParameter("android_sdk", "1").appendQueryParameter("code_challenge", challenge).appendQueryParameter("code_challenge_method", "S256").build().toString()
        // fetchCrossAppResult blocks this background thread until the request finishes or times
        // out. Only then is the kind-1 task posted, so the main thread never waits on the network.
        TelegramLoginUtil.postToMainThread(TelegramLoginStartTask(this.host, pending, requestedScope, challenge, this.fetchCrossAppResult(requestUri), this.callback))
    }

    /**
     * Maps each outcome to a CrossAppResult instead of throwing. A non-200 status gives
     * FailureResult with up to 200 characters of the error body, a JSON error field gives
     * CrossAppRejected, and a tg or https url gives TelegramAppLink. A missing url or any other
     * url gives FailureResult.
     */
    private fun fetchCrossAppResult(url: String): CrossAppResult {
        var connection: HttpURLConnection? = null
        try {
            val conn: HttpURLConnection = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setConnectTimeout(8000)
            conn.setReadTimeout(10000)
            conn.setUseCaches(false)
            conn.setRequestProperty("Accept", "application/json")
            // Kept for the finally block, which disconnects it on every exit once it is set.
            connection = conn
            val status: Int = conn.getResponseCode()
            if (status != 200) {
                val errorStream: InputStream? = conn.getErrorStream()
                val errorText: String
                if (errorStream == null) {
                    errorText = ""
                } else {
                    val reader: InputStreamReader = InputStreamReader(errorStream, Charsets.UTF_8)
                    val buffered: BufferedReader = BufferedReader(reader, DEFAULT_BUFFER_SIZE)
                    errorText = buffered.use { it.readText() }
                }
                return FailureResult("HTTP " + status + ": " + errorText.take(200))
            } else {
                val responseText = conn.getInputStream().reader(Charsets.UTF_8).buffered(DEFAULT_BUFFER_SIZE).use { inputStream ->
                    inputStream.readText()
                }

                val error: String? = TelegramLoginUtil.parseError(responseText)
                if (error != null) {
                    return CrossAppRejected(error)
                }
                val tgUrl: String = TelegramLoginUtil.parseTgUrl(responseText) ?: return FailureResult("No tg_url in response")
                val scheme: String? = Uri.parse(tgUrl).getScheme()?.lowercase(Locale.ROOT)
                return if (scheme == "tg" || scheme == "https") TelegramAppLink(tgUrl) else FailureResult("Unexpected tg_url scheme: $scheme")
            }
        } catch (e: IOException) {
            return NetworkFailure(TelegramLoginUtil.describeThrowable(e))
        } catch (e: Exception) {
            return FailureResult(TelegramLoginUtil.describeThrowable(e))
        } finally {
            connection?.disconnect()
        }
    }

    private fun web(): Unit {
        val pending: PendingLogin = (this.contextRef as PendingLogin)
        val lookup: CrossAppResult = (this.result as CrossAppResult)
        val activity: Activity? = this.host.get()
        // The generation captured by the callback must still match the global one, the state must
        // still be STARTING and a reply must still be pending. Any difference means a newer login
        // or a cancel ran during the lookup, so this task reports cancelled and opens nothing.
        val currentGeneration: Int = this.callback.generation
        val generationChanged: Boolean = (currentGeneration != TelegramLoginState.generation)
        val stateIsStale: Boolean = (TelegramLoginState.state != LoginState.STARTING)
        val replyIsGone: Boolean = (TelegramLoginState.pendingReply == null)
        if (generationChanged || stateIsStale || replyIsGone) {
            this.callback.onError(LoginError("cancelled", "login superseded before launch"))
            return
        }
        // The WeakReference lets the activity be collected during the lookup; only a live activity
        // can start the intent.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            this.callback.onError(LoginError("cancelled", "host activity is gone"))
            return
        }
        if (this.tryCrossApp(activity, lookup, currentGeneration)) {
            return
        }
        this.openWebLogin(activity, pending, currentGeneration)
    }

    /** Returns true when the cross-app result was handled, false when the web login should be opened. */
    private fun tryCrossApp(activity: Activity, lookup: CrossAppResult, currentGeneration: Int): Boolean {
        // If launching the link throws, for example ActivityNotFoundException when nothing handles
        // tg:, the method returns false and web() opens the web login instead of failing.
        if (lookup is TelegramAppLink) {
            val resolved: Uri = Uri.parse(lookup.url)
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, resolved))
            } catch (e: Exception) {
                Log.i("Acme/TelegramLogin", "open Telegram app failed: ${e.javaClass.simpleName}")
                return false
            }
            this.markLaunched(currentGeneration)
            return true
        } else if (lookup is NetworkFailure) {
            this.callback.onError(LoginError("network", lookup.message))
            return true
        } else if (lookup is CrossAppRejected) {
            this.callback.onError(LoginError("failed", "crossapp rejected: ${lookup.message}"))
            return true
        } else if (lookup is FailureResult) {
            Log.w("Acme/TelegramLogin", "crossapp failed, falling back to web login: ${lookup.message}")
            return false
        } else {
            throw NoWhenBranchMatchedException()
        }
    }

    private fun openWebLogin(activity: Activity, pending: PendingLogin, currentGeneration: Int): Unit {
        // Uses the scope and challenge computed in kind 0, so the challenge matches the verifier
        // stored in preferences.
        val uri: Uri = Uri.parse(TelegramLoginUtil.oauthOrigin + "/auth").buildUpon().appendQueryParameter("client_id", pending.clientId).appendQueryParameter("response_type", "code").appendQueryParameter("scope", this.scopeText).appendQueryParameter("redirect_uri", pending.redirectUri).appendQueryParameter("state", pending.state).appendQueryParameter("code_challenge", this.challengeText).appendQueryParameter("code_challenge_method", "S256").build()
        try {
            val builder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
            builder.setShowTitle(true)
            val customTabsIntent: CustomTabsIntent = builder.build()
            customTabsIntent.intent.setData(uri)
            // If no browser can take the Custom Tab intent, the exception becomes a failed error
            // and the state stays STARTING.
            activity.startActivity(customTabsIntent.intent, customTabsIntent.startAnimationBundle)
        } catch (e: Exception) {
            Log.w("Acme/TelegramLogin", "open web login failed: ${TelegramLoginUtil.describeThrowable(e)}")
            this.callback.onError(LoginError("failed", "No browser available for Telegram web login"))
            return
        }
        this.markLaunched(currentGeneration)
    }

    /** Moves the login from STARTING to LAUNCHED unless a newer login took over meanwhile. */
    private fun markLaunched(currentGeneration: Int): Unit {
        // Only a STARTING state of the same generation is promoted; any other state, or a newer
        // generation, is left untouched.
        if (currentGeneration == TelegramLoginState.generation) {
            if (TelegramLoginState.state == LoginState.STARTING) {
                TelegramLoginState.state = LoginState.LAUNCHED
            }
        }
    }

}
