/*
 * Holds the process-wide Telegram login state shared by the method-channel handler and the
 * background result handlers. It tracks the one Dart call waiting on a login, calls parked by
 * telegramTakePending, a kept token with its time and expiry task, two timeout runnables, and a
 * state guarded by a generation counter. handleCallback moves the state to EXCHANGING and starts
 * the background exchange, whose results return through TelegramCallbackHandler, deliverError and
 * flushWaitingReplies. Timers are posted on one main-looper handler, and every failure to answer a
 * call is caught and logged.
 */
package app.login

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.telegram.login.LoginError
import app.telegram.login.TelegramLoginTask
import app.telegram.login.TelegramLoginUtil
import java.util.ArrayList

internal object TelegramLoginState {
	/**
	 * Set to null before it is answered, so a call is never answered twice.
	 */
	var pendingReply: PendingCall? = null

	/**
	 * Filled only by telegramTakePending while an exchange runs with no pendingReply.
	 */
	val waitingReplies: MutableList<PendingCall> = ArrayList()
	var pendingToken: String? = null
	/**
	 * An elapsedRealtime reading, compared against a 300000 ms (five minute) window.
	 */
	var pendingTimeMillis: Long = 0L
	var expiryTask: Runnable? = null
	var startTimeout: LoginTimeout? = null
	var exchangeTimeout: LoginTimeout? = null

	/**
	 * Bumped on every new login and every received callback; a Telegram callback or error
	 * carrying an older generation is stale.
	 */
	var generation: Int = 0
	var state: LoginState = LoginState.IDLE

	/**
	 * Created on first use, so posting and removing timers share one main-thread handler.
	 */
	val handlerLazy: Lazy<Handler> = lazy { Handler(Looper.getMainLooper()) }
	fun handler(): Handler = handlerLazy.value

	fun isLoginRedirect(uri: Uri): Boolean {
		val scheme = uri.scheme?.lowercase() ?: return false
		val host = uri.host?.lowercase() ?: return false
		return if (scheme == "https") {
			host == "login-redirect.example" &&
					uri.port == -1 &&
					(uri.path == "/tglogin" ||
							uri.path == "/tglogin/")
		} else if (scheme == "sampleapp") {
			host == "tglogin"
		} else {
			false
		}
	}

	fun handleCallback(context: Context, uri: Uri) {
		// Returns before touching the generation, so the exchange already running stays current.
		if (state == LoginState.EXCHANGING) {
			Log.i("SampleApp/TelegramLogin", "duplicate Telegram callback ignored")
			return
		}
		cancelTimeouts()
		val generation = ++TelegramLoginState.generation
		TelegramLoginState.state = LoginState.EXCHANGING
		Log.i(
				"SampleApp/TelegramLogin",
				"Telegram callback received (waiting=" + (pendingReply != null) + ")")
		try {
			// Both handlers share this generation; kind 0 takes the login data and kind 1 takes
			// errors.
			val onData = TelegramCallbackHandler(generation, 0)
			val onError = TelegramCallbackHandler(generation, 1)
			TelegramLoginUtil.runInBackground(
					onError,
					TelegramLoginTask(
							context.applicationContext,
							uri,
							onError,
							onData))
		} catch (t: Throwable) {
			// A synchronous launch failure is reported with code "failed" and the exception class
			// and message.
			TelegramLoginState.state = LoginState.IDLE
			deliverError(
					LoginError(
							"failed",
							t::class.java.simpleName +
									": " + (t.message ?: "")))
		}
	}

	fun deliverError(error: LoginError) {
		if (pendingReply != null) {
			replyFailure(error)
		} else {
			Log.w("SampleApp/TelegramLogin",
					"Telegram callback failed with no Dart call waiting: " + error.code + " " + error.message)
		}
		// Each parked call then gets whatever takePending returns.
		flushWaitingReplies()
	}

	fun flushWaitingReplies() {
		if (waitingReplies.isEmpty()) return
		// Replies are sent from a snapshot, leaving the list empty first.
		val waiters = ArrayList(waitingReplies)
		waitingReplies.clear()
		for (waiter in waiters) {
			// takePending clears the token, so at most the first waiter receives it and the rest
			// get null.
			val token = takePending()
			try {
				waiter.result.success(token)
			} catch (t: Throwable) {
				Log.w("SampleApp/TelegramLogin", "reply dropped: " + t::class.java.simpleName)
			}
		}
	}

	fun takePending(): String? {
		val token = pendingToken
		// A token kept at 1,000,000 ms and taken at 1,250,000 ms is returned; taken at 1,400,000
		// ms it gives null. It is cleared either way.
		val fresh = token != null && (SystemClock.elapsedRealtime() - pendingTimeMillis <= 300000L)
		clearPending()
		return if (fresh) token else null
	}

	fun cancelTimeouts() {
		exchangeTimeout?.let { handler().removeCallbacks(it) }
		exchangeTimeout = null
		startTimeout?.let { handler().removeCallbacks(it) }
		startTimeout = null
	}

	fun clearPending() {
		expiryTask?.let { handler().removeCallbacks(it) }
		expiryTask = null
		pendingToken = null
		pendingTimeMillis = 0L
	}

	fun replyFailure(error: LoginError) {
		val pending = pendingReply ?: return
		pendingReply = null
		val code = error.code
		val message = error.message
		// A cancellation is answered without a warning log.
		if (code != "cancelled") {
			Log.w("SampleApp/TelegramLogin", "Telegram login failed: $code $message")
		}
		try {
			pending.result.error(code, message, null)
		} catch (t: Throwable) {
			Log.w("SampleApp/TelegramLogin", "reply dropped: " + t::class.java.simpleName)
		}
	}
}
