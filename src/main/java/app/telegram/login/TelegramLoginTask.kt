/*
 * Finishes a login from its callback URI by loading a pending login saved in private shared
 * preferences and rejecting it when stale or incomplete. It then checks the callback's state and
 * exchanges the authorization code for an id_token by POSTing a form to
 * TelegramLoginUtil.oauthOrigin + "/token". invoke blocks on network I/O and Thread.sleep. Each
 * return path posts one callback through TelegramLoginUtil.postToMainThread, either to onFailure
 * with a LoginCallbackReason or to onSuccess.
 */
package app.telegram.login

import android.content.Context
import android.net.Uri
import android.util.Log
import app.login.TelegramCallbackHandler
import app.session.PendingLogin
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Implementing Function0<Unit> lets an instance be called as task() or passed where a () -> Unit
 * is expected.
 */
internal class TelegramLoginTask(
    private val context: Context,
    private val callbackUri: Uri,
    private val onFailure: TelegramCallbackHandler,
    private val onSuccess: TelegramCallbackHandler
) : Function0<Unit> {
    override fun invoke() {
        val prefs = context.getSharedPreferences("9f_vpn_telegram_login", Context.MODE_PRIVATE)

        // A key stored with another type throws ClassCastException, which is treated the same as
        // having no pending login.
        val pending: PendingLogin? = try {
            // A missing created_at reads as 0 and fails the createdAt <= 0 check below.
            val createdAt: Long = prefs.getLong("created_at", 0L)
            // The age is negative when created_at lies in the future: 30 s ahead gives -30000 and
            // is accepted, while 90 s ahead gives -90000 and is rejected.
            val age: Long = System.currentTimeMillis() - createdAt

            val clientId: String? = prefs.getString("client_id", null)
            val redirectUri: String? = prefs.getString("redirect_uri", null)
            val codeVerifier: String? = prefs.getString("code_verifier", null)
            val state: String? = prefs.getString("state", null)

            // A pending login is valid for ten minutes, with one minute of tolerance for clock skew
            if (createdAt <= 0L || age > 600_000L || age < -60_000L ||
                clientId.isNullOrEmpty() || redirectUri.isNullOrEmpty() ||
                codeVerifier.isNullOrEmpty() || state.isNullOrEmpty()
            ) {
                null
            } else {
                PendingLogin(
                    clientId = clientId,
                    redirectUri = redirectUri,
                    codeVerifier = codeVerifier,
                    state = state,
                    createdAt = createdAt
                )
            }
        } catch (e: ClassCastException) {
            null
        }

        // Stale or malformed entries are wiped, but only if something was stored; commit writes
        // synchronously before the callback is posted.
        if (pending == null && prefs.contains("created_at")) {
            prefs.edit().clear().commit()
        }

        // SESSION_EXPIRED covers missing, expired and incomplete logins alike.
        if (pending == null) {
            TelegramLoginUtil.postToMainThread {
                onFailure.handle(LoginCallbackReason.SESSION_EXPIRED, null)
            }
            return
        }

        val incomingState: String? = callbackUri.getQueryParameter("state")
        if (incomingState != null) {
            // The UTF-8 bytes are compared with MessageDigest.isEqual, and any mismatch, including
            // a different length, fails with INVALID_STATE.
            val a = incomingState.toByteArray(Charsets.UTF_8)
            val b = pending.state.toByteArray(Charsets.UTF_8)
            if (!MessageDigest.isEqual(a, b)) {
                TelegramLoginUtil.postToMainThread {
                    onFailure.handle(LoginCallbackReason.INVALID_STATE, null)
                }
                return
            }
        }

        // A matched state clears the stored login at once, so a second callback finds nothing and
        // gets SESSION_EXPIRED; without a state the login stays stored until a success.
        if (incomingState == null) {
            Log.i("ExampleApp/TelegramLogin", "callback has no state, relying on PKCE")
        } else {
            prefs.edit().clear().commit()
        }

        // The error parameter is checked before code, so a callback carrying both reports
        // AUTH_ERROR, with error_description preferred over the bare error value.
        val authError: String? = callbackUri.getQueryParameter("error")
        if (authError != null) {
            val description: String? = callbackUri.getQueryParameter("error_description")
            val message: String = description ?: authError
            TelegramLoginUtil.postToMainThread {
                onFailure.handle(LoginCallbackReason.AUTH_ERROR, message)
            }
            return
        }

        val code: String? = callbackUri.getQueryParameter("code")

        // A blank value such as "code=" counts as missing.
        if (code == null || code.isBlank()) {
            TelegramLoginUtil.postToMainThread {
                onFailure.handle(LoginCallbackReason.MISSING_CODE, null)
            }
            return
        }

        var result: ExchangeResult
        var attempt = 0
        while (true) {
            // The connection is declared outside try so that finally can disconnect it even when a
            // later setup step throws.
            var connection: HttpURLConnection? = null
            val attempted: ExchangeResult = try {
                val urlConnection = URL(TelegramLoginUtil.oauthOrigin + "/token").openConnection() as HttpURLConnection
                connection = urlConnection
                urlConnection.requestMethod = "POST"
                urlConnection.doOutput = true
                urlConnection.connectTimeout = 8000
                urlConnection.readTimeout = 10000
                urlConnection.useCaches = false
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                urlConnection.setRequestProperty("Accept", "application/json")
                urlConnection.setRequestProperty("Connection", "close")

                // Each value is URL-encoded so that an & or = inside it cannot split fields;
                // code_verifier is the PKCE verifier the server checks against its challenge.
                val body = "grant_type=authorization_code&client_id=" +
                    URLEncoder.encode(pending.clientId, "UTF-8") +
                    "&code=" + URLEncoder.encode(code, "UTF-8") +
                    "&redirect_uri=" + URLEncoder.encode(pending.redirectUri, "UTF-8") +
                    "&code_verifier=" + URLEncoder.encode(pending.codeVerifier, "UTF-8")
                OutputStreamWriter(urlConnection.outputStream, Charsets.UTF_8).use { it.write(body) }

                val responseCode = urlConnection.responseCode
                // Any status except 200 fails with code "failed"; a null errorStream yields empty
                // text, and the body is cut to 200 characters.
                if (responseCode != 200) {
                    val errorBody: String =
                        urlConnection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    ExchangeResult.Failure(LoginError("failed", "HTTP $responseCode: ${errorBody.take(200)}"))
                } else {
                    val responseBody = urlConnection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val idToken: String? = TelegramLoginUtil.parseIdToken(responseBody)
                    if (idToken == null) {
                        ExchangeResult.Failure(LoginError("failed", "No id_token in response"))
                    } else {
                        ExchangeResult.Success(idToken)
                    }
                }
            } catch (e: IOException) {
                ExchangeResult.Failure(LoginError("network", TelegramLoginUtil.describeThrowable(e)))
            } catch (e: Exception) {
                ExchangeResult.Failure(LoginError("failed", TelegramLoginUtil.describeThrowable(e)))
            } finally {
                connection?.disconnect()
            }

            // Only network failures are retried, at most twice, with a growing pause
            val isTransient = attempted is ExchangeResult.Failure && attempted.error.code == "network"
            result = attempted

            // There are at most three attempts, with pauses of 800 ms and then 1600 ms.
            if (isTransient && attempt < 2) {
                attempt++
                try {
                    val backoffMs = 800L * attempt
                    Thread.sleep(backoffMs)
                } catch (e: InterruptedException) {
                    // Restoring the interrupt flag and stopping leaves the last network failure as
                    // the result.
                    Thread.currentThread().interrupt()
                    break
                }
            } else {
                break
            }
        }

        when (result) {
            is ExchangeResult.Success -> {
                // The login kept for a stateless callback is cleared only here, after success.
                if (incomingState == null) {
                    prefs.edit().clear().commit()
                }
                TelegramLoginUtil.postToMainThread {
                    // onSuccess receives the ExchangeResult itself, not a LoginData.
                    onSuccess.handle(LoginCallbackReason.SUCCESS, result)
                }
            }
            is ExchangeResult.Failure -> {
                TelegramLoginUtil.postToMainThread {
                    onFailure.handle(LoginCallbackReason.EXCHANGE_FAILED, result)
                }
            }
        }
    }
}
