package app.login

import android.os.SystemClock
import android.util.Log
import app.telegram.login.LoginData
import app.telegram.login.LoginError

/**
 * A Telegram exchange result (success, kind 0, or failure, kind 1) clearing LoginState.EXCHANGING.
 * Results carrying an older generation are ignored. A success with a live pending call delivers the
 * token directly; with no call waiting it is kept so telegramTakePending hands it back.
 */
internal class TelegramCallbackHandler(private val generation: Int, private val kind: Int) :
	Function1<Any?, Unit> {
	override fun invoke(value: Any?) {
		if (kind != 0) {
			val error = value as LoginError
			if (generation != TelegramLoginState.generation || TelegramLoginState.state != LoginState.EXCHANGING) return
			TelegramLoginState.state = LoginState.IDLE
			TelegramLoginState.deliverError(error)
		} else {
			val result = value as LoginData
			if (generation != TelegramLoginState.generation || TelegramLoginState.state != LoginState.EXCHANGING) return
			TelegramLoginState.state = LoginState.IDLE
			val idToken = result.idToken
			val reply = TelegramLoginState.pendingReply
			if (reply != null) {
				TelegramLoginState.pendingReply = null
				try {
					reply.result.success(idToken)
				} catch (t: Throwable) {
					Log.w(
							"SampleApp/TelegramLogin",
							"reply dropped: " + t::class.java.simpleName)
				}
			} else {
				Log.i("SampleApp/TelegramLogin",
						"Telegram login finished with no Dart call waiting, kept for telegramTakePending")
				TelegramLoginState.clearPending()
				TelegramLoginState.pendingToken = idToken
				TelegramLoginState.pendingTimeMillis = SystemClock.elapsedRealtime()
				// Drops the kept token once it expires.
				val task = Runnable { TelegramLoginState.clearPending() }
				TelegramLoginState.expiryTask = task
				TelegramLoginState.handler().postDelayed(task,
						300000L)
			}
			TelegramLoginState.flushWaitingReplies()
		}
	}
}
